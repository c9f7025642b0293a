/*
 * Lists content kinds with their wire keys. from maps an unknown or null key to LIVE.
 */
package com.zalvilin.app.data

enum class ItemType(val key: String) {
    LIVE("live"), MOVIE("movie"), SERIES("series");
    companion object { fun from(key: String?) = values().firstOrNull { it.key == key } ?: LIVE }
}

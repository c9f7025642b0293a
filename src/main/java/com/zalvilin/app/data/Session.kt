/*
 * Immutable session record holding a token, username and xtream connection fields.
 */
package com.zalvilin.app.data

/**
 * As a data class, equality compares all five fields by value.
 */
data class Session(
    val token: String,
    val username: String,
    val xtreamBase: String,
    val xtreamUser: String,
    val xtreamPass: String,
)

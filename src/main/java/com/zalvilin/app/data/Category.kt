/*
 * A category as an id and a display name, matched against items' categoryId.
 */
package com.zalvilin.app.data

data class Category(val id: String, val name: String)

/*
 * Describes one catalogue entry. Only id and name are required; the other fields default.
 */
package com.zalvilin.app.data

data class Item(
    val id: String,
    val name: String,
    val logo: String = "",
    val categoryId: String = "",
    val type: ItemType = ItemType.LIVE,
    val ext: String = "",
    val rating: String = "",
    val year: String = "",
    val tvArchive: Boolean = false
) {
    /**
     * Combines type and id, so MOVIE with id 42 gives "movie:42" and equal ids of different types
     * stay distinct.
     */
    val key: String get() = "${type.key}:$id"
}

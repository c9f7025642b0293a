/*
 * A command read from remoteStatus. kind chooses whether the item fields or the episode fields
 * apply; the rest default to empty.
 */
package com.zalvilin.app.data

data class RemoteCommand(
    val kind: String,
    val itemType: String = "",
    val itemId: String = "",
    val name: String = "",
    val logo: String = "",
    val categoryId: String = "",
    val ext: String = "",
    val seriesName: String = "",
    val episodeId: String = "",
)

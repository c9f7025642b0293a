/*
 * Holds one series episode: id, season, number, title, extension, image and plot.
 */
package com.zalvilin.app.data

data class Episode(val id: String, val season: Int, val number: Int, val title: String,
                   val ext: String, val image: String, val plot: String)

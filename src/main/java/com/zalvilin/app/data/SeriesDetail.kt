package com.zalvilin.app.data

/** Detalhe da série: infos gerais + episódios agrupados por temporada. */
data class SeriesDetail(
    val plot: String,
    val genre: String,
    val rating: String,
    val cast: String,
    val release: String,
    val cover: String,
    val seasons: Map<Int, List<Episode>>,
)

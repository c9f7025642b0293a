package com.zalvilin.app

import com.zalvilin.app.data.Item
import com.zalvilin.app.data.ItemType

/**
 * Sealed, so an exhaustive when over Screen must handle every case below.
 */
sealed interface Screen {
    data object Home : Screen
    /**
     * Data classes compare by value, so equal fields mean equal screens.
     */
    data class Browse(val type: ItemType) : Screen
    data object Favorites : Screen
    /** Gösterime (History). */
    data object History : Screen
    data object Catchup : Screen
    data class Player(val title: String, val urls: List<String>, val live: Boolean, val channel: Item? = null) : Screen
    /** Dizi ana sayfası. */
    data class SeriesDetailScreen(val item: Item) : Screen
    /** Aktivasyon ekranı — TV'yi bağlamak için kod gösterilir. */
    data object PairTv : Screen
    /** Aktivasyon ekranı — TV'nin gösterdiği kod girilir. */
    data object PairRemote : Screen
}

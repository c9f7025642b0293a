/*
 * Keeps shared catalog data as Compose state, so composables reading categories, items, loading or
 * error recompose on change; reset returns every field to its starting value.
 */
package com.zalvilin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zalvilin.app.data.Category
import com.zalvilin.app.data.Item

/**
 * Paylaşılan katalog durumu: kategori listesi, öğeler ve yükleme/hata bilgisi.
 */
class Catalog {
    var categories by mutableStateOf(emptyList<Category>())
    var items by mutableStateOf(emptyList<Item>())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    /**
     * Plain field, not state, so changing it triggers no recomposition.
     */
    var loaded = false

    fun reset() {
        categories = emptyList()
        items = emptyList()
        loading = false
        error = null
        loaded = false
    }
}

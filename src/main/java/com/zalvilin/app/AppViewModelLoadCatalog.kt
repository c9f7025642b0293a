/*
 * Fetches categories and items of one type in parallel, fills the catalog or stores an error, and
 * always clears loading.
 */
package com.zalvilin.app

import com.zalvilin.app.data.ItemType
import com.zalvilin.app.data.XtreamApi
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun AppViewModel.loadCatalogRequest(catalog: Catalog, api: XtreamApi, type: ItemType) {
    try {
        // coroutineScope cancels the sibling fetch when one fails and rethrows into the catch
        // below.
        val (cats, items) = coroutineScope {
            val cDef = async { api.categories(type) }
            val iDef = async { api.items(type) }
            cDef.await() to iDef.await()
        }
        catalog.categories = cats
        catalog.items = items
        // Set only after both lists have been assigned.
        catalog.loaded = true
    } catch (e: Exception) {
        catalog.error = e.message ?: "Liste yüklenemedi."
    } finally {
        catalog.loading = false
    }
}

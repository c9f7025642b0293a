/*
 * Fetches favorites and history at the same time, then stores both results on the view model.
 */
package com.zalvilin.app

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun AppViewModel.loadUserData(token: String) = coroutineScope {
    val f = async { fetchFavorites(token) }
    val h = async { fetchHistory(token) }
    favorites = f.await()
    // A failure in either fetch cancels the other and is rethrown.
    history = h.await()
}

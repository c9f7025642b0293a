/*
 * Returns the favorite items the backend gives for the given token.
 */
package com.zalvilin.app

import com.zalvilin.app.data.Item

suspend fun AppViewModel.fetchFavorites(token: String): List<Item> = backend().favorites(token)

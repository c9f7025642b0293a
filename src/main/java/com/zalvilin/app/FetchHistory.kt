/*
 * Returns the history items the backend gives for the given token.
 */
package com.zalvilin.app

import com.zalvilin.app.data.Item

suspend fun AppViewModel.fetchHistory(token: String): List<Item> = backend().history(token)

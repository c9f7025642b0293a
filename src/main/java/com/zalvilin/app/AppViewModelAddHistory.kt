/*
 * Records an item in the backend history, passing any failure to handleAuthError instead of
 * throwing.
 */
package com.zalvilin.app

import com.zalvilin.app.data.BackendApi
import com.zalvilin.app.data.Item

suspend fun AppViewModel.addHistoryRequest(api: BackendApi, token: String, item: Item) {
    try {
        api.addHistory(token, item)
    } catch (e: Exception) {
        handleAuthError(e)
    }
}

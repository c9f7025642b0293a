/*
 * Asks the backend to clear the history, routing any exception to handleAuthError.
 */
package com.zalvilin.app

import com.zalvilin.app.data.BackendApi

suspend fun AppViewModel.clearHistoryRequest(api: BackendApi, token: String) {
    try {
        api.clearHistory(token)
    } catch (e: Exception) {
        handleAuthError(e)
    }
}

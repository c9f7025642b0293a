/*
 * Removes the backend favorite when exists is true, otherwise adds it; any exception is passed to
 * model.handleAuthError.
 */
package com.zalvilin.app

import com.zalvilin.app.data.BackendApi
import com.zalvilin.app.data.Item

internal suspend fun toggleFavoriteRemote(exists: Boolean, api: BackendApi, token: String, item: Item, model: AppViewModel) {
    try {
        if (exists) api.removeFavorite(token, item)
        else api.addFavorite(token, item)
    } catch (e: Exception) {
        model.handleAuthError(e)
    }
}

/*
 * Sends an item to the TV paired under the code and reports success in info or the failure message
 * in error.
 */
package com.zalvilin.app

import com.zalvilin.app.data.BackendApi
import com.zalvilin.app.data.Item

// --- Uzaktan kumanda: telefon → eşleşen TV

suspend fun AppViewModel.sendRemoteCommand(api: BackendApi, token: String, code: String, item: Item) {
    try {
        api.remoteSend(token, code, item)
        info = "TV'de oynatılıyor: ${item.name}"
    } catch (e: Exception) {
        error = e.message ?: "TV'ye gönderilemedi."
    }
}

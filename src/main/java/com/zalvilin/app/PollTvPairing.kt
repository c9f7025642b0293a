/*
 * Every two seconds, asks the backend for the code's status, updates the paired flag and runs any
 * received command; the loop ends only through cancellation.
 */
package com.zalvilin.app

import com.zalvilin.app.data.BackendApi
import kotlinx.coroutines.delay

// TV tarafı: uzaktan komutları yokla ve çalıştır
suspend fun AppViewModel.pollTvPairing(api: BackendApi, token: String, code: String) {
    while (true) {
        delay(2000)
        // A failed poll is dropped so that polling goes on.
        try {
            val st = api.remoteStatus(token, code)
            remotePaired = st.paired
            st.command?.let { executeRemoteCommand(it) }
        } catch (_: Exception) { }
    }
}

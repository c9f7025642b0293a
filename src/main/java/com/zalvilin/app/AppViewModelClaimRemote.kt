/*
 * Claims a pairing code with the backend, saving it as the session or recording an error, then
 * resets the busy flag and stack.
 */
package com.zalvilin.app

import com.zalvilin.app.data.BackendApi

suspend fun AppViewModel.claimRemoteRequest(api: BackendApi, token: String, code: String) {
    try {
        try {
            api.remoteClaim(token, code)
            // Reached only if remoteClaim did not throw.
            tvRemoteSession = code
        } catch (e: Exception) {
            remoteError = e.message ?: "Kod geçersiz veya süresi dolmuş."
        }
    } finally {
        remoteBusy = false
        // Always end up on the pairing screen, stacked above Home.
        stack.clear()
        stack.add(Screen.Home)
        stack.add(Screen.PairRemote)
    }
}

package com.zalvilin.app

import com.zalvilin.app.data.BackendApi

// Failures while unpairing are ignored.
suspend fun disconnectRemote(api: BackendApi, token: String, code: String) {
    // Returns nothing, so callers cannot tell success from failure.
    try { api.remoteUnpair(token, code) } catch (_: Exception) {}
}

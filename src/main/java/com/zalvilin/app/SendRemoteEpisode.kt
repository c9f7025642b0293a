/*
 * Sends one series episode to the paired TV and reports success in info or the failure message in
 * error.
 */
package com.zalvilin.app

import com.zalvilin.app.data.BackendApi
import com.zalvilin.app.data.Episode
import com.zalvilin.app.data.Item

suspend fun AppViewModel.sendRemoteEpisode(api: BackendApi, token: String, code: String, series: Item, ep: Episode) {
    try {
        // Season 2, episode 5 of a series named "Show" gives the title "Show S2E5".
        api.remoteSendEpisode(token, code, "${series.name} S${ep.season}E${ep.number}", ep.id, ep.ext)
        info = "TV'de oynatılıyor: ${series.name}"
    } catch (e: Exception) {
        error = e.message ?: "TV'ye gönderilemedi."
    }
}

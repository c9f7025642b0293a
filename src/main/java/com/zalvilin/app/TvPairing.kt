package com.zalvilin.app

import com.zalvilin.app.data.BackendApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * TV eşleşmesi için kod oluşturur ve karşı tarafı polling'le bekler.
 * Hata olursa mesaj gösterilir; her durumda meşgul durumu kapatılır.
 */
internal suspend fun CoroutineScope.runTvPairing(model: AppViewModel, api: BackendApi, token: String) {
    // launch returns at once, so the finally below clears the busy flag while polling still runs;
    // pollTvPairing skips its own failed checks.
    try {
        val code = api.remoteCreate(token)
        model.remoteCode = code
        model.pairPollJob = launch { model.pollTvPairing(api, token, code) }
    } catch (e: Exception) {
        model.remoteError = e.message ?: "Kod oluşturulamadı."
    } finally {
        model.remoteBusy = false
    }
}

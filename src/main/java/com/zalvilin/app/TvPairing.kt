package com.zalvilin.app

import com.zalvilin.app.data.BackendApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * TV eşleşmesi için kod oluşturur ve karşı tarafı polling'le bekler.
 * Hata olursa mesaj gösterilir; her durumda meşgul durumu kapatılır.
 */
internal suspend fun CoroutineScope.runTvPairing(model: AppViewModel, api: BackendApi, token: String) {
    // launch returns at once, so the finally below clears the busy flag while polling still runs;
    // errors thrown inside the job escape this catch.
    try {
        val code = api.remoteCreate(token)
        model.setRemoteCode(code)
        model.pairPollJob = launch {
            while (isActive) {
                when (val out = api.remoteWait(token, code)) {
                    is RemoteOutcome.Token -> {
                        model.onDeviceTokenGranted(out.token)
                        model.setWatermarkArrival(out.activatedAt)
                        // Ends polling once a token arrives.
                        return@launch
                    }
                    RemoteOutcome.Expired -> {
                        model.setRemoteError("Kod süresi doldu. Yeni kod oluşturuluyor…")
                        // No delay here; the loop polls the new code straight away.
                        val newCode = api.remoteCreate(token)
                        model.setRemoteCode(newCode)
                    }
                    RemoteOutcome.Pending -> delay(REMOTE_POLL_MS)
                }
            }
        }
    } catch (e: Exception) {
        model.setRemoteError(e.message ?: "Kod oluşturulamadı.")
    } finally {
        model.setRemoteBusy(false)
    }
}

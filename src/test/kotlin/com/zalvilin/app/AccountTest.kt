/*
 * UI tests for login, registration and logout, run on MainActivity against the local BackendStub
 * and IptvStub servers through AppTestBase's helpers. Each test drives the Compose form or the
 * view model, then waits for visible text, saved preferences or the backend's own state. The
 * logout test checks that leaving clears the saved token, the pairing code and its polling job,
 * and makes the backend reject the old token.
 */
package com.zalvilin.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.zalvilin.app.data.ApiException
import com.zalvilin.app.data.BackendApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** JOBS 2 (login), 3 (register) and 4 (logout). */
@RunWith(RobolectricTestRunner::class)
class AccountTest : AppTestBase() {

    /**
     * Unlike login(), this does not wait for the form to disappear, so it suits attempts that are
     * expected to fail.
     */
    private fun submit(url: String, user: String, password: String) {
        rule.field("IPTV sunucusu (host[:port])").performTextReplacement(url)
        rule.field("Kullanıcı adı").performTextReplacement(user)
        rule.field("Şifre").performTextReplacement(password)
        click("Giriş yap")
    }

    @Test
    fun login_showsUsernameAndExpiry_andSavesTheSession() {
        login()
        awaitText("demo  •  Bitiş: 01.01.2031")
        assertEquals("demo", prefs().getString("username", null))
        // The form is given the backend's URL, yet xbase must equal the IPTV stub's URL, so the
        // IPTV address comes back from the backend at login.
        assertEquals(iptv.url, prefs().getString("xbase", null))
        click("Çıkış yap")
        login("ayse", "ayse123")
        awaitText("ayse  •  Bitiş: Süresiz")
    }

    @Test
    fun login_showsTheBackendsError_andRejectsAMalformedUrl() {
        submit(backend.url, "demo", "yanlis")
        awaitText("Kullanıcı adı veya şifre hatalı.")
        // The malformed address must give the validation message, and neither failed attempt may
        // leave a session behind.
        submit("ht tp://kötü adres", "demo", "demo123")
        awaitText("Geçersiz sunucu adresi")
        assertNull(vm.session)
    }

    @Test
    fun register_createsAnAccountThatLogsIn_andRejectsATakenName() {
        var done = false
        // done turns true only through the success callback, so it proves the first registration
        // finished.
        vm.register(backend.url, "yeni", "sifre1", "demo", "demo123", "") { done = true }
        awaitText("Hesap oluşturuldu. Şimdi giriş yapabilirsiniz.")
        assertTrue(done)
        // Registering a name that already exists must surface the backend's error text rather than
        // succeed.
        vm.register(backend.url, "demo", "x", "demo", "demo123", "") {}
        awaitText("Bu kullanıcı adı zaten alınmış.")
        login("yeni", "sifre1")
        awaitText("yeni  •  Bitiş: 01.01.2031")
    }

    @Test
    fun logout_returnsToLogin_forgetsTheSession_revokesTheToken_andEndsPairing() {
        login()
        val token = vm.session!!.token
        vm.startTvPairing()
        await("pair code") { vm.remoteCode != null }
        rule.onNodeWithText("Çıkış yap").performClick()
        awaitText("IPTV kullanıcı adı ve şifrenle giriş yap")
        assertNull(prefs().getString("token", null))
        assertNull(vm.remoteCode)
        // Passes both when the job is null and when it has been cancelled.
        assertFalse(vm.pairPollJob?.isActive == true)
        // Polled because revocation reaches the backend after the UI has already returned to
        // login. A 401 ApiException from me() means the token is no longer accepted.
        await("token revoked") {
            runBlocking { runCatching { BackendApi(backend.url).me(token) } }.exceptionOrNull()
                .let { it is ApiException && it.status == 401 }
        }
    }
}

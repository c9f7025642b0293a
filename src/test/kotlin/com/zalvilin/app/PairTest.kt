/*
 * End-to-end tests of TV pairing in both directions. The TV test runs under a television qualifier
 * and plays the phone's part through BackendApi calls made as a second account, so the app under
 * test is the TV. The phone test does the reverse: it creates the TV's code through BackendApi and
 * drives the app as the remote. Both check the view model's pairing state and BackendStub's
 * pairings map, including the commands the phone sent.
 */
package com.zalvilin.app

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import com.zalvilin.app.data.BackendApi
import com.zalvilin.app.data.Item
import com.zalvilin.app.data.ItemType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.text

/** JOBS 11 (TV pairs with a remote) and 12 (phone as the remote). */
@RunWith(RobolectricTestRunner::class)
class PairTest : AppTestBase() {
    /**
     * A getter, so each use builds a new client on backend.url.
     */
    private val api get() = BackendApi(backend.url)
    /**
     * Logs in as a second account with its own device name and returns the token that plays the
     * other side of the pairing.
     */
    private fun otherDevice() = runBlocking { api.login("ayse", "ayse123", "other") }.token

    @Test
    @Config(qualifiers = "w960dp-h540dp-land-television")
    fun tv_showsACode_pairs_staysPairedAfterOk_andCarriesOutCommands() {
        login()
        click("Kumandayla Eşleştir")
        await("code") { vm.remoteCode != null }
        // Leaving before pairing stops the polling.
        activity.onBackPressedDispatcher.onBackPressed()
        awaitText("Çıkış yap")
        assertNull(vm.remoteCode)
        assertFalse(vm.pairPollJob?.isActive == true)

        click("Kumandayla Eşleştir")
        await("code") { vm.remoteCode != null }
        val code = vm.remoteCode!!
        awaitText(code)
        rule.onNodeWithContentDescription("Eşleştirme karekodu").assertExists()
        val phone = otherDevice()
        // The claim is made outside the app, so the TV learns of it only through its polling,
        // which then shows the connected message.
        runBlocking { api.remoteClaim(phone, code) }
        awaitText("✅ Telefon bağlandı")
        click("Tamam")
        awaitText("Çıkış yap")
        // Unlike the back press earlier, confirming after pairing leaves the pairing active.
        assertTrue(vm.remotePaired)

        runBlocking { api.remoteSend(phone, code, Item("201", "Haber Merkez", categoryId = "2")) }
        // A sent channel opens the player. The next channel and the episode replace it, so the
        // stack depth stays the same.
        await("channel") { (vm.stack.last() as? Screen.Player)?.title == "Haber Merkez" }
        val depth = vm.stack.size
        runBlocking { api.remoteSend(phone, code, Item("301", "Spor Arena", categoryId = "3")) }
        await("switched") { (vm.stack.last() as? Screen.Player)?.title == "Spor Arena" }
        runBlocking { api.remoteSendEpisode(phone, code, "Kıyı Kasabası S1E2", "7012", "mp4") }
        await("episode") { (vm.stack.last() as? Screen.Player)?.title == "Kıyı Kasabası S1E2" }
        assertEquals(depth, vm.stack.size)
        // The episode URL is built from the IPTV base, the session's credentials, the episode id
        // and its extension.
        assertEquals(listOf("${iptv.url}/series/demo/demo123/7012.mp4"), (vm.stack.last() as Screen.Player).urls)
    }

    @Test
    fun phone_claimsTheTvsCode_sendsWhatItOpens_andDisconnects() {
        val tv = otherDevice()
        val code = runBlocking { api.remoteCreate(tv) }
        login()
        click("TV'ye Bağlan")
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("12ab")
        field.assertTextContains("")
        // Bağlan stays disabled for this input, which is not a six-digit code.
        rule.onNodeWithText("Bağlan").assertIsNotEnabled()
        // Picks a six-digit code that is certain to differ from the real one, so the claim fails
        // with the no-waiting-TV message.
        field.performTextReplacement("000000".takeIf { it != code } ?: "111111")
        click("Bağlan")
        awaitText("Bu kod ile bekleyen bir TV yok.")
        field.performTextReplacement(code)
        rule.onNodeWithText("Bağlan").assertIsEnabled()
        click("Bağlan")
        awaitText("Kod: $code")
        rule.onNodeWithText("📺 TV'ye bağlısınız").assertExists()

        vm.pop()
        awaitText("seçimleriniz orada açılır")
        click("Canlı TV")
        awaitText("Kanal Bir")
        click("Kanal Bir")
        // While paired, opening a channel sends it to the TV instead of opening a player, so the
        // Browse screen stays on top.
        await("sent") { vm.info == "TV'de oynatılıyor: Kanal Bir" }
        assertTrue(vm.stack.last() is Screen.Browse)
        val sent = backend.pairings.getValue(code).commands
        // single() also asserts that exactly one command was sent.
        assertEquals(listOf("open_item", "live", "101"), sent.single().let { listOf(it.text("kind"), it.text("item_type"), it.text("item_id")) })

        vm.pop()
        // open() would send the series itself: an episode is sent from a detail screen.
        vm.push(Screen.SeriesDetailScreen(Item("701", "Kıyı Kasabası", type = ItemType.SERIES)))
        awaitText("E2  Fırtına")
        click("E2  Fırtına")
        await("episode sent") { sent.size == 2 }
        assertEquals(listOf("Kıyı Kasabası S1E2", "7012"), sent.last().let { listOf(it.text("series_name"), it.text("episode_id")) })
        assertTrue(vm.stack.last() is Screen.SeriesDetailScreen)

        vm.pop()
        click("TV'ye Bağlan")
        click("Bağlantıyı kes")
        // Disconnecting must unpair on the backend and clear tvRemoteSession locally.
        await("unpaired") { !backend.pairings.getValue(code).paired }
        assertNull(vm.tvRemoteSession)
    }
}

/*
 * UI tests for browsing catalogs, favorites, watch history and back navigation, driven through
 * MainActivity against the local servers. Assertions read rendered text, such as list headers with
 * item counts. Where the backend should store something, the test polls BackendStub's account data
 * until it matches. The counts rely on the stub catalogs: three movies, two series and five live
 * channels.
 */
package com.zalvilin.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.IptvStub
import stubs.text

/** JOBS 5 (browse), 6 (favorites), 7 (history) and 14 (back). */
@RunWith(RobolectricTestRunner::class)
class BrowseTest : AppTestBase() {

    /**
     * Targets the only editable node on screen, which is the open search box.
     */
    private fun search(text: String) = rule.onNode(hasSetTextAction()).performTextReplacement(text)

    /** The search / close icon: the only button without a text that is not the search box. */
    private val searchButton = SemanticsMatcher("search button") {
        SemanticsActions.OnClick in it.config && SemanticsProperties.Text !in it.config &&
            SemanticsActions.SetText !in it.config
    }

    @Test
    fun movies_countCategoryFilterAndSearch() {
        login()
        click("Filmler")
        awaitText("Filmler  (3)")
        click("Komedi")
        awaitText("Filmler  (1)")
        click("Tümü")
        rule.onNode(searchButton).performClick()
        // UZAK matching Uzak Yol shows that search ignores case. The header count follows both the
        // category filter and the search.
        search("UZAK")
        awaitText("Filmler  (1)")
        rule.onNodeWithText("Uzak Yol").assertExists()
        search("zzz")
        awaitText("Sonuç bulunamadı.")
        // The close button first clears the text, then closes the box.
        rule.onNode(searchButton).performClick()
        // After the first click, the full count returns while the search box is still there.
        awaitText("Filmler  (3)")
        rule.onNode(hasSetTextAction()).assertExists()
        rule.onNode(searchButton).performClick()
        rule.onNode(hasSetTextAction()).assertDoesNotExist()
    }

    @Test
    @Config(qualifiers = "w960dp-h540dp-land")
    fun wideScreen_listsCategoriesInAColumnWithCounts() {
        login()
        click("Canlı TV")
        awaitText("Tümü (5)")
        click("Haber")
        awaitText("Canlı TV  (2)")
    }

    @Test
    fun loadError_showsTheMessage_andRetryReloads() {
        login()
        // The same port is reused, so the IPTV address saved at login reaches the restarted
        // server.
        val port = iptv.url.substringAfterLast(':').toInt()
        iptv.stop()
        click("Diziler")
        awaitText("IPTV sunucusuna bağlanılamadı.")
        val again = IptvStub(port).apply { start() }
        try {
            click("Tekrar dene")
            awaitText("Diziler  (2)")
        } finally {
            again.stop()
        }
    }

    @Test
    fun longPress_togglesAFavorite_listedAndKeptByTheBackend() {
        login()
        click("Filmler")
        awaitText("Uzak Yol")
        // A long press toggles the favorite without opening the item. The count stays 3 and the
        // Favori icon appears.
        rule.onNodeWithText("Uzak Yol").performTouchInput { longClick() }
        awaitText("Filmler  (3)")
        rule.onNode(hasContentDescription("Favori")).assertExists()
        await("backend favorite") { backend.accounts.getValue("demo").favorites.size == 1 }
        activity.onBackPressedDispatcher.onBackPressed()
        click("Favoriler")
        awaitText("Favoriler (1)")
        activity.onBackPressedDispatcher.onBackPressed()
        click("Çıkış yap")
        login()
        // After logging out and back in, favorites must come back from the backend. movie:501 is
        // the item long-pressed above.
        await("favorites back") { vm.favorites.map { it.key } == listOf("movie:501") }
        click("Favoriler")
        rule.onNodeWithText("Uzak Yol").performTouchInput { longClick() }
        awaitText("Henüz favori yok.")
        await("backend removal") { backend.accounts.getValue("demo").favorites.isEmpty() }
    }

    @Test
    fun opening_recordsHistoryNewestFirst_andClearEmptiesIt() {
        login()
        click("Canlı TV")
        awaitText("Kanal Bir")
        click("Kanal Bir")
        // The first pop leaves the player and the second leaves the channel list, returning to
        // Home.
        vm.pop()
        vm.pop()
        click("Filmler")
        awaitText("Son Görev")
        click("Son Görev")
        vm.pop()
        vm.pop()
        click("İzlenenler")
        awaitText("Son Görev")
        // Locally the newest item comes first, and the backend must hold the same order by
        // item_id.
        assertEquals(listOf("movie:502", "live:101"), vm.history.map { it.key })
        await("backend history") {
            backend.accounts.getValue("demo").history.map { it.text("item_id") } == listOf("502", "101")
        }
        click("Temizle")
        awaitText("Henüz izleme geçmişi yok.")
        await("backend cleared") { backend.accounts.getValue("demo").history.isEmpty() }
    }

    @Test
    fun back_popsTheStack_andAtHomeTheSystemHandlesIt() {
        login()
        click("Diziler")
        awaitText("Diziler  (2)")
        // Back from a list returns to Home. At Home no callback is enabled, so a further back
        // press is left to the system.
        activity.onBackPressedDispatcher.onBackPressed()
        awaitText("Çıkış yap")
        assertEquals(listOf(Screen.Home), vm.stack.toList())
        assertEquals(false, activity.onBackPressedDispatcher.hasEnabledCallbacks())
    }
}

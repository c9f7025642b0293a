/*
 * Runs MainActivity under Robolectric as the system would start it, against a local IPTV server
 * and a backend server, and checks both the Compose screen and the activity's AppViewModel. Before
 * each test, earlier app state is cleared. Some tests first seed the backend through BackendApi,
 * such as logging in or adding favorites and pairing codes, and then write preferences pointing
 * the app at that backend. launch then starts the activity with an optional deep link and returns
 * its view model, so assertions can mix screen text with view model state and the backend's
 * pairing table.
 */
package com.zalvilin.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.zalvilin.app.data.BackendApi
import com.zalvilin.app.data.Item
import com.zalvilin.app.data.ItemType
import java.net.URLEncoder
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub
import stubs.IptvStub

/** JOBS 1 (start) and 13 (deep link): MainActivity launched as the system launches it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /**
     * An empty compose rule starts no activity of its own; launch starts it through
     * ActivityScenario, and the rule then finds that activity's Compose content.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    /**
     * JUnit builds a new instance for each test, so each test gets its own pair of servers on free
     * loopback ports; the backend gets iptv.url, so its logins point at this IPTV server.
     */
    private val iptv = IptvStub().apply { start() }
    private val backend = BackendStub(iptv.url).apply { start() }
    private val api = BackendApi(backend.url)

    @After
    fun stopStubs() {
        // scenario stays null when a test fails before launch, so the close is skipped; the
        // activity closes before the servers it talks to are stopped.
        scenario?.close()
        backend.stop(); iptv.stop()
    }

    @Before
    fun freshApp() = forgetEarlierTestsApp()

    private fun launch(link: String? = null): AppViewModel {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // With no link the data Uri is null, which gives a plain start; the component is named
        // explicitly either way.
        val intent = Intent(Intent.ACTION_VIEW, link?.let(Uri::parse), context, MainActivity::class.java)
        var vm: AppViewModel? = null
        // onActivity runs its block on the main thread and returns only after it finishes, so
        // activity and vm are set before launch returns.
        scenario = ActivityScenario.launch<MainActivity>(intent).onActivity {
            activity = it
            // With the activity as owner, the provider returns the view model already stored for
            // that activity, or creates it.
            vm = ViewModelProvider(it)[AppViewModel::class.java]
        }
        return vm!!
    }

    private lateinit var activity: MainActivity
    private var scenario: ActivityScenario<MainActivity>? = null

    @Test
    fun withoutSession_showsLogin_withTheButtonDisabledWhileAFieldIsBlank() {
        launch()
        rule.onNodeWithText("IPTV kullanıcı adı ve şifrenle giriş yap").assertIsDisplayed()
        rule.field("Kullanıcı adı").performTextReplacement("demo")
        rule.onNodeWithText("Giriş yap").assertIsNotEnabled()
    }

    @Test
    fun storedSession_isRevalidated_andShowsHomeWithFavoritesHistoryAndAccount() {
        val s = runBlocking { api.login("demo", "demo123", "test") }
        val movie = Item("501", "Uzak Yol", type = ItemType.MOVIE, ext = "mkv")
        runBlocking { api.addFavorite(s.token, movie); api.addHistory(s.token, movie) }
        // The token comes from a real login on this backend, while xbase points at port 1 on
        // loopback, where no server of this test listens.
        prefs().edit().putString("backend_url", backend.url).putString("token", s.token)
            .putString("xbase", "http://127.0.0.1:1").apply()
        val vm = launch()
        // The stored IPTV base is stale: revalidation replaces it with the backend's answer.
        rule.await("account") { vm.account != null }
        rule.awaitText("demo  •  Bitiş: 01.01.2031")
        assertEquals(listOf(movie.key), vm.favorites.map { it.key })
        assertEquals(listOf(movie.key), vm.history.map { it.key })
    }

    @Test
    fun pairLink_isClaimedAfterLogin_andAtOnceWhileRunning() {
        val tv = runBlocking { api.login("ayse", "ayse123", "tv") }
        val first = runBlocking { api.remoteCreate(tv.token) }
        val second = runBlocking { api.remoteCreate(tv.token) }
        // The server URL is URL-encoded, so its ':' and '/' stay inside one query value of the
        // link.
        val vm = launch("tvplayer://pair?code=$first&server=${URLEncoder.encode(backend.url, "UTF-8")}")
        // Opening the link claims nothing by itself; the claim must wait for the login below.
        assertTrue(backend.pairings.values.none { it.paired })
        // The login form starts from the link's server: only the account is typed.
        rule.field("IPTV sunucusu (host[:port])").assert(hasText(backend.url))
        rule.login(null, "demo", "demo123")
        rule.awaitText("Kod: $first")
        rule.onNodeWithText("📺 TV'ye bağlısınız").assertIsDisplayed()
        assertTrue(backend.pairings.getValue(first).paired)

        // The second link reaches the running activity as a new intent and carries no server, only
        // a code.
        InstrumentationRegistry.getInstrumentation()
            .callActivityOnNewIntent(activity, Intent(Intent.ACTION_VIEW, Uri.parse("tvplayer://pair?code=$second")))
        rule.await("second claim") { backend.pairings.getValue(second).paired }
        rule.awaitText("Kod: $second")
        // Claiming the second code while running leaves one PairRemote screen above Home rather
        // than pushing another.
        assertEquals(listOf(Screen.Home, Screen.PairRemote), vm.stack.toList())
    }
}

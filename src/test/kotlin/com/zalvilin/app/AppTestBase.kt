package com.zalvilin.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.fail
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.BackendStub
import stubs.IptvStub

/** The app as its users run it: MainActivity under Robolectric, talking to the stand-ins on loopback. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTestBase {
    val iptv = IptvStub().apply { start() }
    val backend = BackendStub(iptv.url).apply { start() }

    @get:Rule
    val rule = createEmptyComposeRule()
    lateinit var activity: MainActivity
    private lateinit var scenario: ActivityScenario<MainActivity>

    val vm: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]

    @Before
    fun launch() {
        forgetEarlierTestsApp()
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    @After
    fun stopAll() {
        scenario.close()
        backend.stop(); iptv.stop()
    }

    fun login(user: String = "demo", password: String = "demo123") = rule.login(backend.url, user, password)

    fun await(what: String = "condition", cond: () -> Boolean) = rule.await(what, cond)

    fun awaitText(text: String) = rule.awaitText(text)

    fun click(text: String) = rule.onNodeWithText(text).performClick()
}

/**
 * Robolectric gives each test a new Application, but lifecycle's AndroidViewModelFactory keeps the
 * first one in a static field: without this, AppViewModel would read an earlier test's preferences.
 */
fun forgetEarlierTestsApp() = ViewModelProvider.AndroidViewModelFactory::class.java
    .getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)

fun prefs(): SharedPreferences =
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("tvplayer", Context.MODE_PRIVATE)

/** Idles the main looper (its clock too, for the app's delays) until cond holds, 15 s at most. */
fun awaitLooper(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (cond()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

fun ComposeTestRule.await(what: String = "condition", cond: () -> Boolean) = awaitLooper(what) { waitForIdle(); cond() }

fun ComposeTestRule.awaitText(text: String) =
    await(text) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun SemanticsNodeInteractionsProvider.field(label: String) = onNode(hasSetTextAction() and hasText(label))

/** A null url keeps the server that the form starts from. */
fun ComposeTestRule.login(url: String?, user: String, password: String) {
    url?.let { field("IPTV sunucusu (host[:port])").performTextReplacement(it) }
    field("Kullanıcı adı").performTextReplacement(user)
    field("Şifre").performTextReplacement(password)
    onNodeWithText("Giriş yap").performClick()
    await("login") { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
}

package com.zalvilin.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.After
import org.junit.Assert.fail
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import stubs.IptvStub

/** The app as its users run it: MainActivity under Robolectric, talking to the stand-ins on loopback. */
abstract class AppTestBase {
    val iptv = IptvStub().apply { start() }
    val backend = BackendStub(iptv.url).apply { start() }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    val vm: AppViewModel get() = ViewModelProvider(rule.activity)[AppViewModel::class.java]

    @After
    fun stopStubs() {
        backend.stop(); iptv.stop()
        clearPrefs()
    }

    fun login(user: String = "demo", password: String = "demo123") = rule.login(backend.url, user, password)

    fun await(what: String = "condition", cond: () -> Boolean) = rule.await(what, cond)

    fun awaitText(text: String) = rule.awaitText(text)

    fun click(text: String) = rule.onNodeWithText(text).performClick()
}

/** Robolectric keeps the app's preferences from one test to the next. */
fun clearPrefs() = prefs().edit().clear().commit()

fun prefs(): SharedPreferences =
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("tvplayer", Context.MODE_PRIVATE)

/** Idles the main looper (its clock too, for the app's delays) until cond holds, 15 s at most. */
fun SemanticsNodeInteractionsProvider.await(what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (cond()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

fun SemanticsNodeInteractionsProvider.awaitText(text: String) =
    await(text) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

fun SemanticsNodeInteractionsProvider.field(label: String) = onNode(hasSetTextAction() and hasText(label))

fun SemanticsNodeInteractionsProvider.login(url: String, user: String, password: String) {
    field("IPTV sunucusu (host[:port])").performTextReplacement(url)
    field("Kullanıcı adı").performTextReplacement(user)
    field("Şifre").performTextReplacement(password)
    onNodeWithText("Giriş yap").performClick()
    await("login") { onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
}

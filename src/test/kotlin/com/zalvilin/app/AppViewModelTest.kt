/*
 * Tests AppViewModel's rules under Robolectric with no screen, building each view model directly
 * on the application context. Anonymous subclasses of IptvStub and BackendStub add switches. The
 * IPTV server counts stream-list requests and can fail every request with HTTP 500. The backend
 * can reject favorites.php with a 401. Each test arranges preferences or server state, calls view
 * model methods, then polls with awaitLooper until background work settles on the main looper.
 */
package com.zalvilin.app

import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.zalvilin.app.data.BackendApi
import com.zalvilin.app.data.Item
import com.zalvilin.app.data.ItemType
import com.zalvilin.app.data.RemoteCommand
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.BackendStub
import stubs.IptvStub
import stubs.StubError
import stubs.query

/** AppViewModel's rules, on the stand-ins, without the screens. */
@RunWith(RobolectricTestRunner::class)
class AppViewModelTest {
    /** The IPTV stand-in, counting the stream lists it serves and failing while asked to. */
    private val iptv = object : IptvStub() {
        // Counts only requests whose action ends in _streams, so category-list requests are not
        // counted.
        var streamLists = 0
        var failing = false
        // While failing is set, every request throws StubError(500, ...), which the catalog test
        // expects to surface as the IPTV HTTP 500 message.
        override fun handle(ex: HttpExchange) = if (failing) throw StubError(500, "down") else
            super.handle(ex).also { if (ex.query()["action"].orEmpty().endsWith("_streams")) streamLists++ }
    }.apply { start() }
    /** The backend stand-in, rejecting the favorites list's token while asked to. */
    private val backend = object : BackendStub(iptv.url) {
        var rejectingFavorites = false
        // Only favorites.php is rejected, so the login itself succeeds and the 401 arrives while
        // user data is loading.
        override fun handle(ex: HttpExchange) = if (rejectingFavorites && ex.requestURI.path.endsWith("favorites.php"))
            throw StubError(401, "Oturum geçersiz. Tekrar giriş yapın.") else super.handle(ex)
    }.apply { start() }

    init {
        forgetEarlierTestsApp()
    }

    @After
    fun stop() {
        backend.stop(); iptv.stop()
    }

    /**
     * Built directly rather than through a factory, so each call yields a fresh view model that
     * reads the current preferences.
     */
    private fun newVm() = AppViewModel(ApplicationProvider.getApplicationContext())

    /**
     * Waits for both a session and busy turning false, so the test starts after login work has
     * finished.
     */
    private fun loggedIn() = newVm().apply {
        login(backend.url, "demo", "demo123")
        awaitLooper("login") { session != null && !busy }
    }

    /**
     * commit() writes synchronously, so a view model created on the next line already sees these
     * keys at startup.
     */
    private fun storeSession(backendUrl: String, token: String) =
        prefs().edit().putString("backend_url", backendUrl).putString("token", token).putString("xbase", iptv.url)
            .putString("xuser", "demo").putString("xpass", "demo123").commit()

    @Test
    fun startup_401LogsOutWithTheMessage_aNetworkErrorKeepsTheSession() {
        // The backend does not know the token eski, so the startup check must log out and show the
        // backend's message.
        storeSession(backend.url, "eski")
        val rejected = newVm()
        awaitLooper("logout") { rejected.error != null }
        assertNull(rejected.session)
        assertEquals("Oturum geçersiz. Tekrar giriş yapın.", rejected.error)
        assertNull(prefs().getString("token", null))

        // Nothing is expected to listen on loopback port 1, so the failure is a network error and
        // the session must stay. The account still loads because xbase points at the running IPTV
        // server.
        storeSession("http://127.0.0.1:1", "eski")
        val offline = newVm()
        awaitLooper("account") { offline.account != null }
        assertEquals("eski", offline.session?.token)
        assertNull(offline.error)
    }

    @Test
    fun userDataRejected_logsOut_andNoAccountComesBack() {
        // The 401 comes after login succeeds, so the view model must drop the session and must not
        // restore an account afterwards.
        backend.rejectingFavorites = true
        val vm = newVm()
        vm.login(backend.url, "demo", "demo123")
        awaitLooper("login") { !vm.busy }
        assertNull(vm.session)
        assertEquals("Oturum geçersiz. Tekrar giriş yapın.", vm.error)
        assertNull(vm.account)
    }

    @Test
    fun history_uniqueNewestFirst_cappedAt40() {
        val vm = loggedIn()
        // Opening 45 distinct movies with a cap of 40 drops movies 1 to 5 and leaves movie:45
        // first.
        for (i in 1..45) vm.open(Item("$i", "Film $i", type = ItemType.MOVIE))
        assertEquals(40, vm.history.size)
        assertEquals("movie:45", vm.history.first().key)
        // Reopening an item moves it to the front instead of adding a duplicate. The list stays at
        // 40 unique keys, with the order 30, 45, 44.
        vm.open(Item("30", "Film 30", type = ItemType.MOVIE))
        assertEquals(listOf("movie:30", "movie:45", "movie:44"), vm.history.take(3).map { it.key })
        assertEquals(40, vm.history.distinctBy { it.key }.size)
        // The backend is not capped at 40 and holds one record per item: 46 opens of 45 distinct
        // movies leave 45 records.
        awaitLooper("backend history") { backend.accounts.getValue("demo").history.size == 45 }
    }

    @Test
    fun loadCatalog_skippedWhileLoadingOrLoaded_forcedReloads_retriedAfterFailure() {
        val vm = loggedIn()
        // The second call comes while the first is loading and the third after it has loaded. Both
        // are skipped, so exactly one stream list is fetched.
        vm.loadCatalog(ItemType.LIVE)
        vm.loadCatalog(ItemType.LIVE)
        awaitLooper("loaded") { vm.live.items.isNotEmpty() }
        vm.loadCatalog(ItemType.LIVE)
        awaitLooper("idle") { !vm.live.loading }
        assertEquals(1, iptv.streamLists)
        // force bypasses the loaded check, giving the second fetch.
        vm.loadCatalog(ItemType.LIVE, force = true)
        awaitLooper("reloaded") { iptv.streamLists == 2 && !vm.live.loading }

        // A failed load keeps its error but stays retryable. After recovery, a plain call reloads
        // the stub's three movies and clears the error.
        iptv.failing = true
        vm.loadCatalog(ItemType.MOVIE)
        awaitLooper("error") { vm.movies.error != null }
        assertEquals("IPTV sunucusu HTTP 500 döndürdü.", vm.movies.error)
        iptv.failing = false
        vm.loadCatalog(ItemType.MOVIE)
        awaitLooper("retried") { vm.movies.items.size == 3 }
        assertNull(vm.movies.error)
    }

    @Test
    fun remoteCommandWithoutId_isIgnored() {
        val vm = loggedIn()
        // A blank itemId, and an episode command carrying only a series name, must each be
        // ignored. The stack stays at Home and history stays empty.
        vm.executeRemoteCommand(RemoteCommand("open_item", itemType = "movie", itemId = " "))
        vm.executeRemoteCommand(RemoteCommand("open_episode", seriesName = "Dizi"))
        assertEquals(listOf(Screen.Home), vm.stack.toList())
        assertTrue(vm.history.isEmpty())
    }

    @Test
    fun stopTvPairing_keepsAPairedTv_unlessForced() {
        val vm = loggedIn()
        vm.startTvPairing()
        awaitLooper("code") { vm.remoteCode != null }
        // Set by hand to mark the TV as paired without a phone claiming the code.
        vm.remotePaired = true
        // Without force, a paired TV keeps its code and keeps polling; force resets the code, the
        // paired flag and the job.
        vm.stopTvPairing()
        assertNotNull(vm.remoteCode)
        assertTrue(vm.pairPollJob!!.isActive)
        vm.stopTvPairing(force = true)
        assertNull(vm.remoteCode)
        assertFalse(vm.remotePaired)
        assertNull(vm.pairPollJob)
    }

    @Test
    fun deepLinkCode_keptUntilLogin_andClaimedOnce() {
        // Another account logs in with device tv and creates a code, as the TV side would.
        val tv = runBlocking { BackendApi(backend.url).login("ayse", "ayse123", "tv") }.token
        val code = runBlocking { BackendApi(backend.url).remoteCreate(tv) }
        val vm = newVm()
        // Before login the code is only held, so the backend still shows it unpaired.
        vm.handlePairDeepLink(code)
        assertFalse(backend.pairings.getValue(code).paired)
        vm.login(backend.url, "demo", "demo123")
        awaitLooper("claimed") { vm.tvRemoteSession == code }
        // After the TV unpairs, a second login must not claim the same code again, so the held
        // code is used up by the first claim.
        runBlocking { BackendApi(backend.url).remoteUnpair(tv, code) }
        vm.login(backend.url, "demo", "demo123")
        awaitLooper("second login") { !vm.busy && vm.account != null }
        assertFalse(backend.pairings.getValue(code).paired)
    }
}

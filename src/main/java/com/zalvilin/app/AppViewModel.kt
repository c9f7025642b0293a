/*
 * Holds the app's Compose UI state: the saved backend session, three catalogs, favorites, history,
 * a stack of screens and TV remote pairing state. Login, or a session restored from
 * SharedPreferences, goes through applySession, which saves the credentials, builds the XtreamApi
 * client and claims any pair code that arrived early; user data then loads, and a 401 or 403 from
 * the backend leads to logout. Opening content either pushes a Player screen built from XtreamApi
 * URLs or, while tvRemoteSession is set, sends the item to the TV instead. Network work runs in
 * viewModelScope with the token and a BackendApi captured before launch, so a later logout or URL
 * change does not touch a request already started.
 */
package com.zalvilin.app

import android.app.Application
import android.content.Context
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.zalvilin.app.data.AccountInfo
import com.zalvilin.app.data.ApiException
import com.zalvilin.app.data.BackendApi
import com.zalvilin.app.data.Episode
import com.zalvilin.app.data.Item
import com.zalvilin.app.data.ItemType
import com.zalvilin.app.data.RemoteCommand
import com.zalvilin.app.data.SeriesDetail
import com.zalvilin.app.data.Session
import com.zalvilin.app.data.XtreamApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class AppViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Stores the backend URL under "backend_url" and the session under "token", "username",
     * "xbase", "xuser" and "xpass"; logout removes only the session keys.
     */
    private val prefs = app.getSharedPreferences("tvplayer", Context.MODE_PRIVATE)

    var backendUrl by mutableStateOf(prefs.getString("backend_url", null) ?: "https://iptv.example")
        internal set

    /**
     * Read from prefs once at construction; it stays null unless both a token and an Xtream base
     * were saved.
     */
    var session by mutableStateOf(loadSession()); private set
    /**
     * Kept in step with session: applySession replaces it and logout nulls it, and most playback
     * and catalog calls return early while it is null.
     */
    private var xtream: XtreamApi? = session?.let { XtreamApi(it.xtreamBase, it.xtreamUser, it.xtreamPass) }

    var busy by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)
    var info by mutableStateOf<String?>(null)
    var account by mutableStateOf<AccountInfo?>(null); private set

    val live = Catalog()
    val movies = Catalog()
    val series = Catalog()

    var favorites by mutableStateOf<List<Item>>(emptyList())
        internal set
    var history by mutableStateOf<List<Item>>(emptyList())
        internal set

    /**
     * Starts at Home; pop never removes the last entry, and each clear() here is followed by
     * adding Home again.
     */
    val stack = mutableStateListOf<Screen>(Screen.Home)

    internal var pairPollJob: Job? = null
    /**
     * Pair code from a deep link that arrived before login; applySession uses it once.
     */
    private var pendingPairCode: String? = null

    var remoteCode by mutableStateOf<String?>(null)
    var remotePaired by mutableStateOf(false)
    var remoteBusy by mutableStateOf(false)
    var remoteError by mutableStateOf<String?>(null)
    var tvRemoteSession by mutableStateOf<String?>(null); internal set

    init {
        // A restored session is checked with the backend at startup, while the UI already shows
        // the saved one.
        if (session != null) viewModelScope.launch { refreshSession() }
    }

    private fun loadSession(): Session? {
        val token = prefs.getString("token", null) ?: return null
        val base = prefs.getString("xbase", null) ?: return null
        return Session(
            token = token,
            username = prefs.getString("username", "") ?: "",
            xtreamBase = base,
            xtreamUser = prefs.getString("xuser", "") ?: "",
            xtreamPass = prefs.getString("xpass", "") ?: "",
        )
    }

    private fun applySession(s: Session) {
        session = s
        xtream = XtreamApi(s.xtreamBase, s.xtreamUser, s.xtreamPass)
        prefs.edit()
            .putString("token", s.token)
            .putString("username", s.username)
            .putString("xbase", s.xtreamBase)
            .putString("xuser", s.xtreamUser)
            .putString("xpass", s.xtreamPass)
            .apply()
        // Cleared before claimRemote, so a later applySession, such as the one in refreshSession,
        // does not claim the same code twice.
        pendingPairCode?.let { code ->
            pendingPairCode = null
            claimRemote(code)
        }
    }

    internal fun backend() = BackendApi(backendUrl)

    private fun rememberBackend(url: String) {
        backendUrl = url.trim().trimEnd('/')
        prefs.edit().putString("backend_url", backendUrl).apply()
    }

    /**
     * The trim drops the space when MODEL is empty.
     */
    private fun deviceName(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    fun login(url: String, username: String, password: String) {
        // Login and register share busy, so only one of them runs at a time; finally always resets
        // it.
        if (busy) return
        rememberBackend(url)
        busy = true; error = null; info = null
        viewModelScope.launch {
            try {
                val s = backend().login(username.trim(), password, deviceName())
                applySession(s)
                stack.clear(); stack.add(Screen.Home)
                loadUserData()
            } catch (e: Exception) {
                error = e.message ?: "Giriş başarısız."
            } finally {
                busy = false
            }
        }
    }

    fun register(
        url: String,
        username: String,
        password: String,
        xUser: String,
        xPass: String,
        notes: String,
        onSuccess: () -> Unit,
    ) {
        if (busy) return
        rememberBackend(url)
        busy = true; error = null; info = null
        viewModelScope.launch {
            try {
                // Register does not sign in: the server's message goes to info, and onSuccess runs
                // only when no exception was thrown.
                info = backend().register(username.trim(), password, xUser.trim(), xPass, notes.trim())
                onSuccess()
            } catch (e: Exception) {
                error = e.message ?: "Kayıt başarısız."
            } finally {
                busy = false
            }
        }
    }

    fun logout() {
        // Forced, so a paired remote is also dropped; the token is read before session is cleared
        // so the server can still be told about the logout.
        stopTvPairing(force = true)
        tvRemoteSession = null
        val token = session?.token
        session = null
        xtream = null
        account = null
        favorites = emptyList()
        history = emptyList()
        live.reset(); movies.reset(); series.reset()
        stack.clear(); stack.add(Screen.Home)
        prefs.edit().remove("token").remove("username").remove("xbase").remove("xuser").remove("xpass").apply()
        if (token != null) {
            val api = backend()
            // Calls the suspend logout(api, token) overload, not this method again.
            viewModelScope.launch { logout(api, token) }
        }
    }

    /**
     * On 401 or 403 the user is logged out and the message is shown; other API errors and network
     * failures keep the saved session and still load user data.
     */
    private suspend fun refreshSession() {
        val old = session ?: return
        try {
            applySession(backend().me(old.token))
        } catch (e: ApiException) {
            if (e.status == 401 || e.status == 403) {
                logout()
                error = e.message
                return
            }
        } catch (e: Exception) {
            // Ağ hatası: kayıtlı oturumla devam et.
        }
        loadUserData()
    }

    private suspend fun loadUserData() {
        // No request is made without a session; x is kept so the account fetch uses the client
        // that was current when loading started.
        val token = session?.token ?: return
        val x = xtream
        try {
            loadUserData(token)
        } catch (e: Exception) {
            handleAuthError(e)
        }
        // A logout meanwhile cleared xtream; the account it fetched is then not set again.
        x?.account().let { if (xtream === x) account = it }
    }

    /**
     * Only 401 and 403 end the session; other failures are ignored here.
     */
    internal fun handleAuthError(e: Exception) {
        if (e is ApiException && (e.status == 401 || e.status == 403)) {
            logout()
            error = e.message
        }
    }

    fun catalog(type: ItemType): Catalog = when (type) {
        ItemType.LIVE -> live
        ItemType.MOVIE -> movies
        ItemType.SERIES -> series
    }

    fun loadCatalog(type: ItemType, force: Boolean = false) {
        val c = catalog(type)
        // A catalog is fetched once: with loaded true and force false nothing happens, and a
        // second call while loading is also dropped.
        if (c.loading || (c.loaded && !force)) return
        // Without a client the loading flag is never set, so a later call can still start the
        // fetch.
        val x = xtream ?: return
        c.loading = true; c.error = null
        viewModelScope.launch { loadCatalogRequest(c, x, type) }
    }

    @Throws(ApiException::class)
    suspend fun seriesInfo(id: String): SeriesDetail =
        xtream?.seriesInfo(id) ?: throw ApiException("Oturum yok.")

    /**
     * Items match by key, not by object identity.
     */
    fun isFavorite(item: Item) = favorites.any { it.key == item.key }

    fun toggleFavorite(item: Item) {
        val token = session?.token ?: return
        val exists = isFavorite(item)
        // The list is updated at once and new favorites go to the front; exists tells the remote
        // call which way the toggle went.
        favorites = if (exists) favorites.filterNot { it.key == item.key } else listOf(item) + favorites
        val api = backend()
        viewModelScope.launch { toggleFavoriteRemote(exists, api, token, item, this@AppViewModel) }
    }

    private fun addHistory(item: Item) {
        val token = session?.token ?: return
        // Moves the item to the front without duplicates and keeps 40 entries; with 40 stored,
        // adding a new item drops the oldest.
        history = (listOf(item) + history.filterNot { it.key == item.key }).take(40)
        val api = backend()
        viewModelScope.launch { addHistoryRequest(api, token, item) }
    }

    fun clearHistory() {
        val token = session?.token ?: return
        history = emptyList()
        val api = backend()
        viewModelScope.launch { clearHistoryRequest(api, token) }
    }

    fun push(s: Screen) { stack.add(s) }
    /**
     * The last screen is never popped, so the stack does not become empty.
     */
    fun pop() { if (stack.size > 1) stack.removeAt(stack.lastIndex) }

    fun open(item: Item) {
        // While acting as a remote for a TV, nothing plays here; the item is sent to the TV.
        if (tvRemoteSession != null) { sendRemoteCommand(item); return }
        val x = xtream ?: return
        when (item.type) {
            ItemType.LIVE -> {
                addHistory(item)
                // Live channels get a list of URLs from liveUrls; movies get one URL.
                push(Screen.Player(item.name, x.liveUrls(item.id), live = true, channel = item))
            }
            ItemType.MOVIE -> {
                addHistory(item)
                push(Screen.Player(item.name, listOf(x.movieUrl(item.id, item.ext)), live = false))
            }
            // Series are not added to history until an episode is played.
            ItemType.SERIES -> push(Screen.SeriesDetailScreen(item))
        }
    }

    fun playEpisode(series: Item, ep: Episode) {
        if (tvRemoteSession != null) { sendRemoteEpisode(series, ep); return }
        val x = xtream ?: return
        addHistory(series)
        // Season 1, episode 5 gives a title ending in "  S01 E05".
        val title = series.name + String.format("  S%02d E%02d", ep.season, ep.number)
        push(Screen.Player(title, listOf(x.episodeUrl(ep.id, ep.ext)), live = false))
    }

    /**
     * Catch-up is not sent to the TV and is not added to history.
     */
    fun playCatchup(channel: Item, hoursAgo: Int) {
        val x = xtream ?: return
        push(
            Screen.Player(
                channel.name + " ($hoursAgo sa önce)",
                listOf(x.timeshiftUrl(channel.id, hoursAgo)),
                live = false,
            )
        )
    }

    fun startTvPairing() {
        val token = session?.token ?: return
        // A pairing that is still running and already showing a code is kept; any other earlier
        // job is cancelled before a new one starts.
        if (pairPollJob?.isActive == true && remoteCode != null) return
        pairPollJob?.cancel()
        remoteBusy = true; remoteError = null; remoteCode = null; remotePaired = false
        val api = backend()
        viewModelScope.launch { runTvPairing(this@AppViewModel, api, token) }
    }

    fun stopTvPairing(force: Boolean = false) {
        // Without force, an existing pairing is kept; logout passes force to clear it anyway.
        if (!force && remotePaired) return
        pairPollJob?.cancel()
        pairPollJob = null
        remoteCode = null
        remotePaired = false
    }

    internal fun executeRemoteCommand(cmd: RemoteCommand) {
        // Commands are ignored without a client; unknown kinds do nothing after the PairTv screens
        // are removed.
        val x = xtream ?: return
        // Uzaktan kumandanın açıldığı ekranı kapat: istendiği gibi doğrudan
        // içeriğe git (PairTv üstte oturuyorsa onu da kaldır).
        while (stack.lastOrNull() is Screen.PairTv) stack.removeAt(stack.lastIndex)
        when (cmd.kind) {
            "open_item" -> {
                if (cmd.itemId.isBlank()) return
                val item = Item(
                    id = cmd.itemId,
                    name = cmd.name.ifBlank { "İçerik" },
                    logo = cmd.logo,
                    categoryId = cmd.categoryId,
                    type = ItemType.from(cmd.itemType),
                    ext = cmd.ext,
                )
                // A live item that arrives while a player is on top replaces the channel instead
                // of stacking another player.
                if (item.type == ItemType.LIVE && stack.lastOrNull() is Screen.Player) {
                    switchChannel(item)
                } else {
                    open(item)
                }
            }
            "open_episode" -> {
                if (cmd.episodeId.isBlank()) return
                val title = cmd.seriesName.ifBlank { "Bölüm" }
                val urls = listOf(x.episodeUrl(cmd.episodeId, cmd.ext))
                // Oynatıcı açıksa bölümle değiştir, değilse yeni oynatıcı aç.
                if (stack.lastOrNull() is Screen.Player) {
                    // Replaces the top player in place, so going back does not return to the
                    // previous video.
                    stack[stack.lastIndex] = Screen.Player(title, urls, live = false)
                } else {
                    push(Screen.Player(title, urls, live = false))
                }
            }
        }
    }

    fun handlePairDeepLink(code: String) {
        // Before login the code is held until applySession claims it.
        if (session == null) { pendingPairCode = code; return }
        claimRemote(code)
    }

    fun claimRemote(code: String) {
        val token = session?.token ?: return
        remoteBusy = true; remoteError = null
        val api = backend()
        viewModelScope.launch { claimRemoteRequest(api, token, code) }
    }

    fun disconnectRemote() {
        val sid = tvRemoteSession
        // Cleared here first; the server is told only when both a session id and a token exist.
        tvRemoteSession = null
        val token = session?.token
        if (sid != null && token != null) {
            val api = backend()
            viewModelScope.launch { disconnectRemote(api, token, sid) }
        }
    }

    private fun sendRemoteCommand(item: Item) {
        val token = session?.token ?: return
        val sid = tvRemoteSession ?: return
        info = "TV'de açılıyor…"
        val api = backend()
        viewModelScope.launch { sendRemoteCommand(api, token, sid, item) }
    }

    private fun sendRemoteEpisode(series: Item, ep: Episode) {
        val token = session?.token ?: return
        val sid = tvRemoteSession ?: return
        info = "TV'de açılıyor…"
        val api = backend()
        viewModelScope.launch { sendRemoteEpisode(api, token, sid, series, ep) }
    }

    /**
     * Does nothing unless a player is on top, and in that case it also leaves history unchanged.
     */
    fun switchChannel(newChannel: Item) {
        val x = xtream ?: return
        val top = stack.lastIndex
        if (top >= 0 && stack[top] is Screen.Player) {
            addHistory(newChannel)
            stack[top] = Screen.Player(newChannel.name, x.liveUrls(newChannel.id), live = true, channel = newChannel)
        }
    }
}

package com.zalvilin.app

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.CompositionLocalProvider
import com.zalvilin.app.ui.App
import com.zalvilin.app.ui.LocalIsTv
import com.zalvilin.app.ui.TvPlayerTheme

class MainActivity : ComponentActivity() {

    /**
     * Scoped by viewModels(), so session and pairing state survive a configuration change that
     * recreates the activity.
     */
    private val vm: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Masking uiMode keeps only the type bits, so night-mode flags stored in the same field do
        // not affect the TV check.
        val isTv = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) ==
            Configuration.UI_MODE_TYPE_TELEVISION
        // Skipped after recreation, when savedInstanceState is non-null and the launching intent's
        // link has already been handled once.
        if (savedInstanceState == null) handlePairLink(intent)
        setContent {
            CompositionLocalProvider(LocalIsTv provides isTv) {
                TvPlayerTheme { App(vm) }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handlePairLink(intent)
    }

    /**
     * tvplayer://pair?code=NNNNNN&server=..., from the QR code that PairTvScreen shows. Without a
     * session the TV's backend (server) is where the login form starts.
     */
    private fun handlePairLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "tvplayer" || uri.host != "pair") return
        // The link's server is applied only while logged out, so an existing session keeps its
        // backend; a blank or missing value changes nothing.
        if (vm.session == null) uri.getQueryParameter("server")?.takeIf { it.isNotBlank() }?.let { vm.backendUrl = it }
        // Runs with or without a session; AppViewModelTest shows the code being held until a login
        // claims it.
        uri.getQueryParameter("code")?.takeIf { it.isNotBlank() }?.let { vm.handlePairDeepLink(it) }
    }
}

/*
 * Builds the root UI. It shows login until a session exists, then renders the screen on top of the
 * view model's navigation stack, with system back popping that stack and each stacked entry
 * keeping its own saved state.
 */
package com.zalvilin.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvilin.app.AppViewModel
import com.zalvilin.app.Screen

@Composable
fun App(vm: AppViewModel) {
    // Returning early means no back handler is installed and the stack is not read while logged
    // out.
    if (vm.session == null) {
        LoginScreen(vm)
        return
    }
    // Back is intercepted only when a screen sits below the current one; at the root the system's
    // default back applies.
    BackHandler(enabled = vm.stack.size > 1) { vm.pop() }

    // Overscan padding on TV; the player fills the whole display.
    val tv = LocalIsTv.current
    val current = vm.stack.last()
    val pad = if (tv && current !is Screen.Player) {
        Modifier.padding(horizontal = 32.dp, vertical = 16.dp)
    } else Modifier

    // Each top-of-stack screen keeps its saveable state under its own key.
    val saveable = rememberSaveableStateHolder()
    // Depth, class name and hashCode together separate, for example, the same Browse screen at
    // depth 2 and at depth 3; equal screens at the same depth share state.
    val key = vm.stack.size.toString() + ":" + current::class.simpleName + ":" + current.hashCode()
    Box(Modifier.fillMaxSize().then(pad)) {
        saveable.SaveableStateProvider(key) {
            when (current) {
                Screen.Home -> HomeScreen(vm)
                is Screen.Browse -> BrowseScreen(vm, current.type)
                Screen.Favorites -> FavoritesScreen(vm)
                Screen.History -> HistoryScreen(vm)
                Screen.Catchup -> CatchupScreen(vm)
                is Screen.SeriesDetailScreen -> SeriesDetailScreen(vm, current.item)
                is Screen.Player -> PlayerScreen(vm, current.title, current.urls, current.live, current.channel)
                Screen.PairTv -> PairTvScreen(vm)
                Screen.PairRemote -> PairRemoteScreen(vm)
            }
        }
    }
}

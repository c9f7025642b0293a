/*
 * Two Compose screens show the view model's favorites and watch history as item grids, each with a
 * back action that calls vm.pop(). A tap calls vm.open and a long press calls vm.toggleFavorite.
 * An empty list shows a centered message instead of the grid.
 */
package com.zalvilin.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.zalvilin.app.AppViewModel
import com.zalvilin.app.data.Item

@Composable
fun FavoritesScreen(vm: AppViewModel) {
    Column(Modifier.fillMaxSize()) {
        TopBar("Favoriler (${vm.favorites.size})", onBack = { vm.pop() })
        if (vm.favorites.isEmpty()) {
            CenterMessage(
                "Henüz favori yok.\nKanal, film veya dizi kartına basılı tutarak ekleyebilirsiniz."
            )
        } else {
            // Every entry here is a favorite, so isFavorite is fixed at true, and a long press
            // removes the item from this list.
            ItemGrid(
                list = vm.favorites,
                isFavorite = { true },
                onClick = { vm.open(it) },
                onLongClick = { vm.toggleFavorite(it) }
            )
        }
    }
}

@Composable
fun HistoryScreen(vm: AppViewModel) {
    Column(Modifier.fillMaxSize()) {
        TopBar(
            "İzlenenler",
            onBack = { vm.pop() },
            actions = {
                if (vm.history.isNotEmpty()) {
                    TextButton(onClick = { vm.clearHistory() }) { Text("Temizle") }
                }
            }
        )
        if (vm.history.isEmpty()) {
            CenterMessage("Henüz izleme geçmişi yok.")
        } else {
            // History items may or may not be favorites, so each is checked through vm.isFavorite.
            ItemGrid(
                list = vm.history,
                isFavorite = vm::isFavorite,
                onClick = { vm.open(it) },
                onLongClick = { vm.toggleFavorite(it) }
            )
        }
    }
}

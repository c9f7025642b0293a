/*
 * Lists live channels whose tvArchive flag is set, narrowed by a case-insensitive name search, and
 * lets the user choose how many hours back to play one. The screen reads loading, error and items
 * from vm.live and recomposes when they change. Tapping a channel stores it in local state, which
 * opens an hour-picker dialog, and the chosen hour goes to vm.playCatchup.
 */
package com.zalvilin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.zalvilin.app.AppViewModel
import com.zalvilin.app.data.Item
import com.zalvilin.app.data.ItemType

/** Catch-up / arşiv özelliği olan canlı kanalları listeler. Katalog Canlı önbelleğinden alınır
 *  (zorla yeniden indirilmez); "kaç saat önce" seçilip o kadar öncesinden oynatılır. */
@Composable
fun CatchupScreen(vm: AppViewModel) {
    // Keyed on Unit, so the load is requested once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { vm.loadCatalog(ItemType.LIVE) }
    var query by remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<Item?>(null) }
    // Recomputed only when the item list or the query changes. A blank query keeps every archived
    // channel, and the query "haber" also matches "Haber TV".
    val archived = remember(vm.live.items, query) {
        vm.live.items.filter { it.tvArchive && (query.isBlank() || it.name.contains(query, ignoreCase = true)) }
    }
    Column(Modifier.fillMaxSize()) {
        TopBar("Tekrar İzle (${archived.size})", onBack = { vm.pop() })
        OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true,
            placeholder = { Text("Kanal ara…") }, modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp))

        // The order of the branches matters. Loading is checked before error, and error before
        // empty, so a failed load shows the retry button rather than the "no channels" text.
        when {
            vm.live.loading -> LoadingBox("Kanallar yükleniyor…")
            // Retry passes force = true, unlike the first load.
            vm.live.error != null -> CenterMessage(vm.live.error ?: "") { RetryButton { vm.loadCatalog(ItemType.LIVE, force = true) } }
            archived.isEmpty() -> CenterMessage(
                "Catch-up destekleyen kanal bulunamadı.\nSağlayıcınız arşiv özelliği sunmuyorsa bu bölüm boş kalır.")
            else -> ChannelList(
                list = archived,
                isFavorite = { vm.isFavorite(it) },
                onClick = { item -> picked = item },
                onLongClick = { vm.toggleFavorite(it) },
            )
        }
    }

    // The dialog is shown while picked is non-null. Dismissing, cancelling or choosing an hour
    // sets it back to null.
    picked?.let { ch ->
        AlertDialog(
            onDismissRequest = { picked = null },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { picked = null }) { Text("İptal") } },
            title = { Text(ch.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text("Kaç saat öncesinden izlemek istersiniz?")
                    // Each option clears picked before starting playback, so the dialog closes.
                    // Tapping "6 saat önce" calls playCatchup(ch, 6).
                    listOf(1, 2, 3, 6, 12, 24).forEach { h ->
                        TextButton(onClick = { picked = null; vm.playCatchup(ch, h) }) { Text("$h saat önce") }
                    }
                }
            },
        )
    }
}

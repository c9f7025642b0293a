/*
 * Shows one series by loading its detail once per show id through the view model, then listing a
 * header, season chips and the active season's episodes. SeriesDetailScreen keeps the load as a
 * Result that is null while loading, plus a remembered season choice; SeriesSeasonTabs writes taps
 * back into that choice through its callback, and each EpisodeCard click passes the show and
 * episode to vm.playEpisode. Season order follows the key order of the detail's seasons map.
 */
package com.zalvilin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvilin.app.AppViewModel
import com.zalvilin.app.data.Episode
import com.zalvilin.app.data.Item
import com.zalvilin.app.data.SeriesDetail

@Composable
fun SeriesDetailScreen(vm: AppViewModel, show: Item) {
    // The load restarts whenever show.id changes, and runCatching turns a thrown error into a
    // failed Result, so the screen shows a message instead of crashing.
    val state by produceState<Result<SeriesDetail>?>(null, show.id) {
        value = runCatching { vm.seriesInfo(show.id) }
    }
    // -1 means no season has been chosen yet.
    var selectedSeason by remember { mutableIntStateOf(-1) }
    Column(Modifier.fillMaxSize()) {
        TopBar(show.name, { vm.pop() })
        val s = state
        when {
            s == null -> LoadingBox("Dizi bilgileri yükleniyor…")
            // Falls back to fixed text when the exception carries no message.
            s.isFailure -> CenterMessage(s.exceptionOrNull()?.message ?: "Dizi yüklenemedi.")
            else -> {
                val detail = s.getOrThrow()
                val seasons = detail.seasons.keys.toList()
                // Any stored value that is not a real season falls back to the first key: with
                // seasons [1, 2, 3], -1 gives 1, and after tapping chip 3 it gives 3.
                val activeSeason = selectedSeason.takeIf { it in seasons } ?: seasons.firstOrNull()
                // With no seasons, activeSeason is null and the episode list is empty.
                val eps = activeSeason?.let { detail.seasons[it] } ?: emptyList()
                val isFav = vm.isFavorite(show)
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item {
                        SeriesDetailHeader(detail, show, isFav, vm)
                    }
                    // The header item comes first in every case, so it still shows when no seasons
                    // exist.
                    if (seasons.isEmpty()) {
                        item { CenterMessage("Sezon bulunamadı.") }
                    } else {
                        item { SeriesSeasonTabs(seasons, activeSeason) { selectedSeason = it } }
                        items(eps) { ep ->
                            EpisodeCard(ep) { vm.playEpisode(show, ep) }
                        }
                    }
                }
            }
        }
    }
}

/** Season tabs: one chip per season, the active one selected. */
@Composable
fun SeriesSeasonTabs(seasons: List<Int>, activeSeason: Int?, onSelect: (Int) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // A chip is marked selected only when its number equals activeSeason.
        items(seasons) { s -> FocusChip("Sezon $s", s == activeSeason, { onSelect(s) }) }
    }
}

/** One episode: its image when it has one, "E<number>  <title>" and its plot. */
@Composable
fun EpisodeCard(ep: Episode, onClick: () -> Unit) {
    FocusCard(onClick, Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // With a blank image no picture is drawn, and the weighted text column takes the full
            // row width.
            if (ep.image.isNotBlank()) {
                AsyncImage(
                    model = ep.image,
                    contentDescription = ep.title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.size(120.dp, 68.dp).clip(RoundedCornerShape(8.dp)),
                )
            }
            Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
                Text("E${ep.number}  ${ep.title}", color = Palette.Text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (ep.plot.isNotBlank()) {
                    Text(ep.plot, color = Palette.Muted, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}

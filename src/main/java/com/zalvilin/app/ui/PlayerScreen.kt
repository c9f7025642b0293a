/*
 * Full-screen playback that tries a list of stream URLs in order and, for a live channel with a
 * known Item, offers a side panel for switching channels. The VideoView's error listener advances
 * index, and key(url) builds a fresh VideoView for each attempt. When index passes the end, a
 * failure message replaces the video. The panel moves between SidePanel states, and panelCategory
 * picks which of vm.live's channels are listed. Navigation, channel switching and favorites all go
 * through the view model.
 */
package com.zalvilin.app.ui

import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.zalvilin.app.AppViewModel
import com.zalvilin.app.data.Item
import com.zalvilin.app.data.ItemType

/** Tam ekran oynatıcı: adresleri sırayla dener; canlı kanalda yan panelden kanal değiştirilir. */
@Composable
fun PlayerScreen(vm: AppViewModel, title: String, urls: List<String>, live: Boolean, channel: Item?) {
    // Index of the URL being played; a failing one moves on to the next.
    var index by remember(urls) { mutableIntStateOf(0) }
    // Remembered without keys, unlike index and panelCategory, which reset when urls or channel
    // change.
    var panel by remember { mutableStateOf(SidePanel.NONE) }
    // The channel list starts at the playing channel's own category.
    var panelCategory by remember(channel) { mutableStateOf(channel?.categoryId) }
    // Gates both the channel-list button in the top bar and the side panel itself.
    val zapping = live && channel != null
    // Keyed on Unit, so this runs once while the screen stays composed. loadCatalog skips a
    // catalog that is loading or already loaded, as AppViewModelTest checks.
    if (zapping) LaunchedEffect(Unit) { vm.loadCatalog(ItemType.LIVE) }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // getOrNull turns an index past the end into null. For example, two URLs that both fail
        // leave index at 2, and the message is shown.
        val url = urls.getOrNull(index)
        if (url == null) {
            CenterMessage("Yayın oynatılamadı. Tüm bağlantılar denendi.")
        } else key(url) {
            AndroidView(
                factory = { ctx ->
                    VideoView(ctx).apply {
                        // Playback starts only once the stream is prepared.
                        setOnPreparedListener { start() }
                        // Returning true tells VideoView the error is handled. The index bump
                        // recomposes the screen onto the next URL.
                        setOnErrorListener { _, _, _ -> index++; true }
                        setVideoURI(Uri.parse(url))
                    }
                },
                onRelease = { it.stopPlayback() },
                modifier = Modifier.fillMaxSize(),
            )
        }
        // The translucent backdrop keeps the top bar readable over the video.
        Box(Modifier.background(Color(0x99000000))) {
            TopBar(title, onBack = { vm.pop() }, actions = {
                if (zapping) {
                    TextButton(onClick = {
                        panel = if (panel == SidePanel.NONE) SidePanel.CHANNELS else SidePanel.NONE
                    }) { Text("Kanallar", color = Palette.Text) }
                }
            })
        }
        // Overlays a 320dp column on the right edge while the video keeps playing underneath.
        if (zapping && panel != SidePanel.NONE) {
            Column(
                Modifier.align(Alignment.CenterEnd).width(320.dp).fillMaxHeight().background(Palette.Bg),
            ) {
                // The title is the chosen category's name, falling back to the generic label when
                // panelCategory is null or not in the list. Back goes from categories to channels,
                // and from channels closes the panel.
                TopBar(
                    if (panel == SidePanel.CATEGORIES) "Kategoriler"
                    else vm.live.categories.firstOrNull { it.id == panelCategory }?.name ?: "Kanallar",
                    onBack = { panel = if (panel == SidePanel.CATEGORIES) SidePanel.CHANNELS else SidePanel.NONE },
                    actions = {
                        if (panel == SidePanel.CHANNELS) {
                            TextButton(onClick = { panel = SidePanel.CATEGORIES }) { Text("Kategoriler", color = Palette.Text) }
                        }
                    },
                )
                if (panel == SidePanel.CATEGORIES) {
                    LazyColumn(
                        contentPadding = PaddingValues(8.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Picking a category goes straight back to the channel list, now filtered
                        // by that category.
                        items(vm.live.categories) { c ->
                            FocusChip(c.name, c.id == panelCategory, {
                                panelCategory = c.id
                                panel = SidePanel.CHANNELS
                            }, Modifier.fillMaxWidth())
                        }
                    }
                } else {
                    // Filters the whole live catalog on each recomposition. When panelCategory is
                    // null, only channels whose categoryId is also null match.
                    ChannelList(
                        list = vm.live.items.filter { it.categoryId == panelCategory },
                        isFavorite = { vm.isFavorite(it) },
                        onClick = { vm.switchChannel(it) },
                        onLongClick = { vm.toggleFavorite(it) },
                    )
                }
            }
        }
    }
}

/*
 * Builds the home screen: a header with the session username, account expiry and a logout chip, an
 * optional banner for a phone linked to a TV, and an adaptive grid of navigation tiles. The device
 * kind, read from LocalIsTv, sets the grid's column width and which pairing tile homeTiles adds.
 * Tapping a tile passes its target Screen to vm.push, and TileCard draws each tile inside a
 * FocusCard.
 */
package com.zalvilin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvilin.app.AppViewModel
import com.zalvilin.app.Screen
import com.zalvilin.app.data.ItemType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Seven tiles in fixed order, and only the last depends on isTv: a TV gets a tile leading to
 * PairTv, any other device gets one leading to PairRemote.
 */
private fun homeTiles(isTv: Boolean) = listOf(
    Tile("📺", "Canlı TV", Color(0xFF2563EB), Screen.Browse(ItemType.LIVE)),
    Tile("🎬", "Filmler", Color(0xFFDC2626), Screen.Browse(ItemType.MOVIE)),
    Tile("🍿", "Diziler", Color(0xFF16A34A), Screen.Browse(ItemType.SERIES)),
    Tile("⭐", "Favoriler", Color(0xFFD97706), Screen.Favorites),
    Tile("🕘", "İzlenenler", Color(0xFF475569), Screen.History),
    Tile("⏪", "Tekrar İzle", Color(0xFFEA580C), Screen.Catchup),
    if (isTv) Tile("📱", "Kumandayla Eşleştir", Color(0xFF7C3AED), Screen.PairTv)
    else Tile("📺", "TV'ye Bağlan", Color(0xFF7C3AED), Screen.PairRemote),
)

@Composable
fun HomeScreen(vm: AppViewModel) {
    val tv = LocalIsTv.current
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column the remaining width, which keeps the logout chip at
            // the row's right end.
            Column(modifier = Modifier.weight(1f)) {
                Text(text = "TV Player", color = Palette.Text, fontSize = 26.sp)
                // The username is empty when there is no session, and the expiry suffix is empty
                // when no account is loaded. A non-numeric expDate gives a null exp, so the suffix
                // shows Süresiz.
                Text(
                    text = vm.session?.username.orEmpty() +
                            vm.account?.let { acc ->
                                // expDate holds Unix seconds
                                val exp = acc.expDate.toLongOrNull()?.let {
                                    // Date takes milliseconds, so the seconds are multiplied by
                                    // 1000; for example, 86400 becomes 86400000.
                                    SimpleDateFormat("dd.MM.yyyy", Locale("tr")).format(Date(it * 1000))
                                }
                                "  •  Bitiş: ${exp ?: "Süresiz"}"
                            }.orEmpty(),
                    color = Palette.Muted,
                    fontSize = 13.sp,
                )
            }
            FocusChip(text = "Çıkış yap", false, onClick = { vm.logout() })
        }
        // Shown only on non-TV devices that hold a TV remote session.
        if (!tv && vm.tvRemoteSession != null) {
            Text(
                text = "📺 TV'ye bağlısınız — seçimleriniz orada açılır",
                color = Palette.Accent,
                fontSize = 12.sp,
                modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp),
            )
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(if (tv) 200.dp else 150.dp),
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            val tiles = homeTiles(tv)
            items(tiles) { t -> TileCard(t, onClick = { vm.push(t.target) }) }
        }
    }
}

/** One Home tile: the tile's colour with its emoji and label. */
@Composable
fun TileCard(tile: Tile, onClick: () -> Unit) {
    // Every tile gets the same 110dp height whatever its label, on the tile's own colour.
    FocusCard(onClick, Modifier.fillMaxWidth().height(110.dp), background = tile.color) {
        Column(
            Modifier.fillMaxSize().padding(14.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(tile.emoji, fontSize = 30.sp)
            // maxLines = 1 keeps a long label to a single line.
            Text(tile.label, color = Palette.Text, fontSize = 16.sp, maxLines = 1)
        }
    }
}

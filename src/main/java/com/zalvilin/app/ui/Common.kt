/*
 * Shared Compose building blocks for the app's browsing screens: a focus-aware clickable card,
 * chips, a top bar, centred status views, and item cards laid out either in a grid or in a
 * vertical list. FocusCard is the base: FocusChip, ItemCard and ChannelRow all put their content
 * inside it, so clipping, the focus border and click/long-click handling match everywhere.
 * ItemGrid and ChannelList take a plain list plus per-item callbacks and bind them into per-card
 * lambdas, calling isFavorite for each item as it is composed. The only state held here is each
 * FocusCard's remembered focus flag.
 */
package com.zalvilin.app.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvilin.app.data.Item
import com.zalvilin.app.data.ItemType

/**
 * Ekran genişliği 600dp ve üstündeyse geniş düzen kullanılır.
 */
@Composable
fun isWide(): Boolean = LocalConfiguration.current.screenWidthDp >= 600

// ─── Odak & çerçeve ──────────────────────────────────────────────────────────
// Odaklanınca vurgu rengiyle çerçevelenen tıklanabilir kart; uzun basış için
// onLongClick desteklenir.

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun FocusCard(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    onLongClick: (() -> Unit)? = null,
    background: Color = Palette.Surface,
    content: @Composable BoxScope.() -> Unit,
) {
    // The flag is remembered per card and set only by onFocusChanged; it drives nothing but the
    // border.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(12.dp)
    // Modifier order matters: onFocusChanged sits before combinedClickable so it sees that
    // clickable's focus, and clip precedes background so the fill follows the rounded shape. The
    // border comes last, with the same shape and drawn over the content, and uses zero width and a
    // transparent colour when unfocused.
    Box(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(background)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .border(if (focused) 3.dp else 0.dp, if (focused) Palette.Accent else Color.Transparent, shape),
        content = content,
    )
}

/**
 * Selection is shown only by the fill colour. Focus still adds FocusCard's border, so a focused,
 * selected chip has both an accent fill and an accent border.
 */
@Composable
fun FocusChip(text: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    FocusCard(onClick, modifier, background = if (selected) Palette.Accent else Palette.Surface) {
        // One line with an ellipsis keeps every chip the same height regardless of label length.
        Text(text, Modifier.padding(horizontal = 14.dp, vertical = 10.dp), color = Palette.Text, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

// ─── Ortak üst çubuk / durumlar ──────────────────────────────────────────────

@Composable
fun TopBar(title: String, onBack: () -> Unit, actions: @Composable () -> Unit = {}) {
    // The layout is back button, then the title with weight(1f), then the caller's actions. The
    // weight pushes the actions to the right end, and a long title is ellipsized instead of
    // crowding them out.
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) { Text("←", color = Palette.Text, fontSize = 22.sp) }
        Text(title, Modifier.weight(1f).padding(horizontal = 8.dp), color = Palette.Text, fontSize = 20.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        actions()
    }
}

/**
 * Fills the available space and centres the message. When an action is given, such as a
 * RetryButton, it is placed 16dp below the text.
 */
@Composable
fun CenterMessage(text: String, modifier: Modifier = Modifier, action: (@Composable () -> Unit)? = null) {
    Column(modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text, color = Palette.Muted, textAlign = TextAlign.Center)
        if (action != null) Box(Modifier.padding(top = 16.dp)) { action() }
    }
}

/**
 * Full-screen spinner with a label underneath. The default label can be overridden per call.
 */
@Composable
fun LoadingBox(text: String = "Yükleniyor…") {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = Palette.Accent)
        Text(text, color = Palette.Muted, modifier = Modifier.padding(top = 12.dp))
    }
}

@Composable
fun RetryButton(onClick: () -> Unit) {
    Button(onClick = onClick) { Text("Tekrar dene") }
}

// ─── Poster / kanal kartı ────────────────────────────────────────────────────

@Composable
fun ItemCard(item: Item, isFav: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    // Every type except LIVE gets poster styling; LIVE items get a landscape logo tile.
    val poster = item.type != ItemType.LIVE
    FocusCard(onClick, onLongClick = onLongClick) {
        Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
            // The aspect ratio is width over height. At 150dp wide, 0.68 gives a poster about
            // 221dp tall, and 1.5 gives a 100dp-tall tile.
            Box(Modifier.fillMaxWidth().aspectRatio(if (poster) 0.68f else 1.5f).background(Palette.Surface2), contentAlignment = Alignment.Center) {
                if (item.logo.isNotBlank()) {
                    // Posters are cropped to fill the frame. Logos are fitted inside 10dp of
                    // padding so the whole logo stays visible.
                    AsyncImage(
                        model = item.logo,
                        contentDescription = item.name,
                        modifier = Modifier.fillMaxSize().padding(if (poster) 0.dp else 10.dp),
                        contentScale = if (poster) ContentScale.Crop else ContentScale.Fit,
                    )
                } else {
                    // A blank or whitespace-only logo skips loading and shows an emoji placeholder
                    // instead.
                    Text(if (poster) "🎬" else "📺", fontSize = 28.sp)
                }
                // The star is declared after the image in the same Box, so it is drawn on top of
                // it in the top-end corner.
                if (isFav) {
                    Icon(
                        Icons.Filled.Star, contentDescription = "Favori",
                        modifier = Modifier.align(Alignment.TopEnd).padding(4.dp).size(18.dp),
                        tint = Palette.Gold,
                    )
                }
            }
            // Setting minLines and maxLines both to 2 gives every card the same text height, so
            // grid rows stay aligned whether a name is short or long.
            Text(item.name, Modifier.padding(8.dp), color = Palette.Text, fontSize = 12.sp, maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
fun ItemGrid(
    list: List<Item>,
    isFavorite: (Item) -> Boolean,
    onClick: (Item) -> Unit,
    onLongClick: (Item) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The checks run in order, so TV wins over wide. GridCells.Adaptive uses (available + spacing)
    // / (min + spacing) columns. For example, a 400dp phone minus 24dp padding leaves 376dp, and
    // (376+10)/(108+10) gives 3 columns of about 118.7dp each.
    val min: Dp = if (LocalIsTv.current) 170.dp else if (isWide()) 150.dp else 108.dp
    LazyVerticalGrid(
        columns = GridCells.Adaptive(min),
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // No key is given, so items are identified by position, and remembered card state such as
        // the focus flag follows the index rather than the item.
        items(list) { item ->
            ItemCard(item, isFavorite(item), { onClick(item) }, { onLongClick(item) })
        }
    }
}

// ─── Kanal listesi satırı ────────────────────────────────────────────────────

@Composable
fun ChannelRow(item: Item, isFav: Boolean, onClick: () -> Unit, onLongClick: () -> Unit) {
    // A compact row alternative to ItemCard: a fixed 44dp logo square, the name, and an optional
    // trailing star.
    FocusCard(onClick, Modifier.fillMaxWidth(), onLongClick = onLongClick) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(Palette.Surface2), contentAlignment = Alignment.Center) {
                if (item.logo.isNotBlank()) {
                    // The logo has no content description; the name appears in the Text beside it.
                    AsyncImage(model = item.logo, contentDescription = null, modifier = Modifier.fillMaxSize().padding(4.dp), contentScale = ContentScale.Fit)
                } else {
                    Text("📺", fontSize = 18.sp)
                }
            }
            // weight(1f) lets the name take the remaining width, which keeps the star pinned at
            // the row's end.
            Text(item.name, Modifier.weight(1f).padding(horizontal = 12.dp), color = Palette.Text, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (isFav) Icon(Icons.Filled.Star, contentDescription = "Favori", modifier = Modifier.size(18.dp), tint = Palette.Gold)
        }
    }
}

@Composable
fun ChannelList(
    list: List<Item>,
    isFavorite: (Item) -> Boolean,
    onClick: (Item) -> Unit,
    onLongClick: (Item) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This has the same contract as ItemGrid but in a single column with 6dp gaps. List order is
    // display order, and an empty list renders an empty scroll area.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        items(list) { item ->
            ChannelRow(item, isFavorite(item), { onClick(item) }, { onLongClick(item) })
        }
    }
}

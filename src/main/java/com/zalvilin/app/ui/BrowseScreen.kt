/*
 * Shows a browse screen for one item type. It reads that type's catalog from the view model, asks
 * the view model to load it, and filters the items by the chosen category and a case-insensitive
 * name search. The category and query are saved state, and the filtered list is recomputed only
 * when the items, category or query change. Two focus requesters link the effects to the
 * composables: one points at the search field when it opens, the other at the list or grid once
 * loading ends. A wide layout puts the categories in a side column and a narrow one puts them in a
 * top strip, and both feed the same grid builder.
 */
package com.zalvilin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvilin.app.AppViewModel
import com.zalvilin.app.data.Item
import com.zalvilin.app.data.ItemType
import kotlinx.coroutines.delay

// Canlı / Filmler / Diziler: kategori filtresi + arama + grid.
@Composable
fun BrowseScreen(vm: AppViewModel, type: ItemType) {
    val catalog = vm.catalog(type)
    // This effect is keyed on type, so switching type starts a new load. It does not pass force,
    // unlike the retry button, so loadCatalog decides whether a loaded catalog is reused.
    LaunchedEffect(type) { vm.loadCatalog(type) }

    // rememberSaveable: filtre ve arama yapılandırma değişikliklerinde korunur
    var selCat by rememberSaveable { mutableStateOf<String?>(null) }
    // A blank query, including whitespace only, turns off name filtering because the filter below
    // checks isBlank.
    var query by rememberSaveable { mutableStateOf("") }
    var searchOpen by rememberSaveable { mutableStateOf(false) }
    val searchFocus = remember { FocusRequester() }
    val gridFocus = remember { FocusRequester() }

    // İlk odak: sade bir FocusRequester (türe göre anahtarlı).
    LaunchedEffect(type, catalog.loading) {
        // The grid gets a short moment to compose before it is focused. While loading, on error or
        // with no results, nothing carries gridFocus, so requestFocus throws and the exception is
        // ignored; the request runs again when a load ends.
        delay(120)
        try { gridFocus.requestFocus() } catch (_: Exception) {}
    }
    // Arama açılınca metin alanına odaklan.
    LaunchedEffect(searchOpen) {
        if (searchOpen) {
            // The text field is composed only while searchOpen is true, so the delay gives it time
            // to attach searchFocus. Closing the search does nothing here, so focus is not moved
            // back to the grid.
            delay(80)
            try { searchFocus.requestFocus() } catch (_: Exception) {}
        }
    }

    // With query "news" and selCat null, every item whose name contains "News" or "NEWS" is kept.
    // With selCat "5", the item must also have categoryId "5".
    val filtered = remember(catalog.items, selCat, query) {
        catalog.items.filter {
            (selCat == null || it.categoryId == selCat) &&
                    (query.isBlank() || it.name.contains(query, ignoreCase = true))
        }
    }

    // This when is used as a value and has no else, so any new ItemType value needs its own title
    // here.
    val title = when (type) {
        ItemType.LIVE -> "Canlı TV"
        ItemType.MOVIE -> "Filmler"
        ItemType.SERIES -> "Diziler"
    }

    val wide = isWide()

    Column(Modifier.fillMaxSize()) {
        // The count in the title is filtered.size, so it follows the current category and search.
        // The wide "Tümü" chip shows the unfiltered total instead.
        TopBar(
            title = "$title  (${filtered.size})",
            onBack = { vm.pop() },
            actions = {
                IconButton(onClick = {
                    if (searchOpen && query.isNotEmpty()) { query = "" } else searchOpen = !searchOpen
                }) {
                    // The button has three outcomes. If search is closed, it opens. If search is
                    // open with text, the text is cleared and the field stays open. If search is
                    // open and empty, it closes. The icon is Close whenever search is open.
                    Icon(
                        if (searchOpen) Icons.Filled.Close else Icons.Filled.Search,
                        null,
                        tint = Palette.Text
                    )
                }
            }
        )

        if (searchOpen) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .focusRequester(searchFocus),
                placeholder = { Text("Ara…") },
                singleLine = true
            )
        }
        // Favori ipucu: öğeye uzun basarak favoriye ekle/çıkar
        Text(
            "Favoriye eklemek/çıkarmak için karta basılı tutun",
            color = Palette.Muted, fontSize = 11.sp,
            modifier = Modifier.padding(start = 16.dp, top = 4.dp, bottom = 4.dp)
        )

        when {
            catalog.loading -> LoadingBox("$title yükleniyor…")
            // This branch runs only when error is non-null; the empty-string fallback only
            // satisfies the type.
            catalog.error != null -> CenterMessage(catalog.error ?: "") {
                RetryButton { vm.loadCatalog(type, force = true) }
            }
            else -> {
                val cats = catalog.categories
                // Tablette sol kategori listesi + sağ grid; telefonda üstte kategori şeridi + grid.
                // Liste her zaman gridFocus ile odaklanır.
                val gridBuilder: @Composable (Modifier) -> Unit = { m ->
                    when {
                        // An empty result replaces the list entirely, so gridFocus is attached to
                        // nothing and the focus request in the effect fails silently.
                        filtered.isEmpty() -> CenterMessage("Sonuç bulunamadı.", m)
                        type == ItemType.LIVE -> ChannelList(
                            filtered, { vm.isFavorite(it) }, { vm.open(it) }, { vm.toggleFavorite(it) },
                            m.focusRequester(gridFocus)
                        )
                        else -> ItemGrid(
                            filtered, { vm.isFavorite(it) }, { vm.open(it) }, { vm.toggleFavorite(it) },
                            m.focusRequester(gridFocus)
                        )
                    }
                }
                if (wide) {
                    Row(Modifier.fillMaxSize()) {
                        LazyColumn(
                            Modifier.width(220.dp).fillMaxHeight(),
                            contentPadding = PaddingValues(8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            item {
                                // This chip is selected when selCat is null, and tapping it clears
                                // the category filter.
                                FocusChip("Tümü (${catalog.items.size})", selCat == null, { selCat = null })
                            }
                            // A chip is selected when its id equals selCat. Tapping the selected
                            // chip again keeps it selected; it does not toggle off.
                            items(cats) { c ->
                                FocusChip(c.name, selCat == c.id, { selCat = c.id })
                            }
                        }
                        // weight(1f) gives the grid all the width left after the 220 dp category
                        // column.
                        gridBuilder(Modifier.weight(1f))
                    }
                } else {
                    // Telefonda kategoriler yatay kaydırmalı chip şeridi.
                    LazyRow(
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Unlike the wide layout, the phone's "Tümü" chip shows no item count.
                        item { FocusChip("Tümü", selCat == null, { selCat = null }) }
                        items(cats) { c ->
                            FocusChip(c.name, selCat == c.id, { selCat = c.id })
                        }
                    }
                    // Grid kalan yüksekliği doldurur.
                    gridBuilder(Modifier.weight(1f))
                }
            }
        }
    }
}

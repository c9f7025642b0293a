/*
 * Renders the header row of a series detail list, with a cover image beside a column of metadata,
 * plot, cast and a favourite toggle. Tapping the chip calls vm.toggleFavorite; the label follows
 * the isFav that the caller passes.
 */
package com.zalvilin.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalvilin.app.AppViewModel
import com.zalvilin.app.data.Item
import com.zalvilin.app.data.SeriesDetail

@Composable
fun SeriesDetailHeader(detail: SeriesDetail, show: Item, isFav: Boolean, vm: AppViewModel) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top) {
        // The cover falls back to the show's logo when the detail's cover is blank. If both are
        // blank, no image is drawn and the column takes the whole row.
        val cover = detail.cover.ifBlank { show.logo }
        if (cover.isNotBlank())
            AsyncImage(
                model = cover,
                contentDescription = show.name,
                contentScale = ContentScale.Crop,
                modifier =
                Modifier
                    .size(110.dp, 160.dp)
                    .clip(RoundedCornerShape(10.dp)),
            )
        // weight(1f) gives the text column all the width left after the 110dp cover and the 12dp
        // gap.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Blank parts are dropped before joining, so no separator is left dangling: release
            // "2019", a blank genre and rating "8.1" give "2019  •  ★ 8.1". A blank rating maps to
            // "" so a lone star never survives the filter.
            val meta =
                listOf(detail.release, detail.genre, if (detail.rating.isBlank()) "" else "★ ${detail.rating}")
                    .filter { it.isNotBlank() }
                    .joinToString("  •  ")
            if (meta.isNotBlank())
                Text(
                    meta,
                    color = Palette.Muted,
                    fontSize = 12.sp,
                )
            if (detail.plot.isNotBlank())
                Text(
                    detail.plot,
                    color = Palette.Text,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 6,
                )
            if (detail.cast.isNotBlank())
                Text(
                    detail.cast,
                    color = Palette.Muted,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            // Keying remember on vm and show keeps the same click lambda across recompositions and
            // replaces it only when either changes.
            FocusChip(
                if (isFav) "★ Favorilerde" else "☆ Favorilere ekle",
                isFav,
                remember(vm, show) { { vm.toggleFavorite(show) } },
                Modifier.padding(top = 6.dp),
            )
        }
    }
}

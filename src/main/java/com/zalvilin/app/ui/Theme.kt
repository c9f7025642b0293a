/*
 * Wraps Compose content in a Material 3 dark color scheme filled from Palette; LocalIsTv defaults
 * to false unless an ancestor provides another value.
 */
package com.zalvilin.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** true при работе на Android TV/приставке. */
val LocalIsTv = staticCompositionLocalOf { false }

@Composable
fun TvPlayerTheme(content: @Composable () -> Unit) {
    // Slots not named here keep their darkColorScheme defaults; onPrimary uses Color.White, not
    // Palette.Text.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Palette.Accent,
            onPrimary = Color.White,
            background = Palette.Bg,
            onBackground = Palette.Text,
            surface = Palette.Surface,
            onSurface = Palette.Text,
            surfaceVariant = Palette.Surface2,
            onSurfaceVariant = Palette.Muted,
            error = Palette.Red,
        ),
        content = content,
    )
}

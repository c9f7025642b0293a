/*
 * Defines one shared set of named colors; TvPlayerTheme reads Accent, Bg, Text, Surface, Surface2,
 * Muted and Red from it.
 */
package com.zalvilin.app.ui

import androidx.compose.ui.graphics.Color

/** Тёмная палитра: синий акцент поверх почти-чёрного фона. */
object Palette {
    val Bg = Color(0xFF0A0E1A)
    val Surface = Color(0xFF1A2332)
    val Surface2 = Color(0xFF243044)
    val Accent = Color(0xFF3B82F6)
    val Text = Color(0xFFFFFFFF)
    val Muted = Color(0xFF9CA3AF)
    val Gold = Color(0xFFFFC107)
    val Red = Color(0xFFEF4444)
}

/*
 * Holds an emoji, label and color together with the Screen it targets.
 */
package com.zalvilin.app.ui

import androidx.compose.ui.graphics.Color
import com.zalvilin.app.Screen

data class Tile(val emoji: String, val label: String, val color: Color, val target: Screen)

/*
 * Click callback that writes the season key sk into the shared selectedSeason state.
 */
package com.zalvilin.app.ui

import androidx.compose.runtime.MutableIntState

private class SelectSeasonAction(
    private val sk: Int,
    private val selectedSeason: MutableIntState,
) : () -> kotlin.Unit {
  override fun invoke() {
    selectedSeason.intValue = sk
  }
}

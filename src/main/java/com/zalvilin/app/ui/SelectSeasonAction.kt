/*
 * Click callback that writes the season into the shared selectedSeason state.
 */
package com.zalvilin.app.ui

import androidx.compose.runtime.MutableIntState

private class SelectSeasonAction(
    private val season: Int,
    private val selectedSeason: MutableIntState,
) : () -> Unit {
  override fun invoke() {
    selectedSeason.intValue = season
  }
}

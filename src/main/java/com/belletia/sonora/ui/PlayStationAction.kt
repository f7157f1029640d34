/*
 * Builds a callback that plays the captured station through the view model.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.RadioBrowser

internal fun onPlayStationAction(
    viewModel: SonoraViewModel,
    st: RadioBrowser.Station
) = {
    viewModel.playStation(st)
}

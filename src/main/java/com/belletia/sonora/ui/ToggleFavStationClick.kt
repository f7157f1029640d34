/*
 * Click callback that passes its captured station to the view model's toggleFavStation.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.RadioBrowser

internal class ToggleFavStationClick(
    private val vm: SonoraViewModel,
    private val st: RadioBrowser.Station,
) : Function0<Unit> {
    override fun invoke() {
        vm.toggleFavStation(st = st)
    }
}

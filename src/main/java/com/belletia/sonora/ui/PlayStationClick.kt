/*
 * Click callback that asks the view model to play its captured station.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.RadioBrowser

internal class PlayStationClick(
    private val vm: SonoraViewModel,
    private val st: RadioBrowser.Station,
) : Function0<Unit> {
    override fun invoke() {
        vm.playStation(st = st)
    }
}

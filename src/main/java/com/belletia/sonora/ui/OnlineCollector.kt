/*
 * Mirrors a connectivity flow into the view model's online state.
 */
package com.belletia.sonora.ui

import kotlinx.coroutines.flow.FlowCollector

internal class OnlineCollector(private val model: SonoraViewModel) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // This must be read before the next line overwrites the old value; it is true only on an
        // offline-to-online change.
        val cameBack = !model._online.value && value
        model._online.value = value
        // when connectivity is restored, pull fresh data immediately
        if (cameBack && model._loggedIn.value) model.refreshAll()
    }
}

package com.belletia.sonora.ui

import com.belletia.sonora.data.RadioBrowser

/**
 * Ignores blank queries and any call made while a radio load is already running.
 */
internal suspend fun SonoraViewModel.searchStations(q: String) {
        if (q.isBlank() || _radioLoading.value) return
        _radioLoading.value = true
        _radioGenre.value = null          // a search clears any genre filter
        _stations.value = RadioBrowser.search(q)   // the default limit controls list size
        _radioLoading.value = false
    }

/*
 * Supplies a content-type function that returns null for every station.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.RadioBrowser

internal fun nullContentType(): (RadioBrowser.Station) -> Nothing? {
    return { _: RadioBrowser.Station -> null }
}

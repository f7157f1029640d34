/*
 * Turns a per-station content-type function into an index-based lookup over items.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.RadioBrowser

internal fun itemContentType(
    contentType: (RadioBrowser.Station) -> Any?,
    items: List<RadioBrowser.Station>,
): (Int) -> Any? {
    return { i -> contentType(items[i]) }
}

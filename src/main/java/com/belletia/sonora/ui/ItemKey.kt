/*
 * Turns a per-station key function into an index-based key lookup over items.
 */
package com.belletia.sonora.ui

import com.belletia.sonora.data.RadioBrowser

internal fun itemKey(
    key: (RadioBrowser.Station) -> String,
    items: List<RadioBrowser.Station>,
): (Int) -> Any {
    return { i -> key(items[i]) }
}

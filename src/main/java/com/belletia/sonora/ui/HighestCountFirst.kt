/*
 * Orders pairs by their Int count, highest first, ignoring the first element.
 */
package com.belletia.sonora.ui

class HighestCountFirst<T> : Comparator<Pair<T, Int>> {
    override fun compare(a: Pair<T, Int>, b: Pair<T, Int>): Int {
        return compareValues(b.second, a.second)
    }
}

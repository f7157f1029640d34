package com.belletia.sonora.ui

/** Entries ordered from the highest count down. */
internal fun <K> Map<K, Int>.byCountDescending(): List<Map.Entry<K, Int>> =
    entries.sortedByDescending { it.value }

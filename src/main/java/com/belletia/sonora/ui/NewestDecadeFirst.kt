package com.belletia.sonora.ui

/** Decades ordered newest first. */
internal fun <T> List<Pair<Int, T>>.newestDecadeFirst(): List<Pair<Int, T>> =
    sortedByDescending { it.first }

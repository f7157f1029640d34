package com.belletia.sonora.ui

import com.belletia.sonora.ui.SonoraViewModel.SimilarItem

/**
 * "Similar songs" for the given (or currently playing) title and artist:
 *  1. AI ranks candidates from your library.
 *  2. AI suggests further matches, each looked up in your library.
 * Both lists are combined and de-duplicated by title and artist.
 */
internal suspend fun SonoraViewModel.loadSimilar(title: String?, artist: String?) {
        val seedTitle = (title ?: _title.value ?: "").trim()
        val seedArtist = (artist ?: _artist.value ?: "").trim()
        // Without an AI backend or a title there is nothing to ask about, so the list and seed
        // label are cleared instead of left stale.
        if (!aiReady || seedTitle.isBlank()) {
            _similar.value = emptyList()
            _similarSeed.value = null
            return
        }
        _similarSeed.value = if (seedTitle.isNotBlank()) "$seedTitle · $seedArtist" else null
        // The seed label is updated before this guard, so a second call while loading only changes
        // the label and never starts a parallel request.
        if (_similarLoading.value) return
        _similarLoading.value = true
        // Cleared before the network calls so the previous song's results never show under the new
        // seed.
        _similar.value = emptyList()
        try {
            // Resolve the seed's richer info (genre / year) when we can.
            val seed = resolveSeed(seedTitle, seedArtist)
            val genre = seed?.genre?.takeIf { it.isNotBlank() }
            val year = seed?.year
            val seedId = seed?.id

            val seedDescription = buildString {
                append("\"$seedTitle\" by ${seedArtist.ifBlank { "unknown artist" }}")
                if (genre != null && year != null) append(" (genre: $genre, ${year}s)")
                else if (genre != null) append(" (genre: $genre)")
                else if (year != null) append(" ($year" + "s)")
            }

            // ── Stage 1: AI ranks candidates from your library ──────────────────
            val pool = buildSimilarPool(seedArtist, genre, seedId)
            // Ranking needs at least four library candidates; smaller pools skip stage 1 and rely
            // on stage 2 alone.
            val libItems: List<SimilarItem> = if (pool.size >= 4) {
                rankPool(seedDescription, seedArtist, genre, year, pool)
            } else {
                emptyList()
            }

            // ── Stage 2: AI suggests further matches, each looked up in your library ──
            val discoverFull = discoverSimilar(seedDescription, seedArtist, genre, year)
            val discover = discoverFull.map { (t, art) ->
                SimilarItem(title = t, artist = art, inLibrary = findInLibrary(t, art))
            }

            // ── Combine & dedupe, keeping the first occurrence of each title/artist ──
            val seenKeys = HashSet<String>()
            // Library-ranked items come first, so a duplicate suggestion never replaces them; keys
            // ignore case and outer spaces.
            val items = (libItems + discover).filter { seenKeys.add(similarKey(it)) }
            _similar.value = items
            if (items.isEmpty()) _error.value = "Couldn't get similar songs — check your AI settings & connection."
        } catch (_: Exception) {
            _error.value = "Couldn't get similar songs — check your AI settings & connection."
        } finally {
            // Reset even on failure, otherwise the guard above would block every later load.
            _similarLoading.value = false
        }
}

private fun similarKey(item: SimilarItem): String {
    val t = item.title.lowercase().trim()
    val a = item.artist.lowercase().trim()
    return "$t|$a"
}

package com.belletia.sonora.data

/** The answer of api/bilibili/resolve: the video's ids and title for one aid (and cid). */
data class ResolvedWorkstationAudio(
    val aid: String? = null,
    val bvid: String? = null,
    val cid: String? = null,
    val title: String? = null,
)

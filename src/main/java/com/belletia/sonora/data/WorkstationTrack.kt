/*
 * Holds one track's source fields and derives from them the display labels, search matching and
 * playable URLs. Every URL helper resolves against a server base HttpUrl and returns null when the
 * source cannot be served. Covers from Bilibili hosts go through the server's cover proxy, and
 * other covers are used directly only under the https or same-origin rules. cacheKey turns the
 * identifying fields into a Gson JSON array string.
 */
package com.belletia.sonora.data

import com.google.gson.Gson
import okhttp3.HttpUrl

data class WorkstationTrack(
    val id: String = "",
    val kind: String = "",
    val title: String? = null,
    val artist: String? = null,
    val group: String? = null,
    val cover: String? = null,
    val url: String? = null,
    val bvid: String? = null,
    val aid: String? = null,
    val cid: String? = null,
    val sid: String? = null,
    val audioId: String? = null,
    val blobId: String? = null,
    val filename: String? = null,
    val cueStartMs: Long? = null,
) {
    /**
     * Blank values count as absent, so the order is title, then filename, then the fixed
     * placeholder.
     */
    val displayTitle: String
        get() = title?.takeIf { it.isNotBlank() } ?: filename?.takeIf { it.isNotBlank() } ?: "未命名歌曲"

    /**
     * A non-blank trimmed group wins; otherwise the label is chosen by kind, and unknown kinds
     * share one catch-all label.
     */
    val groupName: String
        get() = group?.trim()?.takeIf { it.isNotEmpty() } ?: when (kind) {
            "url" -> "网络音频"
            "local" -> "服务器音乐"
            "bilibili", "biliaudio" -> "B站"
            else -> "其他来源"
        }

    val sourceName: String
        get() = when (kind) {
            "url" -> "网络音频"
            "local" -> "服务器文件"
            "bilibili" -> "B站视频"
            "biliaudio" -> "B站音频"
            else -> "暂不支持的来源"
        }

    fun matches(query: String): Boolean {
        val normalized = query.trim()
        // A blank query matches every track. Otherwise a track matches when any listed field
        // contains the query as a case-insensitive substring, and because groupName is never null,
        // the fallback group labels are searchable too.
        if (normalized.isEmpty()) return true
        return listOf(title, artist, groupName, filename, bvid, aid, sid)
            .any { it?.contains(normalized, ignoreCase = true) == true }
    }

    fun coverUrl(base: HttpUrl): String? {
        val source = cover?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // Relative cover paths are resolved against base, so "img/a.jpg" becomes a path under the
        // server; unparsable values give null.
        val resolved = base.resolve(source) ?: return null
        val host = resolved.host
        return when {
            // Bilibili image hosts are fetched through the server's cover proxy
            host.endsWith(".hdslb.com") || host == "hdslb.com" || host.endsWith(".bilibili.com") || host == "bilibili.com" -> {
                // An http upstream is rewritten to https on port 443 before it is passed as the
                // proxy's url query parameter.
                val upstream = if (resolved.isHttps) resolved else resolved.newBuilder().scheme("https").port(443).build()
                base.resolve("api/bilibili/cover")!!.newBuilder()
                    .addQueryParameter("url", upstream.toString())
                    .build()
                    .toString()
            }
            // Covers from other hosts are returned as they are only if they use https, or plain
            // http on the same origin when local http is allowed for this base.
            resolved.isHttps || (ServerConnection.allowsLocalHttp(base) && WorkstationAuth.sameOrigin(base, resolved)) -> resolved.toString()
            else -> null
        }
    }

    fun streamUrl(base: HttpUrl): HttpUrl? { return when (kind) {
        "url" -> url?.let(base::resolve)?.takeIf { it.isHttps && it.username.isEmpty() && it.password.isEmpty() }
        "local" -> {
            // audioId is preferred over blobId; for example audioId "a1" gives
            // base/api/audio/a1/open.
            val local = audioId?.takeIf { it.isNotBlank() } ?: blobId?.takeIf { it.isNotBlank() }
            when {
                local != null -> base.resolve("api/audio/")!!.newBuilder().addPathSegment(local).addPathSegment("open").build()
                // A stored URL is only accepted if it points at this server's audio open endpoint
                url != null -> base.resolve(url)?.takeIf { WorkstationAuth.sameOrigin(base, it) && it.encodedPath.startsWith(base.resolve("api/audio/")!!.encodedPath) && it.encodedPath.endsWith("/open") }
                else -> null
            }
        }
        "bilibili" -> {
            val builder = base.resolve("api/bilibili/audio")!!.newBuilder()
            when {
                // bvid takes precedence over aid, and a track with neither has no stream.
                !bvid.isNullOrBlank() -> builder.addQueryParameter("bvid", bvid)
                !aid.isNullOrBlank() -> builder.addQueryParameter("aid", aid)
                else -> return null
            }
            // cid is optional and is added next to whichever id was chosen.
            if (!cid.isNullOrBlank()) builder.addQueryParameter("cid", cid)
            builder.build()
        }
        "biliaudio" -> sid?.takeIf(String::isNotBlank)?.let {
            base.resolve("api/bilibili/audio")!!.newBuilder().addQueryParameter("sid", it).build()
        }
        else -> null
    } }

    /**
     * The base URL is part of the key, so the same track on two servers caches separately, and url
     * counts only for the url and local kinds.
     */
    fun cacheKey(base: HttpUrl): String = Gson().toJson(
        listOf(
            base.toString(),
            id,
            kind,
            bvid,
            aid,
            cid,
            sid,
            audioId,
            blobId,
            url.takeIf { kind == "url" || kind == "local" },
        ),
    )
}

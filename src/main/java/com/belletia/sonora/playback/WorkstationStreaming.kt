/*
 * Supplies the player's loading pieces for workstation audio. One is a data-source factory that
 * reads from the player cache and fetches misses through the workstation HTTP client. Another is a
 * retry policy that stops at once on 401, 403 and 404. The last turns a PlaybackException into a
 * message for the user. The connection reaches the client as a lambda over SonoraApp.connection,
 * not as a fixed value, so the factory is not tied to the connection present when it is built.
 */
package com.belletia.sonora.playback

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import com.belletia.sonora.SonoraApp
import com.belletia.sonora.data.WorkstationHttp

object WorkstationStreaming {
    /** Reads through the player cache; misses are fetched with the server's password. */
    fun cacheFactory(context: Context): DataSource.Factory {
        val app = context.applicationContext as SonoraApp
        // DefaultDataSource also handles local schemes such as file and content, and passes
        // http(s) URIs to the OkHttp source.
        val upstream = DefaultDataSource.Factory(context, OkHttpDataSource.Factory(WorkstationHttp.client { app.connection }))
        // FLAG_IGNORE_CACHE_ON_ERROR makes a failed cache read fall back to the network, so
        // playback does not stop.
        return CacheDataSource.Factory()
            .setCache(PlayerCache.get(context))
            .setUpstreamDataSourceFactory(upstream)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /** Answers that a retry can't fix (a wrong password, a missing file) fail at once. */
    fun loadErrorPolicy(): LoadErrorHandlingPolicy = object : DefaultLoadErrorHandlingPolicy() {
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            val code = (loadErrorInfo.exception as? HttpDataSource.InvalidResponseCodeException)?.responseCode
            // C.TIME_UNSET tells the player not to retry this load. Every other error, including
            // other HTTP codes, keeps the default back-off.
            return if (code == 401 || code == 403 || code == 404) C.TIME_UNSET else super.getRetryDelayMsFor(loadErrorInfo)
        }
    }

    fun errorMessage(error: PlaybackException): String {
        // The HTTP status is looked for only in the direct cause. An InvalidResponseCodeException
        // wrapped any deeper falls through to the error-code checks.
        val code = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode
        // Cases are tested in order: HTTP codes first, then network failures, then format
        // problems. A 500 reads as "HTTP 500" before the error code is ever looked at.
        return when {
            code == 401 || code == 403 -> "访问密码错误或已失效，请重新连接"
            code == 404 -> "服务器上找不到这首歌曲的音频"
            code != null -> "服务器无法提供音频（HTTP $code）"
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT -> "网络连接失败，请检查网络后重试"
            // The range runs from the first parsing code to the last decoding code listed, so it
            // covers both malformed containers and unsupported formats.
            error.errorCode in PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED..PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED -> "无法播放这首歌曲的音频格式"
            else -> "播放失败，请稍后重试"
        }
    }
}

/*
 * Network interceptor that checks each request against the connection supplier, reading it again
 * on every call; it rejects plain HTTP outside the allowed case and attaches basic auth only for
 * the current server.
 */
package com.belletia.sonora.data

import java.io.IOException
import okhttp3.Credentials
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Response

internal class WorkstationAuth(private val connection: () -> ServerConnection?) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val current = connection()
        val sameServer = current != null && sameOrigin(current.baseUrl, request.url)
        // Plain HTTP passes only when the URL matches the current server's origin and
        // ServerConnection.allowsLocalHttp accepts it; otherwise the request fails before it is
        // sent.
        if (!request.url.isHttps && (!sameServer || !ServerConnection.allowsLocalHttp(request.url)))
            throw IOException("HTTP 仅用于当前连接的局域网服务器，公网地址需要 HTTPS")
        // Any earlier Authorization header is stripped, so other origins get none.
        val builder = request.newBuilder().removeHeader("Authorization")
        if (sameServer) builder.header("Authorization", Credentials.basic("", current!!.password))
        return chain.proceed(builder.build())
    }

    companion object {
        /**
         * Origins match only when scheme, host and port all agree, so https on 443 and on 8443
         * differ.
         */
        fun sameOrigin(first: HttpUrl, second: HttpUrl): Boolean =
            first.scheme == second.scheme &&
                first.host == second.host &&
                first.port == second.port
    }
}

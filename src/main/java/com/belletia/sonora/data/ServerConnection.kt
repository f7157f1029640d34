package com.belletia.sonora.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** One workstation server: its base URL (always ending in `/`) and access password. */
data class ServerConnection(val baseUrl: HttpUrl, val password: String) {
    companion object {
        fun create(address: String, password: String): ServerConnection {
            val trimmed = address.trim()
            require(trimmed.isNotEmpty()) { "请输入服务器地址" }
            require(password.isNotEmpty()) { "请输入访问密码" }
            // An address typed without a scheme is taken as plain HTTP, the usual case on a LAN.
            val withScheme = if ("://" in trimmed) trimmed else "http://$trimmed"
            val parsed = withScheme.toHttpUrlOrNull() ?: throw IllegalArgumentException("服务器地址格式不正确")
            require(parsed.isHttps || allowsLocalHttp(parsed)) { "公网服务器需要使用 HTTPS 地址" }
            // Credentials, query and fragment are dropped, and the path gets its trailing slash so
            // Retrofit resolves api/... below it.
            val path = parsed.encodedPath.let { if (it.endsWith("/")) it else "$it/" }
            val base = parsed.newBuilder()
                .username("").password("").query(null).fragment(null)
                .encodedPath(path)
                .build()
            return ServerConnection(base, password)
        }

        /** True only for a LAN host: loopback, private IPv4, link-local or a `.local` name. */
        fun allowsLocalHttp(url: HttpUrl): Boolean {
            val host = url.host.lowercase()
            if (host == "localhost" || host.endsWith(".local") || host == "::1") return true
            if (host.startsWith("fe80:")) return true
            // Any non-numeric label rejects the host, so only dotted-decimal IPv4 reaches the
            // range checks. An IPv6 host other than ::1 or fe80: ends here.
            val parts = host.split(".").map { it.toIntOrNull() ?: return false }
            if (parts.size != 4 || parts.any { it !in 0..255 }) return false
            val (a, b) = parts
            return a == 127 || a == 10 || (a == 172 && b in 16..31) || (a == 192 && b == 168) || (a == 169 && b == 254)
        }
    }
}

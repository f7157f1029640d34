/*
 * Builds the OkHttp client and the Retrofit API for a server, with the auth interceptor, strict
 * redirect handling and timeouts.
 */
package com.belletia.sonora.data

import com.google.gson.Gson
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object WorkstationHttp {
    /**
     * Because it is a network interceptor, WorkstationAuth also sees each redirect hop, so a hop
     * to another origin loses the credential.
     */
    fun client(connection: () -> ServerConnection?): OkHttpClient =
        OkHttpClient.Builder()
            // 认证信息只发给当前连接的同源服务器。
            .addNetworkInterceptor(WorkstationAuth(connection))
            // 不跟随 HTTP 与 HTTPS 之间的跳转。
            .followSslRedirects(false)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .build()

    /**
     * The supplier always returns this connection, so credentials reach only its baseUrl origin.
     */
    fun api(connection: ServerConnection): WorkstationApi =
        Retrofit.Builder()
            .baseUrl(connection.baseUrl)
            .client(client { connection })
            .addConverterFactory(GsonConverterFactory.create(Gson()))
            .build()
            .create(WorkstationApi::class.java)
}

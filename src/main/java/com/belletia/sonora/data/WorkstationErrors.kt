/*
 * Turns any failure into a Chinese message for the user, checking the HTTP status codes first and
 * then the exception type.
 */
package com.belletia.sonora.data

import com.google.gson.JsonParseException
import retrofit2.HttpException
import java.io.IOException
import java.net.SocketTimeoutException
import javax.net.ssl.SSLException

object WorkstationErrors {
    /**
     * Branch order matters: SSLException and SocketTimeoutException extend IOException, so they
     * must precede the general IOException branch to get their own messages.
     */
    fun message(error: Throwable): String = when (error) {
        is HttpException -> when (error.code()) {
            401, 403 -> "访问密码错误或已失效，请重新连接"
            404 -> "未找到音乐接口，请检查服务器地址"
            502, 503, 504 -> "服务器暂时无法处理请求，请稍后重试"
            else -> "服务器请求失败（HTTP ${error.code()}）"
        }
        is SSLException -> "HTTPS 证书验证失败，请检查服务器地址和证书配置"
        is SocketTimeoutException -> "连接超时，请检查网络后重试"
        is IllegalArgumentException -> error.message ?: "服务器地址或密码无效"
        is JsonParseException -> "服务器返回的歌曲列表格式不正确"
        is IOException -> "无法连接服务器，请检查网络和地址"
        else -> "加载失败，请稍后重试"
    }
}

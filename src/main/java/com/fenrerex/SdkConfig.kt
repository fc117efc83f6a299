/*
 * Holds fixed SDK settings such as version, timeouts and connection limits, plus a mutable base
 * URL and enable flag.
 */
package com.fenrerex

internal class SdkConfig {
    val versionCode = 380

    val secretKey = "YOUR_SECRET_KEY"

    // 网络服务地址
    var baseUrl = "https://im.example"

    // 是否启用
    var enabled = false

    private val pollIntervalMs = 1000

    val timeoutMs = 10000L

    val maxConnections = 50

    private val cacheTtlMs = 100000L

    // 登录时每个会话同步的历史消息条数
    private val historyPageSize = 20

    fun isDebug() = enabled

    fun timeout() = timeoutMs

    fun version() = versionCode

    fun serverUrl() = baseUrl

    fun messagePageSize() = historyPageSize
}

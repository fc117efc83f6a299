/*
 * Sets up the YPushCore push library from a settings map and reports the device push tokens it
 * yields to the server. initPush stores the app key and builds one option per vendor found in the
 * settings. YPushCore then calls onToken, which uploads the tokens and acknowledges only after the
 * server confirms. reportTokens sends a report with null tokens on demand. Every report carries
 * the app key from the last initPush, and a failed report is retried every two seconds with no
 * retry limit until it succeeds.
 */
package com.fenrerex

import com.privibex.model._YIMSDK
import com.ypushcore.YPushCore
import com.ypushcore.model.YPushCoreOption
import com.ypushcore.model.YPushCoreOption_HONOR
import com.ypushcore.model.YPushCoreOption_HUAWEI
import com.ypushcore.model.YPushCoreOption_MEIZU
import com.ypushcore.model.YPushCoreOption_OPPO
import com.ypushcore.model.YPushCoreOption_VIVO
import com.ypushcore.model.YPushCoreOption_XIAOMI

internal class YPushTokenManager {
    /**
     * 推送的 AppKey, 随Token一起上报
     * */
    private var appKey: String? = null

    /**
     * 初始化推送
     */
    fun initPush(settings: Map<String, Any?>?) { // 初始化推送
        // A null map leaves appKey and the push library untouched.
        if (settings == null) {
            return
        }
        appKey = settings["yPushAppKey"]?.toString()
        // Each vendor block is optional: a missing key gives null and null is passed for that
        // vendor, while a value that is not a map throws on the cast.
        val xiaomiConfig = settings["xiaomi"] as Map<String, Any?>?
        val huaweiConfig = settings["huawei"] as Map<String, Any?>?
        val honorConfig = settings["honor"] as Map<String, Any?>?
        val oppoConfig = settings["oppo"] as Map<String, Any?>?
        val vivoConfig = settings["vivo"] as Map<String, Any?>?
        val meizuConfig = settings["meizu"] as Map<String, Any?>?

        YPushCore.init(
            _YIMSDK.context!!,
            YPushCoreOption(
                xiaomi = xiaomiConfig?.let {
                    // Key names are case-sensitive and spelled differently per vendor (APP_ID,
                    // app_id, AppId, appKey), so settings must match exactly the spelling read in
                    // each block.
                    YPushCoreOption_XIAOMI(
                        APP_ID = it["APP_ID"]?.toString(),
                        APP_KEY = it["APP_KEY"]?.toString()
                    )
                },
                huawei = huaweiConfig?.let {
                    YPushCoreOption_HUAWEI(
                        APP_ID = it["APP_ID"]?.toString()
                    )
                },
                honor = honorConfig?.let {
                    YPushCoreOption_HONOR(
                        app_id = it["app_id"]?.toString()
                    )
                },
                oppo = oppoConfig?.let {
                    YPushCoreOption_OPPO(
                        appKey = it["appKey"]?.toString(),
                        appSecret = it["appSecret"]?.toString()
                    )
                },
                vivo = vivoConfig?.let {
                    YPushCoreOption_VIVO(
                        app_id = it["app_id"]?.toString(),
                        api_key = it["api_key"]?.toString()
                    )
                },
                meizu = meizuConfig?.let {
                    YPushCoreOption_MEIZU(
                        AppId = it["AppId"]?.toString(),
                        AppKey = it["AppKey"]?.toString()
                    )
                },
                onToken = { tokens, onSuccess -> // Token回调
                    uploadTokens(tokens) { onSuccess() }
                }
            )
        )
    }

    // 退出登录时重置, 不再携带AppKey上报
    fun reset() {
        appKey = null
    }

    // 手动上报Token
    fun reportTokens() { // 上报设备tokens
        // Sends null tokens with only the stored app key, and passes no success callback.
        uploadTokens(null)
    }

    /**
     * 上传Token, 如果失败，则2秒后重试
     */
    fun uploadTokens(tokens: Map<String, Any?>?, onSuccess: (() -> Unit)? = null) { // 上传 Token
        // onSuccess is how YPushCore's onToken learns the upload was accepted; the retry loop
        // lives in sendTokenReport.
        sendTokenReport(tokens, onSuccess)
    }

    /*
    * 发送Token上报事件
    * */
    private fun sendTokenReport(tokens: Map<String, Any?>?, onSuccess: (() -> Unit)?) {
        // The same tokens and callback are reused on every retry, but appKey is read afresh each
        // time, so an initPush between attempts changes the key that is sent.
        _YIMSDK.server.emit("reportTokens", mapOf(
            "yPushAppKey" to appKey,
            "tokens" to tokens
        )) { success, data, code, msg -> // 回调 - Token上报
            if (!success) { // 上报失败
                // 上报失败，2秒后重试
                _YIMSDK.utils.runDelayed(2000L) {
                    // A server that keeps failing gets a new report every 2000 ms indefinitely,
                    // and onSuccess fires once, after the first success.
                    sendTokenReport(tokens, onSuccess)
                }
                return@emit
            }
            // For a manual report onSuccess is null, so nothing more happens.
            onSuccess?.invoke()
        }
    }
}

/*
 * Connects three vendor push SDKs with _YIMCore.pushManager for token registration. The register_
 * methods hand a caller's lambda to the core. xiaomi_onReceiveRegisterResult,
 * meizu_onRegisterStatus and huawei_onNewToken pass a vendor's result into the core, and which
 * result reaches which lambda is decided there. Nothing is kept in this class.
 */
package com.privibex

import android.content.Context
import android.os.Bundle
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.privibex.core._YIMCore

/**
 * push api
 */
class _YIMPushManager {
    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            _YIMPushManager()
        }
        fun sharedInstance() = instance
    }

    // <editor-fold defaultstate="collapsed" desc="RegisterTokenListener">

    /**
     * 小米register listener
     */
    @JvmOverloads
    fun register_xiaomi_onReceiveRegisterResult(callback: (context: Context, miPushCommandMessage: MiPushCommandMessage) -> Unit) {
        _YIMCore.pushManager.register_xiaomi_onReceiveRegisterResult(callback)
    }

    /**
     * 魅族register listener
     */
    @JvmOverloads
    fun register_meizu_onRegisterStatus(callback: (context: Context, registerStatus: RegisterStatus) -> Unit) {
        _YIMCore.pushManager.register_meizu_onRegisterStatus(callback)
    }

    /**
     * 华为register listener
     */
    @JvmOverloads
    fun register_huawei_onNewToken(callback: (token: String, bundle: Bundle) -> Unit) {
        _YIMCore.pushManager.register_huawei_onNewToken(callback)
    }

    /**
     * 小米register result
     */
    @JvmOverloads
    fun xiaomi_onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?) {
        // context and message are nullable here, as are token and bundle in huawei_onNewToken,
        // while the registered callbacks take non-null values; this class does no null handling,
        // so any handling between the two sides happens in _YIMCore.pushManager.
        _YIMCore.pushManager.xiaomi_onReceiveRegisterResult(context, message)
    }

    /**
     * 魅族register status
     */
    @JvmOverloads
    fun meizu_onRegisterStatus(context: Context, registerStatus: RegisterStatus) {
        _YIMCore.pushManager.meizu_onRegisterStatus(context, registerStatus)
    }

    /**
     * 华为new token
     */
    @JvmOverloads
    fun huawei_onNewToken(token: String?, bundle: Bundle?) {
        _YIMCore.pushManager.huawei_onNewToken(token, bundle)
    }
    // </editor-fold>
}

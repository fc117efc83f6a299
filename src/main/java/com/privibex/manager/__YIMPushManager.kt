/*
 * Links push registration events to the app and to YPushCore. The register_ methods store one app
 * callback per push provider in inherited fields, each call replacing the last. The three event
 * methods call the stored callback with non-null arguments and pass their raw arguments to
 * YPushCore. A lazily created shared instance is used, and its init only logs when the SDK has
 * not been initialised.
 */
package com.privibex.manager

import android.content.Context
import android.os.Bundle
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.privibex.core.___YIMPushManager
import com.privibex.model._YIMSDK
import com.ypushcore.YPushCore

internal class __YIMPushManager : ___YIMPushManager() {

    companion object {
        internal val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { __YIMPushManager() }
    }

    init {
        _YIMSDK.run {
            if (option == null || context == null) {
                utils.logDebug("${__YIMPushManager::class.java.simpleName}:Please init First!")
            }
        }
    }

    override fun register_xiaomi_onReceiveRegisterResult(callback: (context: Context, command: MiPushCommandMessage) -> Unit) {
        xiaomi_onReceiveRegisterResult = callback
    }

    override fun register_meizu_onRegisterStatus(callback: (context: Context, status: RegisterStatus) -> Unit) {
        meizu_onRegisterStatus = callback
    }

    override fun register_huawei_onNewToken(callback: (token: String, extras: Bundle) -> Unit) {
        huawei_onNewToken = callback
    }

    /**
     * Null context or command values go to YPushCore as they are; the listener is told only when
     * both are non-null.
     */
    override fun xiaomi_onReceiveRegisterResult(context: Context?, command: MiPushCommandMessage?) {
        if (context != null && command != null) xiaomi_onReceiveRegisterResult?.invoke(context, command)
        YPushCore.xiaomi_onReceiveRegisterResult(context, command)
    }

    /**
     * This entry takes non-null context and status, unlike the other two.
     */
    override fun meizu_onRegisterStatus(context: Context, registerStatus: RegisterStatus) {
        meizu_onRegisterStatus?.invoke(context, registerStatus)
        YPushCore.meizu_onRegisterStatus(context, registerStatus)
    }

    /**
     * The token and extras are forwarded unchanged, so a null token reaches YPushCore as null; the
     * listener is told only when both are non-null.
     */
    override fun huawei_onNewToken(token: String?, extras: Bundle?) {
        if (token != null && extras != null) huawei_onNewToken?.invoke(token, extras)
        YPushCore.huawei_onNewToken(token, extras)
    }

}

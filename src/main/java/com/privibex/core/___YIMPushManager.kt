/*
 * Stores one callback per vendor push registration event (Xiaomi, Meizu, Huawei), set through the
 * register_* methods, beside abstract entry points that a subclass implements to receive those
 * events.
 */
package com.privibex.core

import android.content.Context
import android.os.Bundle
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.xiaomi.mipush.sdk.MiPushCommandMessage

/**
 * IM推送管理
 *
 * 负责各厂商推送的注册回调<br/>
 */
abstract class ___YIMPushManager {

    internal var xiaomi_onReceiveRegisterResult: ((Context, MiPushCommandMessage) -> Unit)? = null
    internal var meizu_onRegisterStatus: ((Context, RegisterStatus) -> Unit)? = null
    internal var huawei_onNewToken: ((String, Bundle) -> Unit)? = null


    abstract fun register_xiaomi_onReceiveRegisterResult(callback: (Context, MiPushCommandMessage) -> Unit)

    abstract fun register_meizu_onRegisterStatus(callback: (Context, RegisterStatus) -> Unit)

    abstract fun register_huawei_onNewToken(callback: (String, Bundle) -> Unit)


    /**
     * These arguments may be null but the stored callback takes non-null ones, so an
     * implementation must handle null before forwarding; huawei_onNewToken has the same gap.
     */
    abstract fun xiaomi_onReceiveRegisterResult(context: Context?, message: MiPushCommandMessage?)

    abstract fun meizu_onRegisterStatus(context: Context, registerStatus: RegisterStatus);

    abstract fun huawei_onNewToken(token: String?, bundle: Bundle?)

}

/*
 * Stand-in for the YPushCore push library (not served by any registry). init keeps the option;
 * a vendor register result that carries a token is handed to the option's onToken as
 * {vendor: token}. Real vendor registration is the device's part and is not done here.
 */
package com.ypushcore

import android.content.Context
import android.os.Bundle
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.ypushcore.model.YPushCoreOption

object YPushCore {
    private var option: YPushCoreOption? = null

    fun init(context: Context, option: YPushCoreOption) {
        this.option = option
    }

    fun xiaomi_onReceiveRegisterResult(context: Context?, command: MiPushCommandMessage?) {
        if (command?.resultCode == 0L) onToken("xiaomi", command.commandArguments?.firstOrNull())
    }

    fun meizu_onRegisterStatus(context: Context, status: RegisterStatus) {
        onToken("meizu", status.pushId)
    }

    fun huawei_onNewToken(token: String?, extras: Bundle?) {
        onToken("huawei", token)
    }

    private fun onToken(vendor: String, token: String?) {
        if (token.isNullOrEmpty()) return
        option?.onToken?.invoke(mapOf(vendor to token)) {}
    }
}

/*
 * Stores the context and option in _YIMSDK, applies option overrides to its config, and then
 * starts YIMSingleService.
 */
package com.privibex.manager

import android.content.Context
import android.content.Intent
import com.privibex.core.___YIMSDKManager
import com.privibex.model._YIMSDK
import com.privibex.model.YIMOption
import com.privibex.utils.YIMSingleService

internal class __YIMSDKManager : ___YIMSDKManager() {

    companion object {
        internal val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { __YIMSDKManager() }
    }

    override fun init(context: Context, option: YIMOption) {
        _YIMSDK.run {
            this.context = context
            this.option = option
            // The option's server_im replaces config.baseUrl only when it is non-null and
            // non-empty, so an empty string keeps the current URL.
            option.server_im?.run {
                if (this.isNotEmpty()) {
                    config.baseUrl = this
                }
            }
            // The debugKey enables config only when it equals config.secretKey, and a null key
            // leaves enabled as it was.
            if (option.debugKey != null) {
                config.enabled = option.debugKey == config.secretKey
            }
        }
        // The service is started on every init call, after the fields above are set.
        context.startService(Intent(context, YIMSingleService::class.java))
    }

}

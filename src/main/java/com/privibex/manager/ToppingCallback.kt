/*
 * Turns a pin request's result into a Boolean callback run through _YIMSDK.utils.runDelayed,
 * passing only the success flag; data, code and msg are ignored, and a null callback does nothing.
 */
package com.privibex.manager

import com.privibex.model._YIMSDK

internal class ToppingCallback(
    private val callback: ((Boolean) -> Unit)?
) : (Boolean, Map<*, *>?, Int, String) -> Unit {
    override fun invoke(
        success: Boolean, data: Map<*, *>?, code: Int, msg: String
    ) {
        if (!success) {
            _YIMSDK.utils.runDelayed {
                callback?.invoke(false)
            }
            return
        } else {
            _YIMSDK.utils.runDelayed {
                callback?.invoke(true)
            }
        }
    }
}

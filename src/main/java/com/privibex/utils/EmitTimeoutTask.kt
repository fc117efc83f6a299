/*
 * Timer task that reports an emit as timed out, unless the shared finished flag was already set.
 */
package com.privibex.utils

import com.privibex.model._YIMSDK
import java.util.TimerTask
import kotlin.jvm.internal.Ref

class EmitTimeoutTask(
    private val finished: Ref.BooleanRef,
    private val event: String,
    private val ack: ((Boolean?, MutableMap<*, *>?, Int, String?) -> Unit)?
) : TimerTask() {
    override fun run() {
        if (finished.element) {
            return
        }
        // The flag is set before the ack runs, so every holder of this shared reference sees the
        // emit as settled.
        finished.element = true
        _YIMSDK.utils.logDebug("[emit_response_timeout]: \n\tevent: $event")
        try {
            ack?.invoke(false, null, 0, "[$event] time out")
        } catch (e: Exception) {
            // callback error
        }
    }
}

/*
 * Timer task that re-emits a stored event and payload through the server, passing the original ack
 * callback along.
 */
package com.privibex.utils

import java.util.TimerTask

class EmitRetryTask(
    private val server: _YIMServer,
    private val event: String,
    private val data: Map<String, Any?>,
    private val ack: ((Boolean?, Map<*, *>?, Int, String?) -> Unit)?
) : TimerTask() {
    override fun run() {
        server.emit(event, data, true, ack)
    }
}

/*
 * Wraps a payload map as a no-argument task. When run, it rebuilds the "message" entry as a
 * YIMNotificationMessage and passes it to the registered notification listener. Parsing is skipped
 * when no listener is set.
 */
package com.privibex.utils

import com.google.gson.Gson
import com.privibex.core._YIMCore
import com.privibex.model.YIMNotificationMessage
import com.privibex.model._YIMSDK

internal class NotificationCallback(private val data: Map<String, Any>) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_notification?.let { callback ->
            val message = Gson().fromJson(_YIMSDK.utils.toJsonWithoutTid(data["message"]!!), YIMNotificationMessage::class.java)
            callback.invoke(message)
        }
    }
}

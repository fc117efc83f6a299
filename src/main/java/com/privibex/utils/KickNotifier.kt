/*
 * Reports a Kick online state to the status listener, naming the map's "device" value in the
 * message.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMEnum_OnlineState
import com.privibex.model.YIMResult

/**
 * 踢人通知
 */
internal class KickNotifier(private val data: Map<String, Any?>) : () -> Unit {
    override fun invoke() {
        // A missing "device" key appears as null in the text.
        _YIMCore.listenerManager.callback_status_online?.invoke(YIMResult(YIMEnum_OnlineState.Kick, "Kicked by ${data["device"]} device"))
    }
}

/*
 * Tells the online-status listener, if registered, that a reconnect is under way, using the
 * Reconnecting state and message.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMEnum_OnlineState
import com.privibex.model.YIMResult

/**
 * 重连中通知
 */
internal object ReconnectingNotifier : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_status_online?.invoke(YIMResult(YIMEnum_OnlineState.Reconnecting, "Reconnecting"))
    }
}

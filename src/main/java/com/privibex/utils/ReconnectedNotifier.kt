/*
 * Tells the online-status listener, if registered, that the connection is back, using the
 * Reconnected state and message.
 */
package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMEnum_OnlineState
import com.privibex.model.YIMResult

/**
 * 重连成功通知
 */
internal object ReconnectedNotifier : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_status_online?.invoke(YIMResult(YIMEnum_OnlineState.Reconnected, "Reconnected"))
    }
}

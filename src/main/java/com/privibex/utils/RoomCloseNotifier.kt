/*
 * Passes the stored room ID to the room-close listener when run; no listener means no effect.
 */
package com.privibex.utils

import com.privibex.core._YIMCore

/**
 * 频道回调关闭通知
 * @param roomID 频道ID
 */
internal class RoomCloseNotifier(private val roomID: String) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_room_close?.invoke(roomID)
    }
}

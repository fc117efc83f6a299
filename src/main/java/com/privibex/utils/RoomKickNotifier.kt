/*
 * Passes the stored room ID to the room-kick listener when run; no listener means no effect.
 */
package com.privibex.utils

import com.privibex.core._YIMCore

/**
 * 频道回调驱逐通知
 * @param roomID 频道ID
 */
internal class RoomKickNotifier(private val roomID: String) : () -> Unit {
    override fun invoke() {
        _YIMCore.listenerManager.callback_room_kick?.invoke(roomID)
    }
}

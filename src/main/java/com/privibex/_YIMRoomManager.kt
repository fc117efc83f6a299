/*
 * Exposes joining, leaving and querying a chat room by ID, each forwarding roomID and the callback
 * unchanged to _YIMCore.roomManager, which decides when the callback runs.
 */
package com.privibex

import com.privibex.core._YIMCore
import com.privibex.model.YIMRoom

/**
 * room api
 */
class _YIMRoomManager {
    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            _YIMRoomManager()
        }
        fun sharedInstance() = instance
    }

    /**
     * 加入房间
     */
    @JvmOverloads
    fun join(roomID: String, callback: (Boolean) -> Unit) {
        _YIMCore.roomManager.join(roomID, callback)
    }

    /**
     * 离开房间
     */
    @JvmOverloads
    fun leave(roomID: String, callback: (Boolean) -> Unit) {
        _YIMCore.roomManager.leave(roomID, callback)
    }

    /**
     * 获取详细信息
     */
    @JvmOverloads
    fun queryInfo(roomID: String, callback: (Boolean, YIMRoom) -> Unit) {
        // The YIMRoom argument is non-null by type, so the callback always gets a YIMRoom object,
        // even alongside a false flag.
        _YIMCore.roomManager.queryInfo(roomID, callback)
    }
}

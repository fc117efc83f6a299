/*
 * Abstract room contract: join, leave and query by room ID, reporting results through callbacks.
 */
package com.privibex.core

import com.privibex.model.YIMRoom

abstract class ___YIMRoomManager {
    abstract fun join(roomID: String, callback: (Boolean) -> Unit)
    abstract fun leave(roomID: String, callback: (Boolean) -> Unit)
    abstract fun queryInfo(roomID: String, callback: (Boolean, YIMRoom) -> Unit)
}

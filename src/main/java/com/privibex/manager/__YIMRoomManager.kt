/*
 * Joins, leaves and queries chat rooms by emitting joinRoom, leaveRoom or queryRoomInfo with the
 * room ID to _YIMSDK.server. Each operation first checks _YIMCore.userManager.isLogin(). When no
 * user is logged in, it reports failure without sending anything. Every outcome, local or from the
 * server, is delivered through _YIMSDK.utils.runDelayed. The single instance is created lazily
 * under a lock.
 */
package com.privibex.manager

import com.google.gson.Gson
import com.privibex.core._YIMCore
import com.privibex.core.___YIMRoomManager
import com.privibex.model._YIMSDK
import com.privibex.model.YIMRoom

internal class __YIMRoomManager : ___YIMRoomManager() {

    companion object {
        internal val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { __YIMRoomManager() }
    }

    init {
        _YIMSDK.run {
            if (option == null || context == null) {
                utils.logDebug("${__YIMRoomManager::class.java.simpleName}:Please init First!")
            }
        }
    }

    override fun join(roomID: String, callback: (Boolean) -> Unit) {
        // When no user is logged in, the method returns before emitting, so the server never sees
        // the request.
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed {
                callback.invoke(false)
            }
            return
        }
        // Only the success flag matters here, and the reply's data and the other two values are
        // ignored.
        _YIMSDK.server.emit("joinRoom", mapOf("roomID" to roomID)) { success, _, _, _ ->
            if (!success) {
                _YIMSDK.utils.runDelayed {
                    callback.invoke(false)
                }
            } else {
                _YIMSDK.utils.runDelayed {
                    callback.invoke(true)
                }
            }
        }
    }

    override fun leave(roomID: String, callback: (Boolean) -> Unit) {
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed {
                callback.invoke(false)
            }
            return
        }
        _YIMSDK.server.emit("leaveRoom", mapOf("roomID" to roomID)) { success, _, _, _ ->
            if (!success) {
                _YIMSDK.utils.runDelayed {
                    callback.invoke(false)
                }
            } else {
                _YIMSDK.utils.runDelayed {
                    callback.invoke(true)
                }
            }
        }
    }

    override fun queryInfo(roomID: String, callback: (Boolean, YIMRoom) -> Unit) {
        // Every failure path yields false with an empty room.
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed {
                callback.invoke(false, YIMRoom())
            }
            return
        }
        _YIMSDK.server.emit("queryRoomInfo", mapOf("roomID" to roomID)) { success, data, _, _ ->
            if (!success) {
                _YIMSDK.utils.runDelayed {
                    callback.invoke(false, YIMRoom())
                }
            } else {
                _YIMSDK.utils.runDelayed {
                    // The room entry of the reply is turned back into JSON text with
                    // toJsonWithoutTid and then parsed by a new Gson instance into YIMRoom.
                    callback.invoke(true, Gson().fromJson(_YIMSDK.utils.toJsonWithoutTid(data!!["room"]!!), YIMRoom::class.java))
                }
            }
        }
    }

}

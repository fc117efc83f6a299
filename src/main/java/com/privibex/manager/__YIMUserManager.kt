/*
 * Manages the signed-in session and per-user requests through a single lazily created instance.
 * login is delegated to _YIMSDK.server.init. logout clears local state in order: push, event
 * listeners, database, socket and finally currentUser, which isLogin reads. queryInfo, disturb and
 * unDisturb send events through _YIMSDK.server.emit and return results through
 * _YIMSDK.utils.runDelayed. Disturb calls use the same event names as team conversations but tag
 * the conversation as P2P.
 */
package com.privibex.manager

import com.google.gson.Gson
import com.privibex.core._YIMCore
import com.privibex.core.___YIMUserManager
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_LoginResult
import com.privibex.model.YIMResult
import com.privibex.model.YIMUser
import com.privibex.model._YIMSDK

internal class __YIMUserManager : ___YIMUserManager() {
    companion object {
        internal val instance: __YIMUserManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { __YIMUserManager() }
    }

    init {
        if (_YIMSDK.option == null || _YIMSDK.context == null) _YIMSDK.utils.logDebug("${__YIMUserManager::class.java.simpleName}:Please init First!")
    }


    override fun login(user: String, token: String, function: ((YIMResult<YIMEnum_LoginResult>) -> Unit)?) {
        _YIMSDK.server.init(user, token, function)
    }

    override fun logout() {
        // Because currentUser is cleared last, isLogin keeps reporting a user until push, events,
        // database and socket have all been reset.
        _YIMSDK.run {
            push.reset()
            // Both registered user listeners and the online-status listener are dropped, so
            // nothing from the old session is reported after logout.
            _YIMCore.eventManager._event_users.clear()
            _YIMCore.eventManager._event_onlineStatus = null
            db.closeAll()
            server.closeSocket(false)
            currentUser = null
        }
    }

    override fun isLogin(checkConnect: Boolean): Boolean {
        if (checkConnect) {
            // logged in only while the socket is connected as well
            return _YIMSDK.currentUser != null && (_YIMSDK.server.socket?.connected() ?: false)
        }
        // Without checkConnect, a disconnected socket does not change the result, and only
        // currentUser decides it.
        return _YIMSDK.currentUser != null
    }

    override fun queryInfo(user: String, callback: (success: Boolean, user: YIMUser) -> Unit) {
        // isLogin is called here with no argument, so only its default connection check applies.
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed { callback(false, YIMUser()) }
            return
        }
        _YIMSDK.server.emit("queryUserInfo", mapOf(
                "accid" to user
        )) { success: Boolean, data: Map<String, Any?>?, code: Int, msg: String ->
            if (!success) {
                _YIMSDK.utils.runDelayed { callback(false, YIMUser()) }
                return@emit
            }
            // The "user" entry of the response is re-serialised without its tid field and then
            // parsed by Gson into YIMUser.
            _YIMSDK.utils.runDelayed { callback(true, Gson().fromJson(_YIMSDK.utils.toJsonWithoutTid(data!!["user"]!!), YIMUser::class.java)) }
        }
    }


    override fun getDisturbs(callback: (disturbs: List<String>) -> Unit) {
        // Answers from the cached disturbs_p2p list, with no request sent.
        _YIMSDK.utils.runDelayed { callback(_YIMSDK.disturbs_p2p.orEmpty()) }
    }

    override fun disturb(user: String, function: ((success: Boolean) -> Unit)?) {
        _YIMSDK.server.emit("disturb", mapOf(
                "conversationID" to user,
                "conversationType" to YIMEnum_ConversationType.P2P.rawValue
        )) { success: Boolean, data: Map<String, Any?>?, code: Int, msg: String ->
            if (!success) {
                _YIMSDK.utils.runDelayed { function?.invoke(false) }
                return@emit
            }
            _YIMSDK.utils.runDelayed { function?.invoke(true) }
        }
    }

    override fun unDisturb(user: String, function: ((success: Boolean) -> Unit)?) {
        // This mirrors disturb under the "unDisturb" event, and only the success flag is passed
        // on.
        _YIMSDK.server.emit("unDisturb",
                mapOf(
                        "conversationID" to user,
                        "conversationType" to YIMEnum_ConversationType.P2P.rawValue
                )) { success: Boolean, data: Map<String, Any?>?, code: Int, msg: String ->
            if (!success) {
                _YIMSDK.utils.runDelayed { function?.invoke(false) }
                return@emit
            }
            _YIMSDK.utils.runDelayed { function?.invoke(true) }
        }
    }
}

/*
 * Wraps team-level server requests behind a single lazily created instance: querying a team's
 * details and switching do-not-disturb on or off for a team conversation. Each request goes out
 * through _YIMSDK.server.emit as an event name plus a small map payload. Every outcome, success or
 * failure, reaches the caller through _YIMSDK.utils.runDelayed rather than being invoked inside
 * the emit callback. The disturb list is not fetched from the server but read from
 * _YIMSDK.disturbs_team. The init block only logs when option or context is missing and does not
 * stop construction.
 */
package com.privibex.manager

import com.google.gson.Gson
import com.privibex.core._YIMCore
import com.privibex.core.___YIMTeamManager
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMTeam
import com.privibex.model._YIMSDK

internal class __YIMTeamManager : ___YIMTeamManager() {
    companion object {
        /**
         * SYNCHRONIZED mode guards the first access with a lock, so threads that race on first use
         * still share one object.
         */
        internal val instance: __YIMTeamManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { __YIMTeamManager() }
    }

    init {
        if (_YIMSDK.option == null || _YIMSDK.context == null) _YIMSDK.utils.logDebug("${__YIMTeamManager::class.java.simpleName}:Please init First!")
    }

    override fun queryInfo(teamID: String, callback: (success: Boolean, team: YIMTeam) -> Unit) {
        // A caller who is not logged in still gets an answer, false and an empty team, without any request
        // being sent.
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed { callback(false, YIMTeam()) }
            return
        }
        _YIMSDK.server.emit("queryTeamInfo", mapOf(
                "teamID" to teamID
        )) { success: Boolean, data: Map<String, Any?>?, code: Int, msg: String ->
            if (!success) {
                _YIMSDK.utils.runDelayed { callback(false, YIMTeam()) }
                return@emit
            }
            // The "team" entry is turned back into JSON by toJsonWithoutTid and then parsed by
            // Gson into YIMTeam.
            _YIMSDK.utils.runDelayed { callback(true, Gson().fromJson(_YIMSDK.utils.toJsonWithoutTid(data!!["team"]!!), YIMTeam::class.java)) }
        }
    }


    override fun getDisturbs(callback: (disturbs: List<String>) -> Unit) {
        // This does no server round trip, so it reflects whatever list _YIMSDK currently holds.
        _YIMSDK.utils.runDelayed { callback(_YIMSDK.disturbs_team.orEmpty()) }
    }

    override fun disturb(teamID: String, function: ((success: Boolean) -> Unit)?) {
        // The Team rawValue tells the server which kind of conversation teamID names. The response
        // data, code and message are ignored, and only the success flag reaches function, which
        // may be null.
        _YIMSDK.server.emit("disturb", mapOf(
                "conversationID" to teamID,
                "conversationType" to YIMEnum_ConversationType.Team.rawValue
        )) { success: Boolean, data: Map<String, Any?>?, code: Int, msg: String ->
            if (!success) {
                _YIMSDK.utils.runDelayed { function?.invoke(false) }
                return@emit
            }
            _YIMSDK.utils.runDelayed { function?.invoke(true) }
        }
    }

    override fun unDisturb(teamID: String, function: ((success: Boolean) -> Unit)?) {
        // This mirrors disturb, with the same payload shape under the "unDisturb" event.
        _YIMSDK.server.emit("unDisturb",
                mapOf(
                        "conversationID" to teamID,
                        "conversationType" to YIMEnum_ConversationType.Team.rawValue
                )) { success: Boolean, data: Map<String, Any?>?, code: Int, msg: String ->
            if (!success) {
                _YIMSDK.utils.runDelayed { function?.invoke(false) }
                return@emit
            }
            _YIMSDK.utils.runDelayed { function?.invoke(true) }
        }
    }
}

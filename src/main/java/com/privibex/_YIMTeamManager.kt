/*
 * Queries a team's details and manages its do-not-disturb state, forwarding every call with its
 * arguments unchanged to _YIMCore.teamManager and keeping no state of its own.
 */
package com.privibex

import com.privibex.core._YIMCore
import com.privibex.model.YIMTeam

/**
 * team api
 */
class _YIMTeamManager {
    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            _YIMTeamManager()
        }
        fun sharedInstance() = instance
    }

    /**
     * 获取群聊详细信息
     */
    @JvmOverloads
    fun queryInfo(teamID: String, callback: (Boolean, YIMTeam) -> Unit) {
        _YIMCore.teamManager.queryInfo(teamID, callback)
    }

    // <editor-fold defaultstate="collapsed" desc="Disturb">
    /**
     * 勿扰群聊列表
     */
    @JvmOverloads
    fun getDisturbs(callback: (List<String>) -> Unit) {
        _YIMCore.teamManager.getDisturbs(callback)
    }

    /**
     * 设置群聊勿扰
     */
    @JvmOverloads
    fun disturb(teamID: String, callback: ((Boolean) -> Unit)?) {
        // callback is nullable for disturb and unDisturb, unlike queryInfo and getDisturbs, so a
        // caller may pass null when it needs no result; what the core does with a null callback is
        // not decided here.
        _YIMCore.teamManager.disturb(teamID, callback)
    }

    /**
     * 取消群聊勿扰
     */
    @JvmOverloads
    fun unDisturb(teamID: String, callback: ((Boolean) -> Unit)?) {
        _YIMCore.teamManager.unDisturb(teamID, callback)
    }
    // </editor-fold>
}

/*
 * Wraps login, logout, the login check, user details and per-user do-not-disturb, each forwarding
 * to _YIMCore.userManager with its arguments unchanged.
 */
package com.privibex

import com.privibex.core._YIMCore
import com.privibex.model.YIMEnum_LoginResult
import com.privibex.model.YIMResult
import com.privibex.model.YIMUser

/**
 * user api
 */
class _YIMUserManager {
    companion object {
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            _YIMUserManager()
        }
        fun sharedInstance() = instance
    }

    /**
     * 登录
     */
    @JvmOverloads
    fun login(user: String, token: String, callback: ((YIMResult<YIMEnum_LoginResult>) -> Unit)? = null) {
        // Because callback defaults to null, @JvmOverloads also gives Java callers a login(user,
        // token) overload, and a null callback is passed on to the core as is.
        _YIMCore.userManager.login(user, token, callback)
    }

    /**
     * 登出
     */
    @JvmOverloads
    fun logout() {
        _YIMCore.userManager.logout()
    }

    /**
     * 是否已登录
     */
    @JvmOverloads
    fun isLogin(needCheckConnect: Boolean = false): Boolean {
        // This is the only method here that returns a value directly. needCheckConnect defaults to
        // false, so Java also gets a no-argument isLogin() overload.
        return _YIMCore.userManager.isLogin(needCheckConnect)
    }

    /**
     * 获取用户详细信息
     */
    @JvmOverloads
    fun queryInfo(user: String, callback: (Boolean, YIMUser) -> Unit) {
        _YIMCore.userManager.queryInfo(user, callback)
    }


    // <editor-fold defaultstate="collapsed" desc="Disturb">
    /**
     * 勿扰用户列表
     */
    @JvmOverloads
    fun getDisturbs(callback: (List<String>) -> Unit) {
        _YIMCore.userManager.getDisturbs(callback)
    }

    /**
     * 设置用户勿扰
     */
    @JvmOverloads
    fun disturb(user: String, callback: ((Boolean) -> Unit)?) {
        _YIMCore.userManager.disturb(user, callback)
    }

    /**
     * 取消用户勿扰
     */
    @JvmOverloads
    fun unDisturb(user: String, callback: ((Boolean) -> Unit)?) {
        _YIMCore.userManager.unDisturb(user, callback)
    }
    // </editor-fold>
}

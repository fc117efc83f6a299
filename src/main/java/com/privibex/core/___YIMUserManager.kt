/*
 * Abstract user contract: token login, logout, login-state check, info query and per-user disturb
 * toggling, reported through callbacks except logout and isLogin.
 */
package com.privibex.core

import com.privibex.model.YIMEnum_LoginResult
import com.privibex.model.YIMResult
import com.privibex.model.YIMUser

abstract class ___YIMUserManager {
    /**
     * Because the callback defaults to null, callers can start login without receiving its result.
     */
    abstract fun login(user: String, token: String, callback: ((result: YIMResult<YIMEnum_LoginResult>) -> Unit)? = null)
    abstract fun logout()
    abstract fun isLogin(needCheckConnect: Boolean = false): Boolean
    abstract fun queryInfo(user: String, callback: (Boolean, YIMUser) -> Unit)
    abstract fun getDisturbs(callback: (List<String>) -> Unit)
    abstract fun disturb(user: String, callback: ((Boolean) -> Unit)?)
    abstract fun unDisturb(user: String, callback: ((Boolean) -> Unit)?)
}

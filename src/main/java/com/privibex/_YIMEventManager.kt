/*
 * Public facade forwarding online-status subscribe and unsubscribe calls to _YIMCore.eventManager
 * through one lazily created instance.
 */
package com.privibex

import com.privibex.core._YIMCore
import com.privibex.model.YIMEnum_EventOnline

class _YIMEventManager private constructor() {
    companion object {
        private val instance: _YIMEventManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { _YIMEventManager() }
        fun sharedInstance(): _YIMEventManager { // 获取单例 - 事件管理器
            return instance
        }
    }

    // 注册在线状态
    @JvmOverloads
    fun register_onlineStatus(users: List<String>, onRegister: ((Boolean) -> Unit)? = null, onEvent: (String, YIMEnum_EventOnline) -> Unit) {
        // onEvent is required and comes last, so Kotlin callers can pass it as a trailing lambda.
        // It receives a String and a YIMEnum_EventOnline value.
        _YIMCore.eventManager.register_onlineStatus(users = users, onRegister = onRegister, onEvent = onEvent)
    }

    // 取消注册在线状态
    @JvmOverloads
    fun unRegister_onlineStatus(users: List<String>, onUnRegister: ((Boolean) -> Unit)? = null) {
        _YIMCore.eventManager.unRegister_onlineStatus(users = users, onUnRegister = onUnRegister)
    }
}

/*
 * Declares online-status subscription for other users; implementations share the subscribed-user
 * set and the one status handler that the online and offline notifiers call with each user and
 * status.
 */
package com.privibex.core

import com.privibex.model.YIMEnum_EventOnline

/**
 * IM事件订阅
 *
 * 负责订阅其他用户的在线状态<br/>
 */
abstract class ___YIMEventManager {

    // 已订阅在线状态的用户
    internal val _event_users: MutableSet<String> = mutableSetOf()

    // 在线状态回调
    internal var _event_onlineStatus: ((String, YIMEnum_EventOnline) -> Unit)? = null

    abstract fun register_onlineStatus(users: List<String>, onRegister: ((Boolean) -> Unit)? = null, onEvent: (String, YIMEnum_EventOnline) -> Unit)
    abstract fun unRegister_onlineStatus(users: List<String>, onUnRegister: ((Boolean) -> Unit)? = null)
}

/*
 * Subscribes to and unsubscribes from online-status events for a list of users by emitting
 * requests through _YIMSDK.server. It keeps the inherited _event_users collection and the single
 * _event_onlineStatus handler in step with what the server acknowledged. One shared instance is
 * built lazily under a lock, and its init only logs when _YIMSDK lacks an option or context. Every
 * result reaches the caller through _YIMSDK.utils.runDelayed, whether the list was rejected
 * locally or the server answered.
 */
package com.privibex.manager

import com.privibex.core.___YIMEventManager
import com.privibex.model.YIMEnum_EventOnline
import com.privibex.model._YIMSDK

internal class __YIMEventManager : ___YIMEventManager() {

    companion object {
        internal val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { __YIMEventManager() }
    }

    init {
        _YIMSDK.run {
            if (option == null || context == null) {
                utils.logDebug("${__YIMEventManager::class.java.simpleName}:Please init First!")
            }
        }
    }

    override fun register_onlineStatus(users: List<String>, callback: ((Boolean) -> Unit)?, onEvent: (String, YIMEnum_EventOnline) -> Unit) {
        // An empty list or one with duplicate users is rejected
        if (users.isNotEmpty() && users.toSet().size == users.size) {
            // The users are sent as one JSON value made by toJsonWithoutTid, and only the success
            // flag of the reply is read.
            _YIMSDK.server.emit("register_online", mapOf("users" to _YIMSDK.utils.toJsonWithoutTid(users))) {
                    success, _, _, _ ->
                if (success) {
                    // Only one handler is kept, so a later successful registration replaces
                    // onEvent for every user already registered.
                    _event_users.addAll(users)
                    _event_onlineStatus = onEvent
                }
                // The callback runs on failure too, and in that case the stored users and handler
                // are left unchanged.
                _YIMSDK.utils.runDelayed {
                    callback?.invoke(success)
                }
            }
        } else {
            _YIMSDK.utils.runDelayed {
                callback?.invoke(false)
            }
        }
    }

    override fun unRegister_onlineStatus(users: List<String>, callback: ((Boolean) -> Unit)?) {
        // An empty list or one with duplicate users is rejected
        if (users.isNotEmpty() && users.toSet().size == users.size) {
            _YIMSDK.server.emit("register_offline", mapOf("users" to _YIMSDK.utils.toJsonWithoutTid(users))) {
                    success, _, _, _ ->
                if (success) {
                    users.forEach {
                        _event_users.remove(it)
                    }
                    // The handler is cleared only once no users remain: after registering a and b,
                    // unregistering a keeps it and unregistering b then drops it.
                    if (_event_users.isEmpty()) {
                        _event_onlineStatus = null
                    }
                }
                _YIMSDK.utils.runDelayed {
                    callback?.invoke(success)
                }
            }
        } else {
            // A rejected list reports false through runDelayed, the same path the server reply
            // uses.
            _YIMSDK.utils.runDelayed {
                callback?.invoke(false)
            }
        }
    }

}

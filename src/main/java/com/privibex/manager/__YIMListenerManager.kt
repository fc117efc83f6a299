/*
 * Keeps one app-supplied handler for each kind of incoming event in fields inherited from
 * ___YIMListenerManager. The kinds are online status, recent-conversation refresh, insert, delete
 * and update, messages, synced messages, broadcasts, notifications, pushes, revokes, message
 * receipts, and room kick and close. Each register call overwrites its field, so only the latest
 * handler for a kind is held. Each unRegister call sets that field to null. None of these methods
 * ever calls a handler. The shared instance is created lazily under a lock, and the init check
 * only logs, it does not block use before initialisation.
 */
package com.privibex.manager

import com.privibex.core.___YIMListenerManager
import com.privibex.model.YIMBroadcastMessage
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_OnlineState
import com.privibex.model.YIMMessage
import com.privibex.model.YIMNotificationMessage
import com.privibex.model.YIMPushMessage
import com.privibex.model.YIMResult
import com.privibex.model.YIMRevokeMessage
import com.privibex.model._YIMSDK

internal class __YIMListenerManager : ___YIMListenerManager() {

    companion object {
        internal val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { __YIMListenerManager() }
    }

    init {
        _YIMSDK.run {
            if (option == null || context == null) {
                utils.logDebug("${__YIMListenerManager::class.java.simpleName}:Please init First!")
            }
        }
    }

    /**
     * Registering again replaces the previous status handler and does not add a second one.
     */
    override fun register_status_online(callback: (status: YIMResult<YIMEnum_OnlineState>) -> Unit) {
        callback_status_online = callback
    }

    override fun unRegister_status_online() {
        callback_status_online = null
    }

    /**
     * Unlike the other handlers, this one takes no argument, so it signals only that the recent
     * conversations changed, not which entry.
     */
    override fun register_recentConversation(callback: () -> Unit) {
        callback_recentConversation = callback
    }

    override fun unRegister_recentConversation() {
        callback_recentConversation = null
    }

    /**
     * Insert, delete and update each have their own field, so clearing one leaves the other two in
     * place.
     */
    override fun register_recentConversation_insert(callback: (message: List<YIMConversation>) -> Unit) {
        callback_recentConversation_insert = callback
    }

    override fun unRegister_recentConversation_insert() {
        callback_recentConversation_insert = null
    }

    override fun register_recentConversation_delete(callback: (message: List<YIMConversation>) -> Unit) {
        callback_recentConversation_delete = callback
    }

    override fun unRegister_recentConversation_delete() {
        callback_recentConversation_delete = null
    }

    override fun register_recentConversation_update(callback: (message: List<YIMConversation>) -> Unit) {
        callback_recentConversation_update = callback
    }

    override fun unRegister_recentConversation_update() {
        callback_recentConversation_update = null
    }

    override fun register_message(callback: (message: List<YIMMessage>) -> Unit) {
        callback_message = callback
    }

    override fun unRegister_message() {
        callback_message = null
    }

    /**
     * Synced messages go to a separate field from callback_message, so an app that sets only
     * register_message gets no synced ones through that handler.
     */
    override fun register_message_sync(callback: (message: List<YIMMessage>) -> Unit) {
        callback_message_sync = callback
    }

    override fun unRegister_message_sync() {
        callback_message_sync = null
    }

    override fun register_broadcast(callback: (message: YIMBroadcastMessage) -> Unit) {
        callback_broadcast = callback
    }

    override fun unRegister_broadcast() {
        callback_broadcast = null
    }

    override fun register_notification(callback: (message: YIMNotificationMessage) -> Unit) {
        callback_notification = callback
    }

    override fun unRegister_notification() {
        callback_notification = null
    }

    override fun register_push(callback: (message: YIMPushMessage) -> Unit) {
        callback_push = callback
    }

    override fun unRegister_push() {
        callback_push = null
    }

    override fun register_revoke(callback: (message: YIMRevokeMessage) -> Unit) {
        callback_revoke = callback
    }

    override fun unRegister_revoke() {
        callback_revoke = null
    }

    /**
     * The receipt arrives untyped as Any?, and the handler must cast it.
     */
    override fun register_status_msg_receipt(callback: (receipt: String) -> Unit) {
        callback_status_msg_receipt = callback
    }

    override fun unRegister_status_msg_receipt() {
        callback_status_msg_receipt = null
    }

    /**
     * The room ID is passed as Any? rather than String, so the handler casts it the same way.
     */
    override fun register_room_kick(callback: (roomID: String) -> Unit) {
        callback_room_kick = callback
    }

    override fun unRegister_room_kick() {
        callback_room_kick = null
    }

    override fun register_room_close(callback: (roomID: String) -> Unit) {
        callback_room_close = callback
    }

    override fun unRegister_room_close() {
        callback_room_close = null
    }

}

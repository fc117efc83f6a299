/*
 * Gathers every event subscription the module offers into one place: online state, the
 * recent-conversation list and its inserts, deletes and updates, incoming and synced messages,
 * broadcasts, notifications, pushes, revokes, message receipt status, and chat room kick and
 * close. Each register_ method hands the caller's lambda straight to the method of the same name
 * on _YIMCore.listenerManager, and each unRegister_ method calls its twin there. The class has no
 * fields. When a callback fires, on which thread, and whether a second registration replaces or
 * adds to the first are all decided inside _YIMCore.listenerManager.
 */
package com.privibex

import com.privibex.core._YIMCore
import com.privibex.model.YIMBroadcastMessage
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_OnlineState
import com.privibex.model.YIMMessage
import com.privibex.model.YIMNotificationMessage
import com.privibex.model.YIMPushMessage
import com.privibex.model.YIMResult
import com.privibex.model.YIMRevokeMessage

/**
 * Listener api
 */
class _YIMListenerManager {
    companion object {
        /**
         * The lazy block runs at most once, under a lock, on the first read of instance, and every
         * later read returns that same object. The constructor can still be called within the
         * module, but since the class holds no state, any extra instance forwards to the same
         * _YIMCore.listenerManager.
         */
        val instance by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            _YIMListenerManager()
        }
        fun sharedInstance() = instance
    }

    // <editor-fold defaultstate="collapsed" desc="Status">

    /**
     * Registers for the current user's online status.
     */
    @JvmOverloads
    fun register_status_online(callback: (YIMResult<YIMEnum_OnlineState>) -> Unit) {
        // The callback is passed on as is, with no wrapping, and later receives a YIMResult that
        // carries a YIMEnum_OnlineState value.
        _YIMCore.listenerManager.register_status_online(callback)
    }

    /**
     * Unregisters for current user's online status.
     */
    @JvmOverloads
    fun unRegister_status_online() {
        // It takes no callback, so it cannot single out one registration; what gets removed is
        // decided by _YIMCore.listenerManager, and the same holds for every unRegister_ method
        // below.
        _YIMCore.listenerManager.unRegister_status_online()
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Conversation">

    /**
     * Registers for the conversation list.
     */
    @JvmOverloads
    fun register_recentConversation(callback: () -> Unit) {
        // Unlike the insert, delete and update hooks, this callback takes no arguments, so it
        // carries nothing about which conversations changed.
        _YIMCore.listenerManager.register_recentConversation(callback)
    }

    /**
     * Unregisters for conversation list
     */
    @JvmOverloads
    fun unRegister_recentConversation() {
        _YIMCore.listenerManager.unRegister_recentConversation()
    }

    /**
     * Registers for new conversation
     */
    @JvmOverloads
    fun register_recentConversation_insert(callback: (List<YIMConversation>) -> Unit) {
        // The insert, delete and update hooks each receive a List of YIMConversation rather than
        // one item, so a listener should cope with a list of any length, including zero.
        _YIMCore.listenerManager.register_recentConversation_insert(callback)
    }

    /**
     * Unregisters for new conversation
     */
    @JvmOverloads
    fun unRegister_recentConversation_insert() {
        _YIMCore.listenerManager.unRegister_recentConversation_insert()
    }

    /**
     * Registers for a deleted conversation
     */
    @JvmOverloads
    fun register_recentConversation_delete(callback: (List<YIMConversation>) -> Unit) {
        _YIMCore.listenerManager.register_recentConversation_delete(callback)
    }

    /**
     * Unregisters for a deleted conversation
     */
    @JvmOverloads
    fun unRegister_recentConversation_delete() {
        _YIMCore.listenerManager.unRegister_recentConversation_delete()
    }

    /**
     * Registers for a updated conversation
     */
    @JvmOverloads
    fun register_recentConversation_update(callback: (List<YIMConversation>) -> Unit) {
        _YIMCore.listenerManager.register_recentConversation_update(callback)
    }

    /**
     * Unregisters for a updated conversation
     */
    @JvmOverloads
    fun unRegister_recentConversation_update() {
        _YIMCore.listenerManager.unRegister_recentConversation_update()
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Message">
    /**
     * Registers for a message.
     */
    @JvmOverloads
    fun register_message(callback: (List<YIMMessage>) -> Unit) {
        // register_message and register_message_sync take the same callback type but are separate
        // registrations, so a listener that wants both kinds must register with each.
        _YIMCore.listenerManager.register_message(callback)
    }

    /**
     * Unregisters for a message.
     */
    @JvmOverloads
    fun unRegister_message() {
        _YIMCore.listenerManager.unRegister_message()
    }

    /**
     * Registers for a message sync.
     */
    @JvmOverloads
    fun register_message_sync(callback: (List<YIMMessage>) -> Unit) {
        _YIMCore.listenerManager.register_message_sync(callback)
    }

    /**
     * Unregisters for a message sync.
     */
    @JvmOverloads
    fun unRegister_message_sync() {
        _YIMCore.listenerManager.unRegister_message_sync()
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Broadcast">

    /**
     * Registers for a broadcast message.
     */
    @JvmOverloads
    fun register_broadcast(callback: (YIMBroadcastMessage) -> Unit) {
        // Broadcast, notification, push and revoke callbacks each receive a single message object,
        // not a list.
        _YIMCore.listenerManager.register_broadcast(callback)
    }

    /**
     * Unregisters for a a broadcast message.
     */
    @JvmOverloads
    fun unRegister_broadcast() {
        _YIMCore.listenerManager.unRegister_broadcast()
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Notification">

    /**
     * Registers for a notification message.
     */
    @JvmOverloads
    fun register_notification(callback: (YIMNotificationMessage) -> Unit) {
        _YIMCore.listenerManager.register_notification(callback)
    }

    /**
     * Unregisters for a a notification message.
     */
    @JvmOverloads
    fun unRegister_notification() {
        _YIMCore.listenerManager.unRegister_notification()
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Push">

    /**
     * Registers for a push message.
     */
    @JvmOverloads
    fun register_push(callback: (YIMPushMessage) -> Unit) {
        _YIMCore.listenerManager.register_push(callback)
    }

    /**
     * Unregisters for a a push message.
     */
    @JvmOverloads
    fun unRegister_push() {
        _YIMCore.listenerManager.unRegister_push()
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Revoke">

    /**
     * Registers for a revoke message.
     */
    @JvmOverloads
    fun register_revoke(callback: (YIMRevokeMessage) -> Unit) {
        _YIMCore.listenerManager.register_revoke(callback)
    }

    /**
     * Unregisters for a revoke message.
     */
    @JvmOverloads
    fun unRegister_revoke() {
        _YIMCore.listenerManager.unRegister_revoke()
    }
    // </editor-fold>


    // <editor-fold defaultstate="collapsed" desc="Status">

    /**
     * Registers for message receipt status.
     */
    @JvmOverloads
    fun register_status_msg_receipt(callback: (String) -> Unit) {
        // The receipt, room kick and room close callbacks receive only a String; what that String
        // identifies is set by _YIMCore.listenerManager.
        _YIMCore.listenerManager.register_status_msg_receipt(callback)
    }

    /**
     * Unregisters for message receipt status.
     */
    @JvmOverloads
    fun unRegister_status_msg_receipt() {
        _YIMCore.listenerManager.unRegister_status_msg_receipt()
    }

    /**
     * Registers for chat room kick.
     */
    @JvmOverloads
    fun register_room_kick(callback: (String) -> Unit) {
        // Kick and close share the same String callback type, so a lambda passed to both cannot
        // tell which event fired unless the caller wraps it separately for each.
        _YIMCore.listenerManager.register_room_kick(callback)
    }

    /**
     * Unregisters for chat room kick.
     */
    @JvmOverloads
    fun unRegister_room_kick() {
        _YIMCore.listenerManager.unRegister_room_kick()
    }

    /**
     * Registers for chat room close.
     */
    @JvmOverloads
    fun register_room_close(callback: (String) -> Unit) {
        _YIMCore.listenerManager.register_room_close(callback)
    }

    /**
     * Unregisters for chat room close.
     */
    @JvmOverloads
    fun unRegister_room_close() {
        _YIMCore.listenerManager.unRegister_room_close()
    }
    // </editor-fold>

}

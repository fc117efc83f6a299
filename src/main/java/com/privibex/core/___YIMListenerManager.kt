/*
 * Declares the listener side of the IM layer: for each event kind there is an internal nullable
 * callback field and an abstract register/unRegister pair that a subclass implements. The fields
 * are internal, so code elsewhere in the module can read and invoke them when an event arrives,
 * and a null field means no listener is set. Each field holds a single function rather than a
 * list, so at most one listener per event can be kept at a time.
 */
package com.privibex.core

import com.privibex.model.YIMBroadcastMessage
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_OnlineState
import com.privibex.model.YIMMessage
import com.privibex.model.YIMNotificationMessage
import com.privibex.model.YIMPushMessage
import com.privibex.model.YIMResult
import com.privibex.model.YIMRevokeMessage

/**
 * IM监听者
 *
 * 负责监听各种回调事件<br/>
 */
abstract class ___YIMListenerManager {

    /**
     * The online state arrives wrapped in YIMResult, so the listener gets it through that wrapper
     * rather than as a bare enum value.
     */
    internal var callback_status_online: ((YIMResult<YIMEnum_OnlineState>) -> Unit)? = null
    /**
     * Takes no arguments, so a listener learns only that conversations changed and must fetch the
     * data itself.
     */
    internal var callback_recentConversation: (() -> Unit)? = null
    /**
     * The insert, delete and update callbacks each receive the affected conversations as a mutable
     * list.
     */
    internal var callback_recentConversation_insert: ((List<YIMConversation>) -> Unit)? = null
    internal var callback_recentConversation_delete: ((List<YIMConversation>) -> Unit)? = null
    internal var callback_recentConversation_update: ((List<YIMConversation>) -> Unit)? = null
    /**
     * Kept in a separate field from callback_message_sync, so the two can hold different
     * listeners.
     */
    internal var callback_message: ((List<YIMMessage>) -> Unit)? = null
    internal var callback_message_sync: ((List<YIMMessage>) -> Unit)? = null
    internal var callback_broadcast: ((YIMBroadcastMessage) -> Unit)? = null
    internal var callback_notification: ((YIMNotificationMessage) -> Unit)? = null
    internal var callback_push: ((YIMPushMessage) -> Unit)? = null// 移动推送
    internal var callback_revoke: ((YIMRevokeMessage) -> Unit)? = null// 消息撤回
    /**
     * The receipt, kick and close callbacks receive a single String and nothing else.
     */
    internal var callback_status_msg_receipt: ((String) -> Unit)? = null
    internal var callback_room_kick: ((String) -> Unit)? = null
    internal var callback_room_close: ((String) -> Unit)? = null


    /**
     * 监听用户在线状态
     */
    abstract fun register_status_online(callback: (YIMResult<YIMEnum_OnlineState>) -> Unit)

    abstract fun unRegister_status_online()


    /**
     * 注册监听·更新会话数据
     */
    abstract fun register_recentConversation(callback: () -> Unit)

    abstract fun unRegister_recentConversation()

    abstract fun register_recentConversation_insert(callback: (List<YIMConversation>) -> Unit)

    abstract fun unRegister_recentConversation_insert()

    abstract fun register_recentConversation_delete(callback: (List<YIMConversation>) -> Unit)

    abstract fun unRegister_recentConversation_delete()

    abstract fun register_recentConversation_update(callback: (List<YIMConversation>) -> Unit)

    abstract fun unRegister_recentConversation_update()


    /**
     * 注册监听·更新会话消息
     */
    abstract fun register_message(callback: (List<YIMMessage>) -> Unit)

    abstract fun unRegister_message()

    abstract fun register_message_sync(callback: (List<YIMMessage>) -> Unit)

    abstract fun unRegister_message_sync()

    /**
     * 注册监听·接收广播消息
     */
    abstract fun register_broadcast(callback: (YIMBroadcastMessage) -> Unit)

    abstract fun unRegister_broadcast()


    /**
     * 注册监听·接收系统通知消息
     */
    abstract fun register_notification(callback: (YIMNotificationMessage) -> Unit)

    abstract fun unRegister_notification()


    /**
     * 注册监听·接收移动推送消息
     */
    abstract fun register_push(callback: (YIMPushMessage) -> Unit)

    abstract fun unRegister_push()


    /**
     * 监听消息撤回
     */
    abstract fun register_revoke(callback: (YIMRevokeMessage) -> Unit)

    abstract fun unRegister_revoke()


    /**
     * 监听消息回执
     */
    abstract fun register_status_msg_receipt(callback: (String) -> Unit)

    abstract fun unRegister_status_msg_receipt()

    /**
     * 被踢出房间
     */
    abstract fun register_room_kick(callback: (String) -> Unit)

    abstract fun unRegister_room_kick()

    /**
     * 房间被关闭
     */
    abstract fun register_room_close(callback: (String) -> Unit)

    abstract fun unRegister_room_close()
}

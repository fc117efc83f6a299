/*
 * Defines the app-facing message model, filled field by field from a stored _YIMTable_Message row
 * or set directly. Derived properties compare the sender with the current SDK user to decide who
 * the other party is. They then give one conversation key and its info object per message,
 * whatever the direction.
 */
package com.privibex.model

import com.privibex.utils._YIMTable_Message

class YIMMessage {

    //消息ID
    var id: String = ""

    // 消息内容，仅文本消息
    var content: String? = null

    // 发送方
    var from: String = ""

    // 发送方信息
    var fromInfo: YIMInfo? = null

    // 接收方
    var to: String = ""

    // 接收方信息
    var toInfo: YIMInfo? = null

    // 会话类型
    var conversationType: YIMEnum_ConversationType = YIMEnum_ConversationType.UnKnown

    // 消息类型
    var messageType: YIMEnum_MessageType = YIMEnum_MessageType.UnKnown

    // 消息状态
    var messageState: YIMEnum_MessageState = YIMEnum_MessageState.UnKnown

    // 消息的服务器时间，或者消息的查询排序时间，单位毫秒
    var time: Long = 0

    // 消息的本地扩展字段
    var localExt: Map<String, Any>? = null

    // 消息是否已撤回
    var isRevoke: Boolean = false

    // 附件对象
    var attachment: YIMAttachment? = null

    constructor()

    /**
     * Assigns every field from the row; a field added to either class has to be added here too, or
     * it silently keeps its default.
     */
    constructor(message: _YIMTable_Message) : this() {
        this.id = message.id
        this.content = message.content
        this.from = message.from
        this.fromInfo = message.fromInfo
        this.to = message.to
        this.toInfo = message.toInfo
        this.conversationType = message.conversationType
        this.messageType = message.messageType
        this.messageState = message.messageState
        this.time = message.time
        this.localExt = message.localExt
        this.isRevoke = message.isRevoke
        this.attachment = message.attachment
    }

    //是否为自己发送
    @get:JvmName("getIsMine")
    val isMine: Boolean
        get() {
            // The property is a getter, so it follows later changes to from or to
            // _YIMSDK.currentUser; the JvmName makes Java callers see getIsMine.
            return from == _YIMSDK.currentUser
        }

    // 将消息归类到会话
    val conversationID: String
        get() {
            // For P2P the key is the other party. With current user "a", a message from "a" to "b"
            // and one from "b" to "a" both give "b", so both directions share one conversation.
            // Team and ChatRoom messages use the target id in to. An UnKnown type gives "".
            when (conversationType) {
                YIMEnum_ConversationType.P2P -> {
                    return if (isMine) to else from
                }
                YIMEnum_ConversationType.Team -> {
                    return to
                }
                YIMEnum_ConversationType.ChatRoom -> {
                    return to
                }
                else -> {
                    return ""
                }
            }
        }

    // 会话对象信息
    val conversationInfo: YIMInfo?
        get() {
            // Follows the same branches as conversationID, so the info returned always belongs to
            // the party whose id that property gives.
            when (conversationType) {
                YIMEnum_ConversationType.P2P -> {
                    return if (isMine) toInfo else fromInfo
                }
                YIMEnum_ConversationType.Team -> {
                    return toInfo
                }
                YIMEnum_ConversationType.ChatRoom -> {
                    return toInfo
                }
                else -> {
                    return null
                }
            }
        }
}

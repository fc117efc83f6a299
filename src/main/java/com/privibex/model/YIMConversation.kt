package com.privibex.model

import com.privibex.utils._YIMTable_Conversation

/**
 * A recent conversation, built from its stored row.
 */
class YIMConversation(table: _YIMTable_Conversation) {

    // 最后一条消息
    var lastMessage: YIMMessage = YIMMessage(table.lastMessage)

    // 未读数
    var unRead: Int = table.unRead

    // 是否置顶
    var isTop: Boolean = table.isTop

    // 是否免打扰
    var isDisturb: Boolean = table.isDisturb

    // 会话ID
    val conversationID: String
        get() = lastMessage.conversationID

    // 最后一条消息是否为自己发送
    val isMine: Boolean
        get() = lastMessage.isMine
}

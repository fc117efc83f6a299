package com.privibex.utils

import com.privibex.core._YIMCore
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model._YIMSDK

/**
 * Mutates conversationsServer in place: conversations already returned are removed, and server
 * history is fetched for the rest.
 */
internal class ServerConversationsCallback(
    private val conversationsServer: MutableList<MutableMap<String, Any>>,
    private val server: _YIMServer,
) : (List<YIMConversation>?) -> Unit {
    override fun invoke(conversations: List<YIMConversation>?) {
        conversations?.forEach {
            when (it.lastMessage.conversationType) {
                YIMEnum_ConversationType.P2P -> {
                    // The P2P peer is whichever side is not the current user.
                    val conversationID = when (it.lastMessage.from) {
                        _YIMSDK.currentUser -> it.lastMessage.to
                        else -> it.lastMessage.from
                    }
                    // Walking backwards keeps removeAt from shifting unvisited indices, and all
                    // duplicates are removed.
                    for (index in conversationsServer.size - 1 downTo 0) {
                        if (conversationsServer[index]["conversationID"] == conversationID) {
                            conversationsServer.removeAt(index)
                        }
                    }
                }

                YIMEnum_ConversationType.Team -> {
                    // A team conversation is keyed by the message's to field.
                    val conversationID = it.lastMessage.to
                    for (index in conversationsServer.size - 1 downTo 0) {
                        if (conversationsServer[index]["conversationID"] == conversationID) {
                            conversationsServer.removeAt(index)
                        }
                    }
                }

                else -> {}
            }
        }

        // Issues one history query per remaining conversation; first throws on an unknown type.
        conversationsServer.forEach { conversation ->
            _YIMCore.messageManager.queryServerMessages(
                conversationType = YIMEnum_ConversationType.values()
                    .first { it.rawValue == conversation["conversationType"].toString() },
                where = conversation["conversationID"].toString(),
                count = _YIMSDK.config.map2ServerHistoryMessageCount(),
                completion = ServerMessagesCallback(
                    conversation = conversation,
                    server = server
                )
            )
        }
    }
}

package com.privibex.utils

import com.privibex.model.YIMMessage

/**
 * Completion for one server history query; the map is passed on to every per-message save.
 */
internal class ServerMessagesCallback(
    private val conversation: Map<String, Any>,
    private val server: _YIMServer,
) : (Boolean, List<YIMMessage>?) -> Unit {
    override fun invoke(success: Boolean, messageList: List<YIMMessage>?) {
        if (!success) {
            return
        }
        // Success is assumed to carry a list; a null list throws here.
        val messages = messageList!!
        // Indices follow the reversed order, so the save for the server's first message sees the
        // last index.
        messages.reversed().forEachIndexed { index, yimMessage ->
            server.handleMessage(
                message = yimMessage,
                push = false,
                completion = ConversationSaveCallback(
                    conversation = conversation,
                    i = index,
                    messages = messages
                )
            )
        }
    }
}

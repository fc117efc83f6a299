/*
 * Handles the result of a conversation-list lookup for a pending send. It holds every argument of
 * that send. When the list arrives it picks one peer-info value and passes everything to the
 * static __YIMMessageManager.sendMessage. The peer info comes from the last message of the
 * matching conversation, as either toInfo or fromInfo, chosen by the conversation type and isMine.
 * All other arguments go through unchanged.
 */
package com.privibex.manager

import com.privibex.model.YIMAttachment
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_MessageType
import com.privibex.model.YIMMessage
import com.privibex.model.YIMPushOption

/**
 * Takes the conversation list and forwards the send to __YIMMessageManager.sendMessage, passing peer info
 * taken from the matching conversation's last message.
 */
internal class SendMessageConversationCallback(
    private val conversationID: String,
    private val conversationType: YIMEnum_ConversationType,
    private val messageType: YIMEnum_MessageType,
    private val content: String,
    private val attachment: YIMAttachment?,
    private val manager: __YIMMessageManager,
    private val onlyInsert: Boolean,
    private val callbackStart: ((YIMMessage) -> Unit)?,
    private val callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?,
    private val push: YIMPushOption?,
    private val callbackUpload: ((YIMMessage, Long, Long) -> Unit)?
) : (List<YIMConversation>?) -> Unit {

    /**
     * A null list takes the same path as a list with no match, because the safe call gives null.
     */
    override fun invoke(it: List<YIMConversation>?) {
        // Only the first conversation whose ID equals conversationID is used. Later entries with
        // the same ID are ignored.
        val conversation = it?.firstOrNull { conversation -> conversation.conversationID == conversationID }
        if (conversation != null) {
            // For P2P the peer is the receiver when the last message is ours, otherwise the sender
            if (conversation.lastMessage.conversationType == YIMEnum_ConversationType.P2P) {
                // isMine is read from the conversation, not from lastMessage. The P2P test above
                // uses the type stored on the last message, not the conversationType field. The
                // conversationType field is the value that gets forwarded.
                if (conversation.isMine) {
                    // Arguments go in constructor order, with the chosen peer info added last. The
                    // other two branches use the same order.
                    __YIMMessageManager.sendMessage(
                        conversationType,
                        messageType,
                        content,
                        attachment,
                        conversationID,
                        manager,
                        onlyInsert,
                        callbackStart,
                        callbackFinish,
                        push,
                        callbackUpload,
                        conversation.lastMessage.toInfo
                    )
                } else {
                    __YIMMessageManager.sendMessage(
                        conversationType,
                        messageType,
                        content,
                        attachment,
                        conversationID,
                        manager,
                        onlyInsert,
                        callbackStart,
                        callbackFinish,
                        push,
                        callbackUpload,
                        conversation.lastMessage.fromInfo
                    )
                }
            } else {
                // Any conversation type other than P2P passes toInfo, whatever isMine is.
                __YIMMessageManager.sendMessage(
                    conversationType,
                    messageType,
                    content,
                    attachment,
                    conversationID,
                    manager,
                    onlyInsert,
                    callbackStart,
                    callbackFinish,
                    push,
                    callbackUpload,
                    conversation.lastMessage.toInfo
                )
            }
        } else {
            // With no matching conversation the send still goes out, with null peer info. Every
            // path calls sendMessage exactly once.
            __YIMMessageManager.sendMessage(
                conversationType,
                messageType,
                content,
                attachment,
                conversationID,
                manager,
                onlyInsert,
                callbackStart,
                callbackFinish,
                push,
                callbackUpload,
                null
            )
        }
    }
}

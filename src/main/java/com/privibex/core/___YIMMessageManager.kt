/*
 * Declares the contract for a message manager that sends, deletes, clears and queries chat
 * messages, and sends read receipts and revokes. Almost every operation names its conversation by
 * a conversation type plus an ID string. Most results return through Kotlin callbacks rather than
 * return values. The two underscore-prefixed mark methods are the exception and return a Boolean
 * directly. Send methods report through up to three callbacks: start receives the message, upload
 * receives the message and two Long values, and finish receives a success flag, the message, an
 * Int and a String.
 */
package com.privibex.core

import com.privibex.model.YIMAttachment
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_MessageType
import com.privibex.model.YIMEnum_QueryDirection
import com.privibex.model.YIMMessage
import com.privibex.model.YIMPushOption
import java.util.Date

/**
 * Has no fields or bodies, so a concrete subclass must implement every member declared here.
 */
abstract class ___YIMMessageManager {

    abstract fun clearLocalMessage(conversationType: YIMEnum_ConversationType, conversationID: String)

    /**
     * The callback is optional and defaults to null, so a caller that omits it gets no Boolean
     * outcome for the server-side clear.
     */
    abstract fun clearServerMessages(conversationType:YIMEnum_ConversationType, conversationID:String, callback: ((Boolean) -> Unit)? = null)

    /**
     * Unlike the audio, image, video and file senders, this has no upload callback, because no
     * file path is passed.
     */
    abstract fun sendTextMessage(conversationType: YIMEnum_ConversationType,
                            conversationID: String,
                            content: String,
                            push: YIMPushOption? = null,
                            callback_start: ((YIMMessage) -> Unit)? = null,
                            callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null)
    /**
     * duration has no default and must always be given, while fileSize may be left null.
     */
    abstract fun sendAudioMessage(conversationType: YIMEnum_ConversationType,
                            conversationID: String,
                            filePath: String,
                            duration: Long,
                            fileSize: Long? = null,
                            push: YIMPushOption? = null,
                            callback_start: ((YIMMessage) -> Unit)? = null,
                            callback_upload: ((YIMMessage, Long, Long) -> Unit)? = null,
                            callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null)
    /**
     * compress defaults to true, so callers pass false only to opt out.
     */
    abstract fun sendImageMessage(conversationType: YIMEnum_ConversationType,
                            conversationID: String,
                            filePath: String,
                            compress: Boolean = true,
                            fileSize: Long? = null,
                            push: YIMPushOption? = null,
                            callback_start: ((YIMMessage) -> Unit)? = null,
                            callback_upload: ((YIMMessage, Long, Long) -> Unit)? = null,
                            callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null)
    /**
     * duration has no default but follows the defaulted compress. A positional call must therefore
     * also pass compress, or else name duration.
     */
    abstract fun sendVideoMessage(conversationType: YIMEnum_ConversationType,
                            conversationID: String,
                            filePath: String,
                            compress: Boolean = true,
                            duration: Long,
                            fileSize: Long? = null,
                            push: YIMPushOption? = null,
                            callback_start: ((YIMMessage) -> Unit)? = null,
                            callback_upload: ((YIMMessage, Long, Long) -> Unit)? = null,
                            callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null)
    /**
     * fileName is a separate argument from filePath.
     */
    abstract fun sendFileMessage(conversationType: YIMEnum_ConversationType,
                            conversationID: String,
                            filePath: String,
                            fileName: String,
                            fileSize: Long? = null,
                            push: YIMPushOption? = null,
                            callback_start: ((YIMMessage) -> Unit)? = null,
                            callback_upload: ((YIMMessage, Long, Long) -> Unit)? = null,
                            callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null)

    /**
     * onlyInsert defaults to false. As with text, this sender has no upload callback.
     */
    abstract fun sendCustomMessage(conversationType: YIMEnum_ConversationType,
                            conversationID: String,
                            content: String,
                            push: YIMPushOption? = null,
                            onlyInsert: Boolean = false,
                            callback_start: ((YIMMessage) -> Unit)? = null,
                            callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null)

    /**
     * Generic send in which messageType selects the kind. content and attachment are both
     * nullable, and the signature does not say which one a given type needs.
     */
    abstract fun _sendMessage(conversationType: YIMEnum_ConversationType,
                         conversationID: String,
                         messageType: YIMEnum_MessageType,
                         content: String? = null,
                         attachment: YIMAttachment? = null,
                         push: YIMPushOption? = null,
                         onlyInsert: Boolean = false,
                         callback_start: ((YIMMessage) -> Unit)? = null,
                         callback_upload: ((YIMMessage, Long, Long) -> Unit)? = null,
                         callback_finish: ((Boolean, YIMMessage, Int, String) -> Unit)? = null)

    abstract fun deleteLocalMessage(conversationType: YIMEnum_ConversationType, conversationID: String, messageID: String)

    /**
     * Batch form of deleteLocalMessage, taking a list of message IDs for one conversation.
     */
    abstract fun deleteLocalMessages(conversationType: YIMEnum_ConversationType, conversationID: String, messageIDs: List<String>)

    /**
     * Defaults are no time anchor, all senders, a page of 20 and the Old direction. The callback
     * is required and receives a non-null list.
     */
    abstract fun queryLocalMessages(conversationType: YIMEnum_ConversationType,
                               conversationID: String,
                               time: Date? = null,
                               onlyMine: Boolean = false,
                               limit: Int = 20,
                               queryDirection: YIMEnum_QueryDirection = YIMEnum_QueryDirection.Old,
                               callback: (List<YIMMessage>) -> Unit)

    /**
     * The callback adds a Boolean ahead of the list. There is no onlyMine filter here, unlike the
     * local query.
     */
    abstract fun queryServerMessages(
            conversationType: YIMEnum_ConversationType,
            conversationID: String,
            time: Date? = null,
            limit: Int = 20,
            queryDirection: YIMEnum_QueryDirection = YIMEnum_QueryDirection.Old,
            callback: (Boolean, List<YIMMessage>) -> Unit
    )

    /**
     * The callback receives null rather than throwing, which leaves room for the no-match case.
     */
    abstract fun queryLocalMessageByID(conversationType: YIMEnum_ConversationType,
                                  conversationID: String,
                                  messageID: String,
                                  callback: (YIMMessage?) -> Unit)

    /**
     * Both the callback's list and the result as a whole may be null.
     */
    abstract fun queryLocalMessagesByIDs(conversationType: YIMEnum_ConversationType,
                                    conversationID: String,
                                    messageIDs: List<String>,
                                    callback: (List<YIMMessage>?) -> Unit)

    /**
     * Takes no conversation type or ID, so the message object alone must identify what is updated.
     */
    abstract fun updateMessage(message: YIMMessage)

    /**
     * Callback optional, defaulting to null like the other Boolean-result operations.
     */
    abstract fun sendMessageReceipt(conversationType: YIMEnum_ConversationType, conversationID: String, callback: ((Boolean) -> Unit)? = null)

    abstract fun sendMessageRevoke(conversationType: YIMEnum_ConversationType, conversationID: String, messageID: String, callback: ((Boolean) -> Unit)? = null)

    /**
     * Returns its Boolean synchronously instead of through a callback.
     */
    abstract fun _markConversationRead(conversationType: YIMEnum_ConversationType,conversationID: String, onlyOther: Boolean): Boolean

    /**
     * Identifies the target by conversation type and message ID only, with no conversation ID.
     */
    abstract fun _markConversationRevoke(conversationType: YIMEnum_ConversationType,messageID: String): Boolean
}

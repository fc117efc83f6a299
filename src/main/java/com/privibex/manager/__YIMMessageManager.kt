/*
 * Builds or takes an outgoing chat message and carries it from creation to sending. A message
 * built here gets an id, the current user as sender and a queued schedule notification, then goes
 * to a recipient lookup whose callback continues the send. A message passed in is stored instead:
 * for P2P and Team it is written to a local ObjectBox message table, its conversation rows are
 * read, the conversation's last message is updated, and the rows are read again so listeners hear
 * of an added or updated conversation. After storage the content length is checked, and the
 * message is either sent directly or its attachment is uploaded, optionally compressed, before a
 * type-specific send. Every failure marks the message Fail and reports through sendCallback from a
 * runDelayed block; failures after the row is stored also write the state back through
 * messageManager.
 */
package com.privibex.manager

import com.fenrerex.MyObjectBox
import com.privibex.core._YIMCore
import com.privibex.core.___YIMMessageManager
import com.privibex.model.YIMAttachment
import com.privibex.model.YIMAttachmentExt_Image
import com.privibex.model.YIMAttachmentExt_Video
import com.privibex.model.YIMEnum_AttachmentTaskState
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_MessageState
import com.privibex.model.YIMEnum_MessageType
import com.privibex.model.YIMInfo
import com.privibex.model.YIMMessage
import com.privibex.model.YIMPushOption
import com.privibex.model.YIMRoom
import com.privibex.model.YIMTeam
import com.privibex.model.YIMUser
import com.privibex.model._YIMSDK
import com.privibex.utils._YIMTable_Conversation
import com.privibex.utils._YIMTable_Conversation_
import com.privibex.utils._YIMTable_Message
import de.huxhorn.sulky.ulid.ULID
import io.objectbox.Box
import io.objectbox.query.QueryCondition
import java.io.File
import java.util.Date

/**
 * All behaviour sits in the companion object; the class adds nothing beyond its parent and is
 * reached through instance.
 */
class __YIMMessageManager : ___YIMMessageManager() {

    companion object {

        /**
         * Created on first access under a lock, so concurrent first callers share one manager.
         */
        internal val instance: __YIMMessageManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            __YIMMessageManager()
        }

        /**
         * Runs in two passes keyed on message. With message null, a new YIMMessage is built from
         * the other arguments and handed to a recipient lookup. With a message given, the lookup
         * is skipped and storage, the length check and sending run on it. scheduleCb is told of a
         * newly built message, sendCallback of the outcome, and attachmentCallback is passed on to
         * the upload.
         */
        @JvmStatic
        fun sendMessage(
            conversationType: YIMEnum_ConversationType,
            messageType: YIMEnum_MessageType,
            content: String?,
            attachment: YIMAttachment?,
            to: String,
            messageManager: __YIMMessageManager,
            skipAttachment: Boolean,
            scheduleCb: ((message: YIMMessage) -> Unit)?,
            sendCallback: ((conversationId: String?, messageId: String?, messageStatus: YIMEnum_MessageState?, error: Exception?) -> Unit)?,
            pushOption: YIMPushOption?,
            attachmentCallback: ((conversationId: String?, taskState: YIMEnum_AttachmentTaskState?, error: Exception?) -> Unit)?,
            toInfo: YIMInfo?,
            message: YIMMessage?
        ) {
            // Becomes true only when the message is built here, which routes it to the recipient
            // lookup below instead of to storage.
            var isQueryFrom = false
            // The local val shadows the parameter, so everything below works on a non-null
            // message.
            @Suppress("NAME_SHADOWING")
            val message = message?.also {
                // A given message keeps all its fields except toInfo, which is replaced even when
                // the new toInfo is null.
                it.toInfo = toInfo
            } ?: run {
                isQueryFrom = true
                YIMMessage().apply {
                    this.conversationType = conversationType
                    this.messageType = messageType
                    // Null content is stored as an empty string, but the 4096 limit below still
                    // reads the raw content parameter.
                    this.content = content ?: ""
                    this.attachment = attachment
                    this.messageState = YIMEnum_MessageState.Sending
                    // The !! throws if there is no current user, so building a message needs one
                    // even though the login check comes afterwards.
                    this.from = _YIMSDK.currentUser!!
                    this.fromInfo = _YIMSDK.currentUserInfo
                    this.to = to
                    this.toInfo = toInfo
                    // Milliseconds since the epoch at build time.
                    this.time = Date().time

                    // For example, a P2P message gets an id of message_p2p_ followed by a freshly
                    // generated 26-character ULID. Any conversation type other than P2P, Team and
                    // Room gets an empty id.
                    this.id = when (conversationType) {
                        YIMEnum_ConversationType.P2P -> "message_p2p_" + ULID().nextULID()
                        YIMEnum_ConversationType.Team -> "message_team_" + ULID().nextULID()
                        YIMEnum_ConversationType.Room -> "message_room_" + ULID().nextULID()
                        else -> ""
                    }
                    // Queued before the login check, so scheduleMessage runs for every built
                    // message, including one that fails right below.
                    _YIMSDK.utils.runDelayed {
                        scheduleMessage(scheduleCb, this@apply)
                    }
                }
            }

            // Checked for both new and given messages. A logged-out send stops here without
            // storing anything, and only sendCallback is told, through completeFailedMessage.
            if (!_YIMCore.userManager.isLogin()) {
                message.messageState = YIMEnum_MessageState.Fail

                _YIMSDK.utils.runDelayed {
                    completeFailedMessage(sendCallback, message)
                }
                return
            }


            // new message: look up the recipient first, sending goes on from the lookup callback
            if (isQueryFrom) {
                when (conversationType) {
                    // Sending continues only inside this callback, which gets every argument plus
                    // the found flag and the YIMUser; this method itself returns after the call.
                    YIMEnum_ConversationType.P2P -> _YIMCore.userManager.queryInfo(to) { found: Boolean, user: YIMUser? ->
                        sendAfterUserLookup(
                            message,
                            sendCallback,
                            conversationType,
                            messageType,
                            content,
                            attachment,
                            to,
                            messageManager,
                            skipAttachment,
                            scheduleCb,
                            pushOption,
                            attachmentCallback,
                            found,
                            user
                        )
                    }
                    // Same hand-off as P2P, with the team looked up by its id in to.
                    YIMEnum_ConversationType.Team -> _YIMCore.teamManager.queryInfo(to) { found: Boolean, team: YIMTeam? ->
                        sendAfterTeamLookup(
                            message,
                            sendCallback,
                            conversationType,
                            messageType,
                            content,
                            attachment,
                            to,
                            messageManager,
                            skipAttachment,
                            scheduleCb,
                            pushOption,
                            attachmentCallback,
                            found,
                            team
                        )
                    }
                    // Same hand-off for rooms; the room lookup result goes to sendAfterRoomLookup.
                    YIMEnum_ConversationType.Room -> _YIMCore.roomManager.queryInfo(to) { found: Boolean, room: YIMRoom? ->
                        sendAfterRoomLookup(
                            message,
                            sendCallback,
                            conversationType,
                            messageType,
                            content,
                            attachment,
                            to,
                            messageManager,
                            skipAttachment,
                            scheduleCb,
                            pushOption,
                            attachmentCallback,
                            found,
                            room
                        )
                    }
                    else -> {}
                }
                // Returns for every type. For a conversation type outside P2P, Team and Room
                // nothing is looked up and no callback fires.
                return
            }


            // database
            if (listOf(YIMEnum_ConversationType.P2P, YIMEnum_ConversationType.Team).contains(
                    conversationType
                )
            ) {
                // Storage runs only for P2P and Team; a given Room message goes straight to the
                // length check.
                val db = _YIMSDK.db
                val row = _YIMTable_Message(message)
                // inserted is true only when a box was obtained and put stored the row. Any
                // exception from opening the store or writing is logged with the DB_i prefix and
                // counts as false.
                val inserted = try {
                    // The box is resolved the same way three times in this method: no box before
                    // init (option and context) or login, otherwise a cached box or a newly opened
                    // store.
                    val box: Box<_YIMTable_Message>? = if (_YIMSDK.option == null || _YIMSDK.context == null) {
                        _YIMSDK.utils.e("DB: Please init First!")
                        null
                    } else if (!_YIMCore.userManager.isLogin()) {
                        _YIMSDK.utils.e("DB: Please login first!")
                        null
                    } else {
                        // Boxes are cached in db.boxes under the lowercased simple class name, so
                        // each table's store is built once and reused by later sends.
                        val key = _YIMTable_Message::class.java.simpleName.lowercase()
                        if (!db.boxes.containsKey(key)) {
                            // The directory is the app's yim file path, then the appKey, then the
                            // current user id, so each account under each app key gets its own
                            // stores.
                            val dir = File("${_YIMSDK.context!!.getFileStreamPath("yim")}/${_YIMSDK.option!!.appKey}/${_YIMSDK.currentUser}")
                            if (!dir.exists()) {
                                dir.mkdirs()
                            }
                            // Each table gets its own store in a subdirectory named after its
                            // cache key.
                            val store = MyObjectBox.builder().directory(File(dir.absolutePath + "/" + key)).build()
                            try {
                                // In debug mode an ObjectBox browser is started on port 8080 and
                                // its URL is logged. Any exception from it is swallowed, so it
                                // never stops storage.
                                if (_YIMSDK.config.isDebug()) {
                                    _YIMSDK.utils.e("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                                }
                            } catch (e: Exception) {
                                // the object browser is optional
                            }
                            db.boxes[key] = store.boxFor(_YIMTable_Message::class.java)
                        }
                        // as? yields null instead of throwing when the cached entry is not a Box,
                        // which then counts as no box.
                        db.boxes[key] as? Box<_YIMTable_Message>
                    }
                    // put returns the id ObjectBox assigned, so a result of 0 or less is treated
                    // as not stored.
                    box != null && box.put(row) > 0L
                } catch (e: Exception) {
                    _YIMSDK.utils.e("DB_i: " + e.localizedMessage)
                    false
                }
                // On insert failure the state is set to Fail but not written back, since the row
                // never reached the table. The later failures call updateMessage because the row
                // exists by then.
                if (!inserted) {
                    message.messageState = YIMEnum_MessageState.Fail
                    _YIMSDK.utils.runDelayed {
                        notifySaveFailed(sendCallback, message)
                    }
                    return
                }

                // conversation this message belongs to
                val condition: QueryCondition<_YIMTable_Conversation> = when (conversationType) {
                    YIMEnum_ConversationType.P2P -> _YIMTable_Conversation_.from.equal(_YIMSDK.currentUser)
                        .and(_YIMTable_Conversation_.to.equal(to))
                        .or(_YIMTable_Conversation_.to.equal(_YIMSDK.currentUser).and(_YIMTable_Conversation_.from.equal(to)))
                        .and(_YIMTable_Conversation_.conversationType.equal(conversationType.rawValue))
                    // A Team conversation is found by the team id in to alone, whoever sent the
                    // message.
                    YIMEnum_ConversationType.Team -> _YIMTable_Conversation_.to.equal(to)
                        .and(_YIMTable_Conversation_.conversationType.equal(conversationType.rawValue))
                    YIMEnum_ConversationType.Room -> _YIMTable_Conversation_.conversationType.equal(conversationType.rawValue)
                    else -> _YIMTable_Conversation_.extra.isNull()
                }
                // Holds the latest read of the conversation rows. It ends up holding the reread
                // list, which is what listeners receive.
                var needUpdateConversations: List<_YIMTable_Conversation>?
                val conversationDb = _YIMSDK.db
                // Null here means the store could not be reached or the query threw (logged as
                // DB_q). An empty list means no conversation exists yet. The two cases are handled
                // differently.
                val conversations: List<_YIMTable_Conversation>? = try {
                    val box: Box<_YIMTable_Conversation>? = if (_YIMSDK.option == null || _YIMSDK.context == null) {
                        _YIMSDK.utils.e("DB: Please init First!")
                        null
                    } else if (!_YIMCore.userManager.isLogin()) {
                        _YIMSDK.utils.e("DB: Please login first!")
                        null
                    } else {
                        val key = _YIMTable_Conversation::class.java.simpleName.lowercase()
                        if (!conversationDb.boxes.containsKey(key)) {
                            val dir = File("${_YIMSDK.context!!.getFileStreamPath("yim")}/${_YIMSDK.option!!.appKey}/${_YIMSDK.currentUser}")
                            if (!dir.exists()) {
                                dir.mkdirs()
                            }
                            val store = MyObjectBox.builder().directory(File(dir.absolutePath + "/" + key)).build()
                            try {
                                if (_YIMSDK.config.isDebug()) {
                                    _YIMSDK.utils.e("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                                }
                            } catch (e: Exception) {
                                // the object browser is optional
                            }
                            conversationDb.boxes[key] = store.boxFor(_YIMTable_Conversation::class.java)
                        }
                        conversationDb.boxes[key] as? Box<_YIMTable_Conversation>
                    }
                    if (box != null) {
                        val query = box.query(condition).build()
                        // Offset 0 and limit 0 read every matching row, and the query is closed
                        // right after.
                        val found = query.find(0L, 0)
                        query.close()
                        found
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    _YIMSDK.utils.e("DB_q: " + e.localizedMessage)
                    null
                }
                needUpdateConversations = conversations
                if (conversations == null) {
                    message.messageState = YIMEnum_MessageState.Fail
                    messageManager.updateMessage(message)
                    _YIMSDK.utils.runDelayed {
                        notifyConversationQueryFailed(sendCallback, message)
                    }
                    return
                }
                // Taken before _updateLastMessage runs, so it records whether the conversation
                // existed before this message. For example, a first P2P message to a new contact
                // sees an empty list and is later announced as added.
                val empty = conversations.isEmpty()
                // A false result fails the send before the reread, and the stored row is updated
                // to Fail.
                if (!_YIMCore.conversationManager._updateLastMessage(conversationType, to)) {
                    message.messageState = YIMEnum_MessageState.Fail
                    messageManager.updateMessage(message)
                    _YIMSDK.utils.runDelayed {
                        notifyLastMessageUpdateFailed(sendCallback, message)
                    }
                    return
                }
                // Queued as soon as the last-message update succeeds, ahead of the reread and its
                // notification.
                _YIMSDK.utils.runDelayed {
                    onLastMessageUpdated()
                }

                // read the conversation again after the last message was updated
                val reloadDb = _YIMSDK.db
                // The same condition is run again, so the rows handed to listeners carry the
                // updated last message instead of the rows read before it.
                val reloaded: List<_YIMTable_Conversation>? = try {
                    val box: Box<_YIMTable_Conversation>? = if (_YIMSDK.option == null || _YIMSDK.context == null) {
                        _YIMSDK.utils.e("DB: Please init First!")
                        null
                    } else if (!_YIMCore.userManager.isLogin()) {
                        _YIMSDK.utils.e("DB: Please login first!")
                        null
                    } else {
                        val key = _YIMTable_Conversation::class.java.simpleName.lowercase()
                        if (!reloadDb.boxes.containsKey(key)) {
                            val dir = File("${_YIMSDK.context!!.getFileStreamPath("yim")}/${_YIMSDK.option!!.appKey}/${_YIMSDK.currentUser}")
                            if (!dir.exists()) {
                                dir.mkdirs()
                            }
                            val store = MyObjectBox.builder().directory(File(dir.absolutePath + "/" + key)).build()
                            try {
                                if (_YIMSDK.config.isDebug()) {
                                    _YIMSDK.utils.e("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                                }
                            } catch (e: Exception) {
                                // the object browser is optional
                            }
                            reloadDb.boxes[key] = store.boxFor(_YIMTable_Conversation::class.java)
                        }
                        reloadDb.boxes[key] as? Box<_YIMTable_Conversation>
                    }
                    if (box != null) {
                        val query = box.query(condition).build()
                        val found = query.find(0L, 0)
                        query.close()
                        found
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    _YIMSDK.utils.e("DB_q: " + e.localizedMessage)
                    null
                }
                needUpdateConversations = reloaded
                // A failed reread fails the whole send, even though the message row and the last
                // message are already written.
                if (reloaded == null) {
                    message.messageState = YIMEnum_MessageState.Fail
                    messageManager.updateMessage(message)
                    _YIMSDK.utils.runDelayed {
                        notifyConversationReloadFailed(sendCallback, message)
                    }
                    return
                }
                // no conversation existed before this message
                if (empty) {
                    // The queued block reads needUpdateConversations when it runs. By then it
                    // holds the reread list, as nothing assigns it after this point.
                    _YIMSDK.utils.runDelayed {
                        notifyConversationsAdded(needUpdateConversations)
                    }
                } else {
                    // Conversations that already existed are reported as updated, with the same
                    // reread rows.
                    _YIMSDK.utils.runDelayed {
                        notifyConversationsUpdated(needUpdateConversations)
                    }
                }
            }



            // limit
            if (content != null && content.length > 4096) {
                // The limit counts the UTF-16 chars of the content parameter: 4096 pass and 4097
                // fail. It runs after storage, so an over-long P2P or Team message stays in the
                // table marked Fail.
                message.messageState = YIMEnum_MessageState.Fail
                messageManager.updateMessage(message)

                _YIMSDK.utils.runDelayed {
                    notifyContentTooLong(sendCallback, message)
                }
                return
            }


            // if skip
            if (skipAttachment) {
                // With skipAttachment the method ends after storage and the length check, sending
                // nothing and calling no callback.
                return
            }


            // not need attachment
            if (message.attachment?.url == null) {
                // messageType is not consulted here, so an Image or Video message whose attachment
                // has no url is also sent this way.
                sendWithoutAttachment(message, pushOption, messageManager, sendCallback)
                return
            }


            // with attachment
            when (messageType) {
                // text
                YIMEnum_MessageType.Text -> {
                    // Text attachments are uploaded without a compression step. The trailing
                    // lambda passed to uploadAttachment is the continuation that sends the plain
                    // message.
                    uploadAttachment(
                        message, messageManager, messageType,
                        attachmentCallback, sendCallback
                    ) {
                        sendPlainMessage(message, pushOption, messageManager, sendCallback)
                    }
                }
                // image
                YIMEnum_MessageType.Image -> {
                    // The cast requires an Image message to carry YIMAttachmentExt_Image; another
                    // ext type throws ClassCastException.
                    val ext = message.attachment!!.ext as YIMAttachmentExt_Image
                    // With ext.compress set, compressImage is passed as the step that takes a path
                    // and a success callback. Otherwise null is passed and no compression step is
                    // given.
                    uploadAttachment(
                        message, messageManager, messageType,
                        attachmentCallback, sendCallback,
                        if (ext.compress) {
                            { path, success -> compressImage(path, success) }
                        } else {
                            null
                        },
                        {
                            sendImageMessage(message, pushOption, messageManager, sendCallback)
                        })
                }
                // video
                YIMEnum_MessageType.Video -> {
                    // The Video ext is kept in video because the final send needs it as well as
                    // the compress flag.
                    val video = message.attachment!!.ext as YIMAttachmentExt_Video
                    // Mirrors the image branch, with compressVideo as the optional compression
                    // step.
                    uploadAttachment(
                        message, messageManager, messageType,
                        attachmentCallback, sendCallback,
                        if (video.compress) {
                            { path, success -> compressVideo(path, success) }
                        } else {
                            null
                        },
                        {
                            // Unlike the other send helpers, the video send also receives the ext.
                            sendVideoMessage(video, message, messageManager, pushOption, sendCallback)
                        })
                }
                // file
                YIMEnum_MessageType.File -> {
                    // Files never get a compression step; sendFileMessage is given as the
                    // continuation.
                    uploadAttachment(
                        message, messageManager, messageType,
                        attachmentCallback, sendCallback
                    ) {
                        sendFileMessage(message, pushOption, messageManager, sendCallback)
                    }
                }
                else -> {}
            }
        }
    }
}

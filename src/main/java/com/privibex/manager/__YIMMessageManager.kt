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

import android.content.Context
import com.fenrerex.DbStoreRegistry
import com.fenrerex.ObjectBoxStoreFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privibex.core._YIMCore
import com.privibex.core.___YIMMessageManager
import com.privibex.model.YIMAttachment
import com.privibex.model.YIMAttachmentExt_Audio
import com.privibex.model.YIMAttachmentExt_File
import com.privibex.model.YIMAttachmentExt_Image
import com.privibex.model.YIMAttachmentExt_Video
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_AttachmentType
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_MessageState
import com.privibex.model.YIMEnum_MessageType
import com.privibex.model.YIMInfo
import com.privibex.model.YIMMessage
import com.privibex.model.YIMOption
import com.privibex.model.YIMPushOption
import com.privibex.model.YIMEnum_QueryDirection
import com.privibex.model.YIMRoom
import com.privibex.model.YIMTeam
import com.privibex.model.YIMUser
import com.privibex.model._YIMSDK
import com.privibex.model._YIMEnum_ConversationUnRead
import com.privibex.utils._YIMTable_Conversation
import com.privibex.utils._YIMTable_Conversation_
import com.privibex.utils._YIMTable_Message
import com.privibex.utils._YIMTable_Message_
import de.huxhorn.sulky.ulid.ULID
import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.Property
import io.objectbox.query.Query
import io.objectbox.query.QueryBuilder
import io.objectbox.query.QueryCondition
import java.io.File
import java.util.Date
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import kotlin.Lazy
import kotlin.lazy

/**
 * 单例模式管理消息类
 */
class __YIMMessageManager : ___YIMMessageManager() {

    companion object {
        /**
         * Holds the single manager; with SYNCHRONIZED mode only one thread runs createInstance,
         * and concurrent first callers wait for that same result instead of building a second
         * instance.
         */
        private val instanceLazy: Lazy<__YIMMessageManager> =
            lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
                createInstance()
            }
        /**
         * The first call triggers construction; every later call returns the same instance.
         */
        internal fun getInstance(): __YIMMessageManager = instanceLazy.value

        /**
         * Builds the manager for instanceLazy through InstanceLazyInitializer.
         */
        private fun createInstance(): __YIMMessageManager = InstanceLazyInitializer()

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
            sendCallback: ((Boolean, YIMMessage, Int, String) -> Unit)?,
            pushOption: YIMPushOption?,
            attachmentCallback: ((message: YIMMessage, progress: Long, total: Long) -> Unit)?,
            toInfo: YIMInfo?,
            message: YIMMessage? = null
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
                    // Empty without a current user; the login check below then fails the send.
                    this.from = _YIMSDK.currentUser ?: ""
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
                        YIMEnum_ConversationType.ChatRoom -> "message_room_" + ULID().nextULID()
                        else -> ""
                    }
                    // Queued before the login check, so StartSendCallbackStart runs for every built
                    // message, including one that fails right below.
                    _YIMSDK.utils.runDelayed {
                        StartSendCallbackStart(scheduleCb, this@apply)()
                    }
                }
            }

            // Checked for both new and given messages. A logged-out send stops here without
            // storing anything, and only sendCallback is told, through StartSendLoginError.
            if (!_YIMCore.userManager.isLogin()) {
                message.messageState = YIMEnum_MessageState.Fail

                _YIMSDK.utils.runDelayed {
                    StartSendLoginError(sendCallback, message)()
                }
                return
            }


            // new message: look up the recipient first, sending goes on from the lookup callback
            if (isQueryFrom) {
                when (conversationType) {
                    // Sending continues only inside this callback, which gets every argument plus
                    // the found flag and the YIMUser; this method itself returns after the call.
                    YIMEnum_ConversationType.P2P -> _YIMCore.userManager.queryInfo(to) { found: Boolean, user: YIMUser? ->
                        sendAfterLookup(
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
                        sendAfterLookup(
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
                    // Same hand-off for rooms; the room lookup result goes to sendAfterLookup.
                    YIMEnum_ConversationType.ChatRoom -> _YIMCore.roomManager.queryInfo(to) { found: Boolean, room: YIMRoom? ->
                        sendAfterLookup(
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
                        _YIMSDK.utils.logDebug("DB: Please init First!")
                        null
                    } else if (!_YIMCore.userManager.isLogin()) {
                        _YIMSDK.utils.logDebug("DB: Please login first!")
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
                            val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(dir.absolutePath + "/" + key)).build()
                            try {
                                // In debug mode an ObjectBox browser is started on port 8080 and
                                // its URL is logged. Any exception from it is swallowed, so it
                                // never stops storage.
                                if (_YIMSDK.config.isDebug()) {
                                    _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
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
                    _YIMSDK.utils.logDebug("DB_i: " + e.localizedMessage)
                    false
                }
                // On insert failure the state is set to Fail but not written back, since the row
                // never reached the table. The later failures call updateMessage because the row
                // exists by then.
                if (!inserted) {
                    message.messageState = YIMEnum_MessageState.Fail
                    _YIMSDK.utils.runDelayed {
                        StartSendInsertError(sendCallback, message)()
                    }
                    return
                }

                // conversation this message belongs to
                val condition: QueryCondition<_YIMTable_Conversation> = when (conversationType) {
                    YIMEnum_ConversationType.P2P -> _YIMTable_Conversation_.fromProperty.equal(_YIMSDK.currentUser)
                        .and(_YIMTable_Conversation_.toProperty.equal(to))
                        .or(_YIMTable_Conversation_.toProperty.equal(_YIMSDK.currentUser).and(_YIMTable_Conversation_.fromProperty.equal(to)))
                        .and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))
                    // A Team conversation is found by the team id in to alone, whoever sent the
                    // message.
                    YIMEnum_ConversationType.Team -> _YIMTable_Conversation_.toProperty.equal(to)
                        .and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))
                    YIMEnum_ConversationType.ChatRoom -> _YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue)
                    else -> _YIMTable_Conversation_.tIdProperty.isNull()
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
                        _YIMSDK.utils.logDebug("DB: Please init First!")
                        null
                    } else if (!_YIMCore.userManager.isLogin()) {
                        _YIMSDK.utils.logDebug("DB: Please login first!")
                        null
                    } else {
                        val key = _YIMTable_Conversation::class.java.simpleName.lowercase()
                        if (!conversationDb.boxes.containsKey(key)) {
                            val dir = File("${_YIMSDK.context!!.getFileStreamPath("yim")}/${_YIMSDK.option!!.appKey}/${_YIMSDK.currentUser}")
                            if (!dir.exists()) {
                                dir.mkdirs()
                            }
                            val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(dir.absolutePath + "/" + key)).build()
                            try {
                                if (_YIMSDK.config.isDebug()) {
                                    _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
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
                    _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
                    null
                }
                needUpdateConversations = conversations
                if (conversations == null) {
                    message.messageState = YIMEnum_MessageState.Fail
                    messageManager.updateMessage(message)
                    _YIMSDK.utils.runDelayed {
                        StartSendQueryOldError(sendCallback, message)()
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
                        StartSendUpdateConversationError(sendCallback, message)()
                    }
                    return
                }
                // Queued as soon as the last-message update succeeds, ahead of the reread and its
                // notification.
                _YIMSDK.utils.runDelayed {
                    StartSendRecentConversation()
                }

                // read the conversation again after the last message was updated
                val reloadDb = _YIMSDK.db
                // The same condition is run again, so the rows handed to listeners carry the
                // updated last message instead of the rows read before it.
                val reloaded: List<_YIMTable_Conversation>? = try {
                    val box: Box<_YIMTable_Conversation>? = if (_YIMSDK.option == null || _YIMSDK.context == null) {
                        _YIMSDK.utils.logDebug("DB: Please init First!")
                        null
                    } else if (!_YIMCore.userManager.isLogin()) {
                        _YIMSDK.utils.logDebug("DB: Please login first!")
                        null
                    } else {
                        val key = _YIMTable_Conversation::class.java.simpleName.lowercase()
                        if (!reloadDb.boxes.containsKey(key)) {
                            val dir = File("${_YIMSDK.context!!.getFileStreamPath("yim")}/${_YIMSDK.option!!.appKey}/${_YIMSDK.currentUser}")
                            if (!dir.exists()) {
                                dir.mkdirs()
                            }
                            val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(dir.absolutePath + "/" + key)).build()
                            try {
                                if (_YIMSDK.config.isDebug()) {
                                    _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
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
                    _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
                    null
                }
                needUpdateConversations = reloaded
                // A failed reread fails the whole send, even though the message row and the last
                // message are already written.
                if (reloaded == null) {
                    message.messageState = YIMEnum_MessageState.Fail
                    messageManager.updateMessage(message)
                    _YIMSDK.utils.runDelayed {
                        StartSendQueryNewError(sendCallback, message)()
                    }
                    return
                }
                // no conversation existed before this message
                if (empty) {
                    // The queued block reads needUpdateConversations when it runs. By then it
                    // holds the reread list, as nothing assigns it after this point.
                    _YIMSDK.utils.runDelayed {
                        ConversationInsertNotifier(needUpdateConversations)()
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
                    StartSendContentTooLarge(sendCallback, message)()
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
                dispatchSendRequest(message, pushOption, messageManager, sendCallback)
                return
            }


            // with attachment
            when (messageType) {
                // audio
                YIMEnum_MessageType.Audio -> {
                    // Audio attachments are uploaded without a compression step. The trailing
                    // lambda passed to uploadAttachment is the continuation that sends the plain
                    // message.
                    uploadAttachment(
                        message, messageManager, messageType,
                        attachmentCallback, sendCallback
                    ) {
                        StartSendDispatchAudio(message, pushOption, messageManager, sendCallback)()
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
                            { path, success -> StartSendCompressImage(path, success) }
                        } else {
                            null
                        },
                        {
                            StartSendDispatchImage(message, pushOption, messageManager, sendCallback)()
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
                            { path, success -> StartSendCompressVideo(path, success) }
                        } else {
                            null
                        },
                        {
                            // Unlike the other send helpers, the video send also receives the ext.
                            StartSendUploadVideo(video, message, messageManager, pushOption, sendCallback)()
                        })
                }
                // file
                YIMEnum_MessageType.File -> {
                    // Files never get a compression step; StartSendDispatchFile is given as the
                    // continuation.
                    uploadAttachment(
                        message, messageManager, messageType,
                        attachmentCallback, sendCallback
                    ) {
                        StartSendDispatchFile(message, pushOption, messageManager, sendCallback)()
                    }
                }
                else -> {}
            }
        }

        /**
         * Continues a new send once the user, team or room lookup has answered: the built message
         * goes through sendMessage again, with the info found as its toInfo.
         */
        @JvmStatic
        fun sendAfterLookup(message: YIMMessage, sendCallback: ((Boolean, YIMMessage, Int, String) -> Unit)?, conversationType: YIMEnum_ConversationType, messageType: YIMEnum_MessageType, content: String?, attachment: YIMAttachment?, to: String, messageManager: __YIMMessageManager, skipAttachment: Boolean, scheduleCb: ((YIMMessage) -> Unit)?, pushOption: YIMPushOption?, attachmentCallback: ((YIMMessage, Long, Long) -> Unit)?, found: Boolean, info: YIMInfo?) {
            sendMessage(conversationType, messageType, content, attachment, to, messageManager, skipAttachment, scheduleCb, sendCallback, pushOption, attachmentCallback, info, message)
        }

        /**
         * Uploads the attachment of the message. With a compress step the file is compressed
         * first and UploadPathHandler uploads the result; otherwise the file is uploaded as it is.
         * onSuccess runs once the upload has finished.
         */
        @JvmStatic
        fun uploadAttachment(
            message: YIMMessage,
            messageManager: __YIMMessageManager,
            messageType: YIMEnum_MessageType,
            attachmentCallback: ((YIMMessage, Long, Long) -> Unit)?,
            sendCallback: ((Boolean, YIMMessage, Int, String) -> Unit)?,
            compress: ((String, (String) -> Unit) -> Unit)? = null,
            onSuccess: () -> Unit
        ) {
            if (compress != null) {
                compress(message.attachment!!.url, UploadPathHandler(message, messageManager, messageType, attachmentCallback, onSuccess, sendCallback))
            } else {
                dispatchUpload(message, messageType, attachmentCallback, messageManager, onSuccess, sendCallback)
            }
        }

        /**
         * Uploads the attachment file to OSS into a folder named after the message type, e.g.
         * image. Progress goes to callbackUpload, the result to UploadResultHandler.
         */
        @JvmStatic
        fun dispatchUpload(
            message: YIMMessage,
            messageType: YIMEnum_MessageType,
            callbackUpload: ((YIMMessage, Long, Long) -> Unit)?,
            manager: __YIMMessageManager,
            onSuccess: () -> Unit,
            callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?
        ) {
            _YIMSDK.oss.upload(
                message.attachment!!.url,
                messageType.name.lowercase(Locale.ROOT),
                UploadProgressHandler(callbackUpload, message),
                UploadResultHandler(message, manager, onSuccess, callbackFinish)
            )
        }

        /**
         * Sends the message to the server as the sendMessage event: the message row, in the
         * table's JSON shape, and the push option. The reply goes to SendResultHandler.
         */
        @JvmStatic
        fun dispatchSendRequest(
            message: YIMMessage,
            push: YIMPushOption?,
            manager: __YIMMessageManager,
            callbackFinish: ((Boolean, YIMMessage, Int, String) -> Unit)?
        ) {
            val row = Gson().fromJson(_YIMSDK.utils.toJsonWithoutTid(_YIMTable_Message(message)), Map::class.java)
            _YIMSDK.server.emit(
                "sendMessage",
                mapOf("message" to row, "push" to push),
                callback = SendResultHandler(message, manager, callbackFinish)
            )
        }

        /*
         * Sends messages and answers message and conversation requests by turning stored or
         * server-returned records into public model objects. It hands those objects to caller callbacks
         * and to the recent-conversation listeners held by _YIMCore.listenerManager. A single lazily built
         * instance is reached through getInstance. The companion's static helpers are small completion
         * steps that the request flow passes to _YIMSDK.utils.runDelayed instead of calling them inline.
         * In the read-marking path, a server result gates a local _markConversationRead, the recent list
         * is notified, the affected conversation rows are read from an ObjectBox store opened on demand,
         * and only then is the caller given true.
         */

        /**
         * Sends a message to the conversation with the given ID, taking the recipient info
         * from the last message of the matching cached conversation if there is one.
         */
        @JvmStatic
        fun sendToConversation(conversationID: String, conversationType: YIMEnum_ConversationType, messageType: YIMEnum_MessageType, content: String?, attachment: YIMAttachment?, manager: __YIMMessageManager, saveLocal: Boolean, scheduleCb: Function1<YIMMessage, Unit>?, sendCallback: Function4<Boolean, YIMMessage, Int, String, Unit>?, pushOption: YIMPushOption?, attachmentCallback: Function3<YIMMessage, Long, Long, Unit>?, cachedConversations: List<YIMConversation>?) {
            // find returns the first conversation whose ID matches, so with duplicate IDs in the
            // cache only the earliest entry decides the recipient; a null or empty cache falls
            // through to the null-recipient send.
            val conversation = cachedConversations?.find { it.conversationID == conversationID }
            if (conversation != null) {
                // The branch is chosen by the type stored on the conversation's last message, not
                // by the conversationType argument, which is only forwarded to sendMessage.
                when (conversation.lastMessage.conversationType) {
                    YIMEnum_ConversationType.P2P -> {
                        // In a P2P chat the peer sits on the opposite side of the last message. If
                        // the current user sent it (isMine), the peer is its recipient; otherwise
                        // the peer is its sender. Example: a last message from U to P gives toInfo
                        // = P, and one from P to U gives fromInfo = P.
                        if (conversation.isMine) {
                            // The twelfth argument carries the recipient info, and the last
                            // argument is null on every path in this method.
                            sendMessage(conversationType, messageType, content, attachment, conversationID, manager, saveLocal, scheduleCb, sendCallback, pushOption, attachmentCallback, conversation.lastMessage.toInfo, null)
                        }
                        else {
                            sendMessage(conversationType, messageType, content, attachment, conversationID, manager, saveLocal, scheduleCb, sendCallback, pushOption, attachmentCallback, conversation.lastMessage.fromInfo, null)
                        }
                    }
                    else -> {
                        // Every non-P2P type uses the last message's toInfo regardless of who sent
                        // it.
                        sendMessage(conversationType, messageType, content, attachment, conversationID, manager, saveLocal, scheduleCb, sendCallback, pushOption, attachmentCallback, conversation.lastMessage.toInfo, null)
                    }
                }
            }
            else {
                // With no cached match, null is passed as the recipient info.
                sendMessage(conversationType, messageType, content, attachment, conversationID, manager, saveLocal, scheduleCb, sendCallback, pushOption, attachmentCallback, null, null)
            }
        }

        /**
         * Invokes the recent conversation listener callback if set.
         */
        @JvmStatic
        fun notifyRecentConversation() {
            // Nothing happens when no listener is registered, because invoke is reached only
            // through the null check. notifyRecentConversationAgain,
            // notifyRecentConversationAfterRead and notifyRecentConversationChanged have the same
            // body.
            _YIMCore.listenerManager.callback_recentConversation?.invoke()
        }

        /**
         * Converts the given [_YIMTable_Conversation] entities to [YIMConversation] objects
         * and passes them to the recent conversation update listener callback if set.
         *
         * @param conversations The updated conversations to report.
         */
        @JvmStatic
        fun notifyConversationsUpdated(conversations: List<_YIMTable_Conversation>?) {
            // With no listener registered the argument is never evaluated, so a null list is
            // ignored. With a listener, a null list throws NullPointerException from the !! before
            // the listener runs. Each row becomes a new YIMConversation in the same order.
            _YIMCore.listenerManager.callback_recentConversation_update?.invoke(
                conversations!!.map { YIMConversation(it) }
            )
        }

        /**
         * Invokes the callback with a `null` result.
         *
         * @param callback The result callback expecting a [YIMMessage] or `null`.
         */
        @JvmStatic
        fun completeNullResult(callback: Function1<YIMMessage?, Unit>) {
            // Runs the callback synchronously inside this call; completeNullMessage has the same
            // effect.
            callback(null)
        }

        /**
         * Invokes the callback with a `null` conversations list.
         *
         * @param callback The result callback expecting a list of [YIMConversation] or `null`.
         */
        @JvmStatic
        fun completeNullList(callback: Function1<List<YIMConversation>?, Unit>) {
            // Synchronous like the other complete helpers; completeNullRecent has the same body.
            callback(null)
        }

        /**
         * Converts internal [_YIMTable_Message] entities to [YIMMessage] objects in reversed
         * order and invokes the callback with the result.
         *
         * @param callback The result callback expecting a list of [YIMMessage] or `null`.
         * @param entities The internal message entities to convert and reverse.
         */
        @JvmStatic
        fun returnReversedMessages(callback: Function1<List<YIMMessage>, Unit>, entities: List<_YIMTable_Message>?) {
            // A null entity list throws NullPointerException here, before the callback is invoked;
            // reversed() builds a new list, so the caller's list keeps its order.
            val reversed = entities!!.reversed()
            // Example: entities [m1, m2, m3] reach the callback as YIMMessage objects for [m3, m2,
            // m1]; an empty input gives an empty list, not null.
            callback(reversed.map { YIMMessage(it) })
        }

        /**
         * Invokes the callback with a success status of false and a null result.
         *
         * @param callback The result callback expecting a status Boolean and a message list or `null`.
         */
        @JvmStatic
        fun returnFalseStatus(callback: Function2<Boolean, List<YIMMessage>?, Unit>) {
            // A false status with a null list is how failure reaches two-argument callbacks;
            // returnFalseResult has the same body.
            callback(false, null)
        }

        /**
         * Invokes the callback with a success status of false and a null result.
         *
         * @param callback The result callback expecting a status Boolean and a message list or `null`.
         */
        @JvmStatic
        fun returnFalseResult(callback: Function2<Boolean, List<YIMMessage>?, Unit>) {
            // Scheduled by handleServerMessagesResponse when the server request failed, so the callback
            // sees only false and no list.
            callback(false, null)
        }

        /**
         * Parses a server response map containing messages, converts them to [YIMMessage] objects,
         * and invokes the callback with a success status of true.
         *
         * @param callback The result callback expecting a status Boolean and message list, or `null`.
         * @param response The server response map containing a `messages` key.
         */
        @JvmStatic
        fun returnServerMessages(callback: Function2<Boolean, List<YIMMessage>?, Unit>, response: Map<String, Any?>?) {
            // The status is fixed at true because this helper is reached only after
            // handleServerMessagesResponse has seen a successful response.
            val responseStatus = true
            // The response and its messages entry must both be present, or the !! throws
            // NullPointerException. The raw entry is re-serialized with toJsonWithoutTid and then
            // parsed by Gson into message rows. The anonymous TypeToken subclass keeps the List
            // element type at runtime, which a plain class literal would lose through erasure.
            val messages: List<_YIMTable_Message> = Gson().fromJson(_YIMSDK.utils.toJsonWithoutTid(response!!["messages"]!!), object : TypeToken<List<_YIMTable_Message>>() {})
            // Server order is kept, unlike returnReversedMessages; each row becomes a YIMMessage.
            callback(responseStatus, messages.map { YIMMessage(it) })
        }

        /**
         * Handles a server messages response.
         *
         * If [success] is false, schedules [returnFalseResult] via
         * [com.privibex.utils._YIMUtils.runDelayed]. Otherwise, schedules
         * [returnServerMessages] to parse the response.
         *
         * @param callback The result callback expecting a status Boolean and message list, or `null`.
         * @param success Whether the server request succeeded.
         * @param response The server response map containing a `messages` key.
         * @param errorCode The error code if the request failed.
         * @param errorMessage The error message if the request failed.
         */
        @JvmStatic
        fun handleServerMessagesResponse(callback: Function2<Boolean, List<YIMMessage>?, Unit>, success: Boolean, response: Map<String, Any?>?, errorCode: Int, errorMessage: String) {
            // The early return means only one of the two helpers is scheduled per response.
            if (!success) {
                // A failure is also answered through runDelayed rather than inline, matching the
                // success path.
                _YIMSDK.utils.runDelayed { returnFalseResult(callback) }
                return
            }
            // Parsing happens inside the scheduled task, so a missing messages entry throws there
            // rather than in this call.
            _YIMSDK.utils.runDelayed { returnServerMessages(callback, response) }
        }

        /**
         * Invokes the callback with a `null` message.
         *
         * @param callback The result callback expecting a single [YIMMessage] or `null`.
         */
        @JvmStatic
        fun completeNullMessage(callback: Function1<YIMMessage?, Unit>) {
            // Synchronous and identical in effect to completeNullResult.
            callback(null)
        }

        /**
         * Invokes the callback with the first message from the given list, or `null` if there is none.
         *
         * @param callback The result callback expecting a single [YIMMessage] or `null`.
         * @param messages The list from which to extract the first element.
         */
        @JvmStatic
        fun returnFirstMessage(callback: Function1<YIMMessage?, Unit>, messages: List<YIMMessage>?) {
            // firstOrNull gives null both for a null list and for an empty one, so the callback
            // cannot tell those cases apart.
            callback(messages?.firstOrNull())
        }

        /**
         * Schedules [returnFirstMessage] via [com.privibex.utils._YIMUtils.runDelayed].
         *
         * @param callback The result callback expecting a single [YIMMessage] or `null`.
         * @param messages The list from which to extract the first element.
         */
        @JvmStatic
        fun scheduleFirstMessage(callback: Function1<YIMMessage?, Unit>, messages: List<YIMMessage>?) {
            // The callback is invoked from the task handed to runDelayed, not directly from this
            // call.
            _YIMSDK.utils.runDelayed { returnFirstMessage(callback, messages) }
        }

        /**
         * Invokes the callback with a `null` conversations list.
         *
         * @param callback The result callback expecting a list of [YIMConversation] or `null`.
         */
        @JvmStatic
        fun completeNullRecent(callback: Function1<List<YIMConversation>?, Unit>) {
            // Same body as completeNullList.
            callback(null)
        }

        /**
         * Invokes the callback with a `null` message list.
         *
         * @param callback The result callback expecting a list of [YIMMessage] or `null`.
         */
        @JvmStatic
        fun completeNullUnread(callback: Function1<List<YIMMessage>?, Unit>) {
            // Delivers null rather than an empty list.
            callback(null)
        }

        /**
         * Converts internal [_YIMTable_Message] entities to [YIMMessage] objects and invokes
         * the callback with the result.
         *
         * Unlike [returnReversedMessages], this method does not reverse the list order.
         *
         * @param callback The result callback expecting a list of [YIMMessage].
         * @param entities The internal message entities to convert.
         */
        @JvmStatic
        fun returnMessageList(callback: Function1<List<YIMMessage>?, Unit>, entities: List<_YIMTable_Message>) {
            // The parameter is non-null in the signature, so no !! is needed; an empty input
            // yields an empty result.
            callback(entities.map { YIMMessage(it) })
        }

        /**
         * Invokes the recent conversation listener callback if set.
         */
        @JvmStatic
        fun notifyRecentConversationAgain() {
            // Same behavior as notifyRecentConversation; nothing happens when no listener is
            // registered.
            _YIMCore.listenerManager.callback_recentConversation?.invoke()
        }

        /**
         * Converts the given [_YIMTable_Conversation] entities to [YIMConversation] objects
         * and passes them to the recent conversation update listener callback if set.
         *
         * @param conversations The updated conversations to report.
         */
        @JvmStatic
        fun notifyConversationsRefreshed(conversations: List<_YIMTable_Conversation>?) {
            // As in notifyConversationsUpdated, a null list throws only when an update listener is
            // registered, because the argument is evaluated only after the listener check.
            _YIMCore.listenerManager.callback_recentConversation_update?.invoke(
                conversations!!.map { YIMConversation(it) }
            )
        }

        /**
         * Invokes the callback, if set, with `false`.
         *
         * @param callback The result callback expecting a status Boolean.
         */
        @JvmStatic
        fun returnFalseDeletion(callback: Function1<Boolean, Unit>?) {
            // A null callback makes this do nothing. The other returnFalse helpers that take a
            // nullable Boolean callback share this body.
            callback?.invoke(false)
        }

        /**
         * Invokes the callback, if set, with `false`.
         *
         * @param callback The result callback expecting a status Boolean.
         */
        @JvmStatic
        fun returnFalseSync(callback: Function1<Boolean, Unit>?) {
            // Scheduled by markReadAndQueryConversations when the server reported failure.
            callback?.invoke(false)
        }

        /**
         * Invokes the callback, if set, with `false`.
         *
         * @param callback The result callback expecting a status Boolean.
         */
        @JvmStatic
        fun returnFalseRead(callback: Function1<Boolean, Unit>?) {
            // Scheduled when the server succeeded but the local _markConversationRead returned
            // false.
            callback?.invoke(false)
        }

        /**
         * Invokes the recent conversation listener callback if set.
         */
        @JvmStatic
        fun notifyRecentConversationAfterRead() {
            // Scheduled after a successful local mark, before the conversation query runs.
            _YIMCore.listenerManager.callback_recentConversation?.invoke()
        }

        /**
         * Invokes the callback, if set, with `false`.
         *
         * @param callback The result callback expecting a status Boolean.
         */
        @JvmStatic
        fun returnFalseQuery(callback: Function1<Boolean, Unit>?) {
            // Scheduled when the conversation rows could not be read; that early return also means
            // the true result is never sent.
            callback?.invoke(false)
        }

        /**
         * Converts the given [_YIMTable_Conversation] entities to [YIMConversation] objects
         * and passes them to the recent conversation update listener callback if set.
         *
         * @param conversations The updated conversations to report.
         */
        @JvmStatic
        fun notifyReadConversationsUpdated(conversations: List<_YIMTable_Conversation>?) {
            // Receives the rows read after marking; an empty but non-null list still reaches the
            // listener as an empty list.
            _YIMCore.listenerManager.callback_recentConversation_update?.invoke(
                conversations!!.map { YIMConversation(it) }
            )
        }

        /**
         * Invokes the callback, if set, with `true`.
         *
         * @param callback The result callback expecting a status Boolean.
         */
        @JvmStatic
        fun returnTrueRead(callback: Function1<Boolean, Unit>?) {
            // The final step of a successful read-marking flow, and the only step for conversation
            // types other than P2P and Team.
            callback?.invoke(true)
        }

        /**
         * Handles the server response for marking a conversation as read.
         *
         * For P2P and Team conversations, the conversation is marked as read locally via
         * [_markConversationRead], the recent conversation listener is notified, and the
         * matching conversations are queried from the local database and reported through
         * [notifyReadConversationsUpdated]. Every result is delivered via
         * [com.privibex.utils._YIMUtils.runDelayed].
         *
         * @param conversationType The conversation type (for example P2P or Team).
         * @param manager The message manager that marks the conversation as read.
         * @param conversationID The conversation identifier.
         * @param callback Optional callback invoked with a success Boolean.
         * @param success Whether the server request succeeded.
         * @param response The server response map.
         * @param errorCode The error code if the request failed.
         * @param errorMessage The error message if the request failed.
         */
        @JvmStatic
        fun markReadAndQueryConversations(conversationType: YIMEnum_ConversationType, manager: __YIMMessageManager, conversationID: String, callback: Function1<Boolean, Unit>?, success: Boolean, response: Map<String, Any?>?, errorCode: Int, errorMessage: String) {
            // A failed server request ends the flow before any local change, so nothing is marked
            // read.
            if (!success) {
                _YIMSDK.utils.runDelayed { returnFalseSync(callback) }
                return
            }
            // Only P2P and Team conversations touch local state. Every other type skips to the
            // true result at the end, so the caller sees success with no local mark or query.
            if (listOf(YIMEnum_ConversationType.P2P, YIMEnum_ConversationType.Team).contains(conversationType)) {
                // The third argument is passed as true; a false return stops the flow before
                // listeners are notified or the database is read.
                if (!manager._markConversationRead(conversationType, conversationID, true)) {
                    _YIMSDK.utils.runDelayed { returnFalseRead(callback) }
                    return
                }
                val sdk = _YIMSDK
                // This notification is handed over before the database is read, so it is queued
                // even if the query then fails and the caller receives false.
                sdk.utils.runDelayed { notifyRecentConversationAfterRead() }

                // Selects which stored conversation rows to report as updated after marking.
                val condition: QueryCondition<_YIMTable_Conversation>? = when (conversationType) {
                    YIMEnum_ConversationType.P2P -> {
                        // P2P rows may be stored in either direction, so both are matched: (from =
                        // current user AND to = ID) OR (to = current user AND from = ID). Example:
                        // current user U with ID P matches a row U to P and a row P to U, but not
                        // U to Q.
                        val sentByMe = _YIMTable_Conversation_.fromProperty.equal(sdk.currentUser)
                            .and(_YIMTable_Conversation_.toProperty.equal(conversationID))
                        val sentToMe = _YIMTable_Conversation_.toProperty.equal(sdk.currentUser)
                            .and(_YIMTable_Conversation_.fromProperty.equal(conversationID))
                        val composition = sentByMe.or(sentToMe)
                        // The type filter applies to the whole OR group, so rows of another type
                        // with the same endpoints are excluded.
                        composition.and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))
                    }
                    YIMEnum_ConversationType.Team -> {
                        // A team row is matched by its to side alone, plus the type filter.
                        _YIMTable_Conversation_.toProperty.equal(conversationID)
                            .and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))
                    }
                    else -> {
                        _YIMTable_Conversation_.tIdProperty.isNull()
                    }
                }

                val db: DbStoreRegistry = sdk.db
                // Any exception thrown while opening the store or querying is logged and turned
                // into null, which the caller then sees as false.
                val conversations: List<_YIMTable_Conversation>? = try {
                    // Opens the conversation box on first use, one store per app key and user
                    val box: Box<_YIMTable_Conversation>? = if (sdk.option == null || sdk.context == null) {
                        // Without the SDK option and context no store path can be built, so the
                        // query yields null.
                        sdk.utils.logDebug("DB: Please init First!")
                        null
                    } else if (!_YIMCore.userManager.isLogin()) {
                        // The store path includes the current user, so no store is opened before
                        // login.
                        sdk.utils.logDebug("DB: Please login first!")
                        null
                    } else {
                        // The cache key is the entity class's simple name in lowercase, here
                        // _yimtable_conversation; Locale.ROOT keeps it the same under every device
                        // locale.
                        val key = _YIMTable_Conversation::class.java.simpleName.lowercase(Locale.ROOT)
                        // The registry caches one box per key, so the store is built only the
                        // first time and later calls reuse the cached box.
                        if (!db.boxes.containsKey(key)) {
                            // Example: the folder is the yim entry under the app's files
                            // directory, then appKey, then currentUser; the store itself goes into
                            // a subfolder named after the key.
                            val directory = File("${sdk.context!!.getFileStreamPath("yim")}/${sdk.option!!.appKey}/${sdk.currentUser}")
                            if (!directory.exists()) {
                                // mkdirs also creates any missing parent folders; its result is
                                // not checked.
                                directory.mkdirs()
                            }
                            // Each entity class gets its own store directory below the user
                            // folder.
                            val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(directory.absolutePath + "/" + key)).build()
                            try {
                                // Only a debug configuration starts the object browser and logs
                                // its address. Any exception from starting it is swallowed, so
                                // store setup continues.
                                if (sdk.config.isDebug()) {
                                    sdk.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                                }
                            } catch (e: Exception) {
                                // Failures of the object browser are ignored
                            }
                            // Registering the box here makes this setup branch run only once per
                            // key.
                            db.boxes[key] = store.boxFor(_YIMTable_Conversation::class.java)
                        }
                        // The registry holds boxes of mixed types, so the entry is cast back; a
                        // wrong type yields null through as? rather than throwing.
                        @Suppress("UNCHECKED_CAST")
                        (db.boxes[key] as? Box<_YIMTable_Conversation>)
                    }
                    if (box != null) {
                        val builder = if (condition == null) box.query() else box.query(condition)
                        val query = builder?.build()
                        // ObjectBox find with offset 0 and limit 0 returns all matching rows, not
                        // none.
                        val result = query?.find(0, 0)
                        // The query is closed right after reading to free its resources; the
                        // returned list stays usable.
                        query?.close()
                        result
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    // If localizedMessage is null, string concatenation logs the text null.
                    _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
                    null
                }
                // Only null counts as failure; an empty match list still goes on to the update
                // notification.
                if (conversations == null) {
                    _YIMSDK.utils.runDelayed { returnFalseQuery(callback) }
                    return
                }
                // Handed to runDelayed before the true result below.
                _YIMSDK.utils.runDelayed { notifyReadConversationsUpdated(conversations) }
            }
            // Reached after a successful P2P or Team flow and directly for other types; every
            // early return above replaces it with a false result.
            _YIMSDK.utils.runDelayed { returnTrueRead(callback) }
        }

        /**
         * Invokes the callback, if set, with `false`.
         *
         * @param callback The result callback expecting a status Boolean.
         */
        @JvmStatic
        fun returnFalseMarking(callback: Function1<Boolean, Unit>?) {
            // Same body as returnFalseDeletion; a null callback makes it do nothing.
            callback?.invoke(false)
        }

        /**
         * Invokes the callback, if set, with `false`.
         *
         * @param callback The result callback expecting a status Boolean.
         */
        @JvmStatic
        fun returnFalseCompletion(callback: Function1<Boolean, Unit>?) {
            // Same behavior as returnFalseMarking, with nothing invoked for a null callback.
            callback?.invoke(false)
        }

        /**
         * Invokes the callback, if set, with `false`.
         *
         * @param callback The result callback expecting a status Boolean.
         */
        @JvmStatic
        fun returnFalseClear(callback: Function1<Boolean, Unit>?) {
            // Identical to the other returnFalse helpers.
            callback?.invoke(false)
        }

        /**
         * Invokes the callback, if set, with `false`.
         *
         * @param callback The result callback expecting a status Boolean.
         */
        @JvmStatic
        fun returnFalseOutcome(callback: Function1<Boolean, Unit>?) {
            // Identical to the other returnFalse helpers.
            callback?.invoke(false)
        }

        /**
         * Invokes the recent conversation listener callback if set.
         */
        @JvmStatic
        fun notifyRecentConversationChanged() {
            // Same as notifyRecentConversation; nothing happens without a registered listener.
            _YIMCore.listenerManager.callback_recentConversation?.invoke()
        }

        /**
         * Invokes the callback, if set, with `false`.
         *
         * @param callback The result callback expecting a status Boolean.
         */
        @JvmStatic
        fun returnFalseRefresh(callback: Function1<Boolean, Unit>?) {
            // Identical to the other returnFalse helpers.
            callback?.invoke(false)
        }

        /**
         * Converts the given [_YIMTable_Conversation] entities to [YIMConversation] objects
         * and passes them to the recent conversation update listener callback if set.
         *
         * @param conversations The updated conversations to report.
         */
        @JvmStatic
        fun notifyConversationsChanged(conversations: List<_YIMTable_Conversation>?) {
            // As in notifyConversationsUpdated, the !! throws on a null list only when an update
            // listener is registered.
            _YIMCore.listenerManager.callback_recentConversation_update?.invoke(
                conversations!!.map { YIMConversation(it) }
            )
        }

        /**
         * Invokes the callback, if set, with `true`.
         *
         * @param callback The result callback expecting a status Boolean.
         */
        @JvmStatic
        fun returnTrueOutcome(callback: Function1<Boolean, Unit>?) {
            // Same body as returnTrueRead; a null callback makes it do nothing.
            callback?.invoke(true)
        }
    }

    /*
     * Handles message-level work for the logged-in user: reacting to the result of a revoke request,
     * clearing a conversation's messages locally or on the server, and preparing text, audio, image
     * and video sends. Local work goes through ObjectBox boxes that are opened on first use and cached
     * in the shared registry _YIMSDK.db, with one store per table under a folder for the app key and
     * the current user. Every outcome is handed to callers through _YIMSDK.utils.runDelayed, and each
     * method stops at its first failing step. The send methods only build a YIMAttachment with its
     * type-specific extension and pass everything to the inherited _sendMessage.
     */

    /**
     * Called with the outcome of a revoke request. A failed request reports RevokeRequestFailedCallback.
     * For P2P and Team it then marks the message revoked, recomputes the conversation's last
     * message, schedules a recent-conversations notification, reloads the matching conversation
     * rows and reports them, and any failure along the way ends the method with its own callback.
     * Other conversation types skip all local work and go straight to RevokeTrueCallback. The result,
     * code and message parameters are not read here.
     */
    internal fun processRevokedConversation(conversationType: YIMEnum_ConversationType, messageID: String, conversationID: String, callback: ((Boolean) -> Unit)?, isSuccess: Boolean, result: Map<String, Any?>?, code: Int, message: String) {
        if (!isSuccess) {
            // Reported through runDelayed, the same way as every other outcome in this class.
            _YIMSDK.utils.runDelayed {
                RevokeRequestFailedCallback(callback)()
            }
            
            return
        }
        
        when (conversationType) {
            YIMEnum_ConversationType.P2P,
            YIMEnum_ConversationType.Team -> {
                // Marking comes first. If it fails, the last message is not recomputed and no
                // notification is sent.
                if (!_markConversationRevoke(conversationType = conversationType, messageID = messageID)) {
                    _YIMSDK.utils.runDelayed {
                        RevokeMarkFailedCallback(callback)()
                    }
                    
                    return
                }
                
                // Reached only after a successful mark. A failure here reports RevokeUpdateFailedCallback
                // and skips the reload.
                if (!_YIMCore.conversationManager._updateLastMessage(conversationType = conversationType, conversationID = conversationID)) {
                    _YIMSDK.utils.runDelayed {
                        RevokeUpdateFailedCallback(callback)()
                    }
                    
                    return
                }
                
                // Scheduled before the reload below, so recent-conversation listeners are notified
                // even when that query then fails.
                _YIMSDK.utils.runDelayed {
                    RevokeRecentConversationNotifier()
                }
                
                val condition: QueryCondition<_YIMTable_Conversation>?
                when (conversationType) {
                    YIMEnum_ConversationType.P2P -> {
                        // Matches the P2P row in either direction, (from me and to the peer) or
                        // (to me and from the peer), and then requires the P2P type. With current
                        // user a and peer b, rows a→b and b→a both match.
                        condition = _YIMTable_Conversation_.fromProperty.equal(_YIMSDK.currentUser)
                        .and(_YIMTable_Conversation_.toProperty.equal(conversationID)).or(_YIMTable_Conversation_.toProperty.equal(_YIMSDK.currentUser).and(_YIMTable_Conversation_.fromProperty.equal(conversationID)))
                        .and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))
                    }
                    
                    YIMEnum_ConversationType.Team -> {
                        // Team rows match when toProperty equals the team ID and the type is Team;
                        // the sender is not checked.
                        condition = _YIMTable_Conversation_.toProperty.equal(conversationID).and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))
                    }
                    
                    else -> {
                        condition = _YIMTable_Conversation_.tIdProperty.isNull()
                    }
                }
                
                val db: DbStoreRegistry = _YIMSDK.db
                // Null covers every failure: missing init, no login, or any exception from opening
                // or querying the store, which is logged as DB_q.
                val currentList: List<_YIMTable_Conversation>? = try {
                    val box: Box<_YIMTable_Conversation>? = run {
                        // The context and option are both needed below to build the store path;
                        // without them no box is opened.
                        if (_YIMSDK.option == null || _YIMSDK.context == null) {
                            _YIMSDK.utils.logDebug("DB: Please init First!")
                            return@run null
                        }
                        
                        if (!_YIMCore.userManager.isLogin()) {
                            _YIMSDK.utils.logDebug("DB: Please login first!")
                            return@run null
                        }
                        
                        // The cache key is the lowercased simple class name, which also names the
                        // store folder. For example, _YIMTable_Conversation gives
                        // _yimtable_conversation.
                        val key = _YIMTable_Conversation::class.java.simpleName.lowercase(Locale.ROOT)
                        // Open the store of the current user on first use
                        if (!db.boxes.containsKey(key)) {
                            val context: Context = _YIMSDK.context!!
                            val fileStreamPath = context.getFileStreamPath("yim")
                            val option: YIMOption = _YIMSDK.option!!
                            // With app key k and user u this resolves to <files dir>/yim/k/u, so
                            // each app key and user pairing gets its own folder.
                            val directory = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                            if (!directory.exists()) {
                                directory.mkdirs()
                            }
                            
                            val store: BoxStore = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(directory.absolutePath + "/" + key)).build()
                            // Any failure to start the debug object browser is swallowed, so it
                            // does not stop the box from being cached.
                            try {
                                if (_YIMSDK.config.isDebug()) {
                                    _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                                }
                            } catch (e: Exception) {
                            }
                            
                            // Only the box is kept in the registry; later calls reuse it instead
                            // of building the store again.
                            db.boxes[key] = store.boxFor(_YIMTable_Conversation::class.java)
                        }
                        
                        // Gives null if the registry entry under this key is not a Box.
                        db.boxes[key] as? Box<_YIMTable_Conversation>
                    }
                    
                    if (box == null) {
                        null
                    } else {
                        // A null condition would query the whole box; every branch above assigns
                        // one, so a filtered query is built.
                        val builder: QueryBuilder<_YIMTable_Conversation>? = if (condition == null) box.query() else box.query(condition)
                        val query: Query<_YIMTable_Conversation>? = builder?.build()
                        // ObjectBox treats offset 0 and limit 0 as no paging, so every matching
                        // row is returned.
                        val found: List<_YIMTable_Conversation>? = query?.find(0, 0)
                        // The query is closed right after use to release its native resources; the
                        // returned list is already materialised.
                        query?.close()
                        found
                    }
                } catch (e: Exception) {
                    _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
                    null
                }
                
                // A null list means the reload failed. An empty list is still passed on as an
                // update.
                if (currentList == null) {
                    _YIMSDK.utils.runDelayed {
                        RevokeReloadFailedCallback(callback)()
                    }
                    
                    return
                }
                
                _YIMSDK.utils.runDelayed {
                    RevokeConversationUpdateNotifier(currentList)()
                }
            }
            
            else -> {}
        }
        
        // Reached after a full P2P or Team pass, or immediately for any other conversation type.
        _YIMSDK.utils.runDelayed {
            RevokeTrueCallback(callback)()
        }
    }
    
    /**
     * Deletes every locally stored message of one conversation, then the conversation itself. It
     * does nothing when logged out or for chat rooms. If the box cannot be opened it returns
     * quietly. If removal throws, it logs DB_d and keeps the conversation record.
     */
    override fun clearLocalMessage(conversationType: YIMEnum_ConversationType, conversationID: String) {
        if (!_YIMCore.userManager.isLogin()) {
            return
        }
        
        val db: DbStoreRegistry = _YIMSDK.db
        val condition: QueryCondition<_YIMTable_Message>?
        when (conversationType) {
            YIMEnum_ConversationType.P2P -> {
                // Selects the messages sent in either direction between the current user and the
                // peer. For users a and b, messages a→b and b→a are both selected, limited to the
                // P2P type.
                condition = _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser)
                .and(_YIMTable_Message_.toProperty.equal(conversationID)).or(_YIMTable_Message_.toProperty.equal(_YIMSDK.currentUser).and(_YIMTable_Message_.fromProperty.equal(conversationID)))
                .and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))
            }
            
            YIMEnum_ConversationType.Team -> {
                condition = _YIMTable_Message_.toProperty.equal(conversationID).and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))
            }
            
            // Chat rooms return before any store is opened, so no local messages are removed and
            // the conversation is not deleted.
            YIMEnum_ConversationType.ChatRoom -> {
                return
            }
            
            else -> {
                condition = _YIMTable_Message_.messageIdProperty.isNull()
            }
        }
        
        try {
            // This box is used for removal. It is opened and cached the same way as in
            // processRevokedConversation, under the message table's key.
            val box: Box<_YIMTable_Message>? = run {
                if (_YIMSDK.option == null || _YIMSDK.context == null) {
                    _YIMSDK.utils.logDebug("DB: Please init First!")
                    return@run null
                }
                
                if (!_YIMCore.userManager.isLogin()) {
                    _YIMSDK.utils.logDebug("DB: Please login first!")
                    return@run null
                }
                
                val key = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                // Open the store of the current user on first use
                if (!db.boxes.containsKey(key)) {
                    val context: Context = _YIMSDK.context!!
                    val fileStreamPath = context.getFileStreamPath("yim")
                    val option: YIMOption = _YIMSDK.option!!
                    val directory = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                    if (!directory.exists()) {
                        directory.mkdirs()
                    }
                    
                    val store: BoxStore = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(directory.absolutePath + "/" + key)).build()
                    try {
                        if (_YIMSDK.config.isDebug()) {
                            _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                        }
                    } catch (e: Exception) {
                    }
                    
                    db.boxes[key] = store.boxFor(_YIMTable_Message::class.java)
                }
                
                db.boxes[key] as? Box<_YIMTable_Message>
            }
            // Without a box nothing is removed and the conversation is left in place; the only log
            // is the one written by the box lookup.
            if (box == null) {
                return
            }
            
            // The query result is null if the lookup failed. That failure is logged as DB_q and
            // does not end the method by itself.
            val currentList: List<_YIMTable_Message>? = try {
                val queryBox: Box<_YIMTable_Message>? = run {
                    if (_YIMSDK.option == null || _YIMSDK.context == null) {
                        _YIMSDK.utils.logDebug("DB: Please init First!")
                        return@run null
                    }
                    
                    if (!_YIMCore.userManager.isLogin()) {
                        _YIMSDK.utils.logDebug("DB: Please login first!")
                        return@run null
                    }
                    
                    val key = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                    // Open the store of the current user on first use
                    if (!db.boxes.containsKey(key)) {
                        val context: Context = _YIMSDK.context!!
                        val fileStreamPath = context.getFileStreamPath("yim")
                        val option: YIMOption = _YIMSDK.option!!
                        val directory = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                        if (!directory.exists()) {
                            directory.mkdirs()
                        }
                        
                        val store: BoxStore = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(directory.absolutePath + "/" + key)).build()
                        try {
                            if (_YIMSDK.config.isDebug()) {
                                _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                            }
                        } catch (e: Exception) {
                        }
                        
                        db.boxes[key] = store.boxFor(_YIMTable_Message::class.java)
                    }
                    
                    db.boxes[key] as? Box<_YIMTable_Message>
                }
                
                if (queryBox == null) {
                    null
                } else {
                    val builder: QueryBuilder<_YIMTable_Message>? = if (condition == null) queryBox.query() else queryBox.query(condition)
                    val query: Query<_YIMTable_Message>? = builder?.build()
                    val found: List<_YIMTable_Message>? = query?.find(0, 0)
                    query?.close()
                    found
                }
            } catch (e: Exception) {
                _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
                null
            }
        
            // Removes all matched message rows in one call; an exception here is caught below.
            box.remove(currentList)
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_d: " + e.localizedMessage)
            return
        }
        
        // Runs only when removal did not throw, so the conversation is dropped only after its
        // messages have been removed.
        _YIMCore.conversationManager.delete(conversationType = conversationType, conversationID = conversationID)
    }
    
    /**
     * Asks the server to clear a conversation's history. Callers who are not logged in get
     * ClearServerMessagesNotLoggedInCallback and no request is sent. Otherwise the raw type value and the
     * ID are posted to clearServerHistory, and the reply's success flag, data, code and message go
     * unchanged to ClearServerMessagesResultHandler along with the completion.
     */
    override fun clearServerMessages(conversationType: YIMEnum_ConversationType, conversationID: String, completion: ((Boolean) -> Unit)?) {
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed {
                ClearServerMessagesNotLoggedInCallback(completion)()
            }
            
            return
        }
        
        _YIMSDK.server.emit(
            "clearServerHistory",
            mapOf(
                "conversationType" to conversationType.rawValue,
                "conversationID" to conversationID)) { isSuccess, result, code, message ->
            
            ClearServerMessagesResultHandler(completion)(isSuccess, result, code, message)
        }
    }
    
    /**
     * Text carries no attachment to upload, so no progress callback is passed to _sendMessage.
     */
    override fun sendTextMessage(conversationType: YIMEnum_ConversationType, conversationID: String, content: String, pushOption: YIMPushOption?, success: ((YIMMessage) -> Unit)?, failure: ((Boolean, YIMMessage, Int, String) -> Unit)?) {
        
        _sendMessage(
            conversationType = conversationType,
            conversationID = conversationID,
            messageType = YIMEnum_MessageType.Text,
            content = content,
            option = pushOption,
            function = success,
            function2 = failure)
    }
    

    
    /**
     * Builds an audio attachment that points at the local file and sends it; duration is stored in
     * the audio extension.
     */
    override fun sendAudioMessage(conversationType: YIMEnum_ConversationType, conversationID: String, filePath: String, duration: Long, size: Long?, pushOption: YIMPushOption?, success: ((YIMMessage) -> Unit)?, progress: ((YIMMessage, Long, Long) -> Unit)?, failure: ((Boolean, YIMMessage, Int, String) -> Unit)?) {
        
        val audioExt = YIMAttachmentExt_Audio()
        audioExt.duration = duration
        
        val attachment = YIMAttachment()
        attachment.type = YIMEnum_AttachmentType.Audio
        attachment.url = filePath
        // A null size falls back to the file length, which java.io.File reports as 0 for a missing
        // file.
        attachment.size = size ?: File(filePath).length()
        // The format is the text after the last dot. For example, /a/b.m4a gives m4a, x.tar.gz
        // gives gz, and a path with no dot gives the whole path.
        attachment.format = filePath.split(".").last()
        attachment.ext = audioExt
        
        _sendMessage(
            conversationType = conversationType,
            conversationID = conversationID,
            messageType = YIMEnum_MessageType.Audio,
            attachment = attachment,
            option = pushOption,
            function = success,
            function1 = progress,
            function2 = failure)
    }
    
    /**
     * Follows the same attachment flow as audio, with the compress flag stored in the image
     * extension instead of a duration.
     */
    override fun sendImageMessage(conversationType: YIMEnum_ConversationType, conversationID: String, filePath: String, compress: Boolean, size: Long?, pushOption: YIMPushOption?, success: ((YIMMessage) -> Unit)?, progress: ((YIMMessage, Long, Long) -> Unit)?, failure: ((Boolean, YIMMessage, Int, String) -> Unit)?) {
        
        val imageExt = YIMAttachmentExt_Image()
        imageExt.compress = compress
        
        val attachment = YIMAttachment()
        attachment.type = YIMEnum_AttachmentType.Image
        attachment.url = filePath
        // Uses the same size fallback as audio: the caller's size if given, otherwise the file
        // length.
        attachment.size = size ?: File(filePath).length()
        attachment.format = filePath.split(".").last()
        attachment.ext = imageExt
        
        _sendMessage(
            conversationType = conversationType,
            conversationID = conversationID,
            messageType = YIMEnum_MessageType.Image,
            attachment = attachment,
            option = pushOption,
            function = success,
            function1 = progress,
            function2 = failure)
    }
    
    /**
     * Builds a video attachment carrying a thumbnail, the compress flag and the duration, then
     * sends it like the other media types.
     */
    override fun sendVideoMessage(conversationType: YIMEnum_ConversationType, conversationID: String, filePath: String, compress: Boolean, duration: Long, size: Long?, pushOption: YIMPushOption?, success: ((YIMMessage) -> Unit)?, progress: ((YIMMessage, Long, Long) -> Unit)?, failure: ((Boolean, YIMMessage, Int, String) -> Unit)?) {
        
        val videoExt = YIMAttachmentExt_Video()
        videoExt.compress = compress
        // The thumbnail is taken from the local file here, before _sendMessage is called.
        videoExt.image = _YIMSDK.compress.extractVideoThumbnail(filePath)
        videoExt.duration = duration
        
        val attachment = YIMAttachment()
        attachment.type = YIMEnum_AttachmentType.Video
        attachment.url = filePath
        attachment.size = size ?: File(filePath).length()
        attachment.format = filePath.split(".").last()
        attachment.ext = videoExt
        
        _sendMessage(
            conversationType = conversationType,
            conversationID = conversationID,
            messageType = YIMEnum_MessageType.Video,
            attachment = attachment,
            option = pushOption,
            function = success,
            function1 = progress,
            function2 = failure)
    }

    /*
     * Sends file and custom messages and deletes stored messages on behalf of the signed-in user.
     * Every send is funneled through _sendMessage, which first fetches the recent conversations and
     * then hands the message and its callbacks to sendToConversation. Deletion removes the rows from
     * the message box, counts the messages still left in the conversation, and then either refreshes
     * the conversation's last message and notifies listeners, or deletes the conversation when nothing
     * is left. Each database step opens its ObjectBox box on demand and caches it in DbStoreRegistry
     * under a lowercased class name, so the first access creates the store and later accesses reuse
     * it.
     */

    /**
     * Wraps a local file in a File attachment, then sends it through the shared _sendMessage path
     * with all three callbacks passed through unchanged.
     */
    override fun sendFileMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        filePath: String,
        fileName: String,
        size: Long?,
        option: YIMPushOption?,
        function: Function1<YIMMessage, Unit>?,
        function1: Function3<YIMMessage, Long, Long, Unit>?,
        function2: Function4<Boolean, YIMMessage, Int, String, Unit>?
    ) {
        val fileExt = YIMAttachmentExt_File().apply {
            this.name = fileName
        }
        val attachment = YIMAttachment().apply {
            this.type = YIMEnum_AttachmentType.File
            this.url = filePath
            // A null size falls back to the length on disk, which java.io.File reports as 0 for a
            // missing file.
            this.size = size ?: File(filePath).length()
            // The format is the text after the last dot: "/sdcard/a.tar.gz" gives "gz", while a
            // path with no dot yields the whole path.
            this.format = filePath.split(".").last()
            this.ext = fileExt
        }
        _sendMessage(
            conversationType = conversationType,
            conversationID = conversationID,
            messageType = YIMEnum_MessageType.File,
            attachment = attachment,
            option = option,
            function = function,
            function1 = function1,
            function2 = function2
        )
    }

    /**
     * Sends text content with no attachment; the caller's four-argument callback goes into
     * _sendMessage's function2 slot, and function1 there is left at its default.
     */
    override fun sendCustomMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        content: String,
        option: YIMPushOption?,
        saveLocal: Boolean,
        function: Function1<YIMMessage, Unit>?,
        function1: Function4<Boolean, YIMMessage, Int, String, Unit>?
    ) {
        _sendMessage(
            conversationType = conversationType,
            conversationID = conversationID,
            messageType = YIMEnum_MessageType.Custom,
            content = content,
            option = option,
            function = function,
            saveLocal = saveLocal,
            function2 = function1
        )
    }

    /**
     * Every send passes through here, so any change to the order of sendToConversation's arguments
     * must be matched in this call.
     */
    override fun _sendMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageType: YIMEnum_MessageType,
        content: String?,
        attachment: YIMAttachment?,
        option: YIMPushOption?,
        saveLocal: Boolean,
        function: Function1<YIMMessage, Unit>?,
        function1: Function3<YIMMessage, Long, Long, Unit>?,
        function2: Function4<Boolean, YIMMessage, Int, String, Unit>?
    ) {
        // The send happens inside the callback, only after the recent conversation list is
        // available.
        _YIMCore.conversationManager.queryRecentConversation { conversations ->
            sendToConversation(
                conversationID,
                conversationType,
                messageType,
                content,
                attachment,
                this,
                saveLocal,
                function,
                function2,
                option,
                function1,
                conversations
            )
        }
    }

    /**
     * Wraps the single ID in a one-element list; the login check here is repeated inside
     * deleteLocalMessages.
     */
    override fun deleteLocalMessage(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageID: String
    ) {
        if (_YIMCore.userManager.isLogin()) {
            deleteLocalMessages(conversationType, conversationID, listOf(messageID))
        }
    }

    override fun deleteLocalMessages(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageIDs: List<String>
    ) {
        // Without a logged-in user, currentUser is not meaningful for the queries below, so
        // nothing is touched.
        if (!_YIMCore.userManager.isLogin()) return

        val db = _YIMSDK.db
        // Builds the filter for the rows to delete: the conversation's messages, limited to the
        // given IDs and to this conversation type.
        val messagePredicate: QueryCondition<_YIMTable_Message>? = when (conversationType) {
            // In a private chat, a message belongs to the conversation in either direction. With
            // user "a" and conversationID "b", rows a→b and b→a both match, and the chained and()
            // then narrows that OR to the listed IDs.
            YIMEnum_ConversationType.P2P -> _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser)
                .and(_YIMTable_Message_.toProperty.equal(conversationID))
                .or(
                    _YIMTable_Message_.toProperty.equal(_YIMSDK.currentUser)
                        .and(_YIMTable_Message_.fromProperty.equal(conversationID))
                )
                .and(_YIMTable_Message_.messageIdProperty.oneOf(messageIDs.toTypedArray()))
                .and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))

            // Group messages are all addressed to the group, so matching the recipient alone is
            // enough.
            YIMEnum_ConversationType.Team -> _YIMTable_Message_.toProperty.equal(conversationID)
                .and(_YIMTable_Message_.messageIdProperty.oneOf(messageIDs.toTypedArray()))
                .and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))

            // ChatRoom conversations are never deleted from here; the method returns before any
            // database access.
            YIMEnum_ConversationType.ChatRoom -> return
            else -> _YIMTable_Message_.messageIdProperty.isNull()
        }

        // Remove the matching messages; any failure ends the deletion here.
        try {
            // The box is resolved only after init (option and context present) and login, and each
            // failure is logged and turns into null.
            val box: Box<_YIMTable_Message>? = if (_YIMSDK.option == null || _YIMSDK.context == null) {
                _YIMSDK.utils.logDebug("DB: Please init First!")
                null
            } else if (!_YIMCore.userManager.isLogin()) {
                _YIMSDK.utils.logDebug("DB: Please login first!")
                null
            } else {
                // The cache key is the lowercased entity class name, for example
                // "_YIMTable_Message" becomes "_yimtable_message"; it also names the store's
                // subfolder.
                val key = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                // A store is built only on a cache miss, so each database holds at most one
                // message box for this key.
                if (!db.boxes.containsKey(key)) {
                    val fileStreamPath = _YIMSDK.context!!.getFileStreamPath("yim")
                    val option = _YIMSDK.option!!
                    // Stores sit under the app's files directory as yim/<appKey>/<currentUser>, so
                    // each app key and user keep separate data.
                    val dir = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(dir.absolutePath + "/" + key)).build()
                    try {
                        // When debug is enabled, the ObjectBox browser is started on port 8080 and
                        // its URL is logged; any failure is ignored so the box is still cached.
                        if (_YIMSDK.config.isDebug()) {
                            _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                        }
                    } catch (e: Exception) {
                        // the object browser is only a debugging aid
                    }
                    db.boxes.put(key, store.boxFor(_YIMTable_Message::class.java))
                }
                db.boxes.get(key) as? Box<_YIMTable_Message>
            }
            // Without a box there is nothing to delete and nothing to recount, so the whole method
            // ends here.
            if (box == null) return

            // The box is looked up again the same way; after the first lookup it is a cache hit.
            val messages: List<_YIMTable_Message>? = try {
                val queryBox: Box<_YIMTable_Message>? = if (_YIMSDK.option == null || _YIMSDK.context == null) {
                    _YIMSDK.utils.logDebug("DB: Please init First!")
                    null
                } else if (!_YIMCore.userManager.isLogin()) {
                    _YIMSDK.utils.logDebug("DB: Please login first!")
                    null
                } else {
                    val key = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                    if (!db.boxes.containsKey(key)) {
                        val fileStreamPath = _YIMSDK.context!!.getFileStreamPath("yim")
                        val option = _YIMSDK.option!!
                        val dir = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }
                        val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(dir.absolutePath + "/" + key)).build()
                        try {
                            if (_YIMSDK.config.isDebug()) {
                                _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                            }
                        } catch (e: Exception) {
                            // the object browser is only a debugging aid
                        }
                        db.boxes.put(key, store.boxFor(_YIMTable_Message::class.java))
                    }
                    db.boxes.get(key) as? Box<_YIMTable_Message>
                }
                if (queryBox == null) {
                    null
                } else {
                    // ObjectBox's query(condition) applies the filter, while query() with no
                    // argument would select every row.
                    val builder = if (messagePredicate == null) queryBox.query() else queryBox.query(messagePredicate)
                    val query = builder?.build()
                    // An offset of 0 and a limit of 0 return all matches, because ObjectBox treats
                    // a zero limit as no limit.
                    val found = query?.find(0L, 0L)
                    query?.close()
                    found
                }
            } catch (e: Exception) {
                // A failed query is logged with the tag DB_q and gives null, which then goes into
                // remove.
                _YIMSDK.utils.logDebug("DB_q: ${e.localizedMessage}")
                null
            }
            // Removal must finish before the count below, or the deleted rows would still be
            // counted.
            box.remove(messages)
        } catch (e: Exception) {
            // Any failure while deleting stops the method before the conversation is updated.
            _YIMSDK.utils.logDebug("DB_d: ${e.localizedMessage}")
            return
        }

        val countDb = _YIMSDK.db
        // Same conversation filter as above but without the ID list, so it counts every message
        // still left in the conversation.
        val countPredicate: QueryCondition<_YIMTable_Message>? = when (conversationType) {
            YIMEnum_ConversationType.P2P -> _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser)
                .and(_YIMTable_Message_.toProperty.equal(conversationID))
                .or(
                    _YIMTable_Message_.toProperty.equal(_YIMSDK.currentUser)
                        .and(_YIMTable_Message_.fromProperty.equal(conversationID))
                )
                .and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))

            YIMEnum_ConversationType.Team -> _YIMTable_Message_.toProperty.equal(conversationID)
                .and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))

            else -> _YIMTable_Message_.messageIdProperty.isNull()
        }

        // Messages left in the conversation after the removal.
        val count: Long = try {
            // Failing init or login here makes the count null, and the elvis below then ends the
            // method.
            val countBox: Box<_YIMTable_Message>? = if (_YIMSDK.option == null || _YIMSDK.context == null) {
                _YIMSDK.utils.logDebug("DB: Please init First!")
                null
            } else if (!_YIMCore.userManager.isLogin()) {
                _YIMSDK.utils.logDebug("DB: Please login first!")
                null
            } else {
                val key = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                if (!countDb.boxes.containsKey(key)) {
                    val fileStreamPath = _YIMSDK.context!!.getFileStreamPath("yim")
                    val option = _YIMSDK.option!!
                    val dir = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(dir.absolutePath + "/" + key)).build()
                    try {
                        if (_YIMSDK.config.isDebug()) {
                            _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                        }
                    } catch (e: Exception) {
                        // the object browser is only a debugging aid
                    }
                    countDb.boxes.put(key, store.boxFor(_YIMTable_Message::class.java))
                }
                countDb.boxes.get(key) as? Box<_YIMTable_Message>
            }
            if (countBox != null) {
                val builder = if (countPredicate == null) countBox.query() else countBox.query(countPredicate)
                val query = builder?.build()
                val total = query?.count()
                query?.close()
                total
            } else {
                null
            }
        } catch (e: Exception) {
            // A counting error is logged with DB_c; the null it produces skips all conversation
            // changes.
            _YIMSDK.utils.logDebug("DB_c: ${e.localizedMessage}")
            null
        } ?: return

        // A count of 0 means the conversation is now empty, so it is deleted instead of refreshed.
        if (count > 0L) {
            // The last message is recomputed with the unread count set to Zero; if that update
            // reports false, nothing is notified.
            if (!_YIMCore.conversationManager._updateLastMessage(
                    conversationType,
                    conversationID,
                    _YIMEnum_ConversationUnRead.Zero
                )
            ) return
            // The recent conversation list is notified on a delayed run, not inline.
            _YIMSDK.utils.runDelayed { notifyRecentConversation() }

            // Picks the conversation rows in the same way as the message filters, matching both
            // directions for private chats.
            val conversationPredicate: QueryCondition<_YIMTable_Conversation>? = when (conversationType) {
                YIMEnum_ConversationType.P2P -> _YIMTable_Conversation_.fromProperty.equal(_YIMSDK.currentUser)
                    .and(_YIMTable_Conversation_.toProperty.equal(conversationID))
                    .or(
                        _YIMTable_Conversation_.toProperty.equal(_YIMSDK.currentUser)
                            .and(_YIMTable_Conversation_.fromProperty.equal(conversationID))
                    )
                    .and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))

                YIMEnum_ConversationType.Team -> _YIMTable_Conversation_.toProperty.equal(conversationID)
                    .and(_YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue))

                else -> _YIMTable_Conversation_.tIdProperty.isNull()
            }
            val conversationDb = _YIMSDK.db
            val conversations: List<_YIMTable_Conversation>? = try {
                val conversationBox: Box<_YIMTable_Conversation>? =
                    if (_YIMSDK.option == null || _YIMSDK.context == null) {
                        _YIMSDK.utils.logDebug("DB: Please init First!")
                        null
                    } else if (!_YIMCore.userManager.isLogin()) {
                        _YIMSDK.utils.logDebug("DB: Please login first!")
                        null
                    } else {
                        // Conversation rows live in their own store, keyed by their own lowercased
                        // class name under the same user directory.
                        val key = _YIMTable_Conversation::class.java.simpleName.lowercase(Locale.ROOT)
                        if (!conversationDb.boxes.containsKey(key)) {
                            val fileStreamPath = _YIMSDK.context!!.getFileStreamPath("yim")
                            val option = _YIMSDK.option!!
                            val dir = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                            if (!dir.exists()) {
                                dir.mkdirs()
                            }
                            val store =
                                ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(dir.absolutePath + "/" + key)).build()
                            try {
                                if (_YIMSDK.config.isDebug()) {
                                    _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                                }
                            } catch (e: Exception) {
                                // the object browser is only a debugging aid
                            }
                            conversationDb.boxes
                                .put(key, store.boxFor(_YIMTable_Conversation::class.java))
                        }
                        conversationDb.boxes.get(key) as? Box<_YIMTable_Conversation>
                    }
                // All matching conversation rows are loaded without a limit, so that they can be
                // sent in the update notice.
                if (conversationBox != null) {
                    val builder = if (conversationPredicate == null) conversationBox.query()
                    else conversationBox.query(conversationPredicate)
                    val query = builder?.build()
                    val found = query?.find(0L, 0L)
                    query?.close()
                    found
                } else {
                    null
                }
            } catch (e: Exception) {
                _YIMSDK.utils.logDebug("DB_q: ${e.localizedMessage}")
                null
            }
            // If the query fails, listeners get no update notice.
            if (conversations == null) return
            // The updated conversations are sent to listeners on a delayed run, after the
            // recent-list notice has been scheduled.
            _YIMSDK.utils.runDelayed {
                notifyConversationsUpdated(conversations)
            }
        } else {
            // When no messages remain, the conversation is removed through the conversation
            // manager rather than being refreshed.
            _YIMCore.conversationManager.delete(conversationType, conversationID)
        }
    }

    /*
     * Reads a user's chat messages from a local ObjectBox store or asks the server for them, and
     * delivers every result through a callback. Both local lookups share one lazily built Box for the
     * message table, cached in DbStoreRegistry under the lowercase table class name and stored in a
     * directory per app key and current user. Login is checked on entry. Results and failures are both
     * passed to helper methods through runDelayed, apart from the ChatRoom case, which answers directly.
     * queryLocalMessageByID runs through queryLocalMessagesByIDs with a single ID.
     */

    /**
     * Builds a condition from the conversation type, the time window and the sender filter. It
     * then fetches matches newest first, up to max, and passes that descending list to
     * returnReversedMessages.
     */
    override fun queryLocalMessages(conversationType: YIMEnum_ConversationType, conversationID: String, date: Date?, currentUserOnly: Boolean, limit: Int, queryDirection: YIMEnum_QueryDirection, callback: (List<YIMMessage>) -> Unit) {
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed { QueryLocalMessagesEmpty { callback(it ?: emptyList()) }() }
            return
        }
        // Caps the page size at 100: a limit of 250 becomes 100, and 20 stays 20. Zero passes
        // through unchanged, and find treats a limit of 0 as no limit.
        val max = if (limit > 100) 100 else limit
        val db = _YIMSDK.db
        var qbMessages: List<_YIMTable_Message>? = null
        val timeProperty: Property<_YIMTable_Message>? = _YIMTable_Message_.timeProperty
        val qMessage: QueryCondition<_YIMTable_Message>?

        when (conversationType) {
            YIMEnum_ConversationType.P2P -> {
                // With no date, any row that has a time matches. Old keeps rows strictly earlier
                // than date and any other direction keeps rows strictly later, so a message
                // stamped exactly at date is left out.
                val qA: QueryCondition<_YIMTable_Message> = (if (date == null) {
                    _YIMTable_Message_.timeProperty.notNull()
                } else if (queryDirection == YIMEnum_QueryDirection.Old) {
                    _YIMTable_Message_.timeProperty.less(date.time)
                } else {
                    _YIMTable_Message_.timeProperty.greater(date.time)
                }).and(
                    if (currentUserOnly) {
                        // With currentUserOnly set, only messages the current user sent to the
                        // partner match.
                        _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser).and(_YIMTable_Message_.toProperty.equal(conversationID))
                    } else {
                        // Messages in either direction between the current user and the conversation partner
                        _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser).and(_YIMTable_Message_.toProperty.equal(conversationID)).or(
                            _YIMTable_Message_.toProperty.equal(_YIMSDK.currentUser).and(_YIMTable_Message_.fromProperty.equal(conversationID)))
                    }
                )
                // Filtering on the conversation type keeps P2P and Team rows apart when their IDs
                // coincide.
                qMessage = qA.and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))
            }
            YIMEnum_ConversationType.Team -> {
                 // For groups the to field holds the group ID, so it alone selects the group's
                 // messages.
                 val qA: QueryCondition<_YIMTable_Message> = (if (date == null) {
                     _YIMTable_Message_.timeProperty.notNull()
                 } else if (queryDirection == YIMEnum_QueryDirection.Old) {
                     _YIMTable_Message_.timeProperty.less(date.time)
                 } else {
                     _YIMTable_Message_.timeProperty.greater(date.time)
                 }).and(
                     if(currentUserOnly){
                         // With currentUserOnly set, only the current user's posts to the group
                         // match.
                         _YIMTable_Message_.toProperty.equal(conversationID).and(_YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser))
                     }else{
                         _YIMTable_Message_.toProperty.equal(conversationID)
                     }
                 )
                 qMessage = qA.and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))
            }
            YIMEnum_ConversationType.ChatRoom -> {
                // This is the only path that calls the callback immediately instead of through
                // runDelayed.
                callback(emptyList())
                return
            }
            else -> qMessage = null
        }

        try {
            var box: Box<_YIMTable_Message>? = null
            if (_YIMSDK.option == null || _YIMSDK.context == null) {
                _YIMSDK.utils.logDebug("DB: Please init First!")
            } else if (!_YIMCore.userManager.isLogin()) {
                _YIMSDK.utils.logDebug("DB: Please login first!")
            } else {
                // The lowercase class name is both the registry key and the name of the store's
                // subdirectory.
                val tableName = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                // Only the first lookup for this registry builds a store. Later calls reuse the
                // cached Box.
                if (!db.boxes.containsKey(tableName)) {
                    // One store per app key, user and table
                    val userDir = File("${_YIMSDK.context!!.getFileStreamPath("yim")}/${_YIMSDK.option!!.appKey}/${_YIMSDK.currentUser}")
                    if (!userDir.exists()) {
                        userDir.mkdirs()
                    }
                    // Each store lives at <files>/yim/<appKey>/<currentUser>/<tableName>.
                    val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(userDir.absolutePath + "/" + tableName)).build()
                    try {
                        // In debug builds the object browser starts on port 8080 and its URL is
                        // logged. Any exception it throws is swallowed, so the Box is still
                        // registered.
                        if (_YIMSDK.config.isDebug()) {
                            _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                        }
                    } catch (e: Exception) {
                        // The object browser is optional
                    }
                    db.boxes.put(tableName, store.boxFor(_YIMTable_Message::class.java))
                }
                // The safe cast yields null if the registry holds something else under this key,
                // and that null becomes the failure callback.
                box = db.boxes.get(tableName) as? Box<_YIMTable_Message>
            }
            qbMessages = if (box != null) {
                var builder: QueryBuilder<_YIMTable_Message>? = if (qMessage == null) box.query() else box.query(qMessage)
                if (timeProperty != null) {
                    // Sorting newest first means find(0, max) takes the most recent max matches.
                    // In the newer direction these are the latest messages after date, not the
                    // ones just after it.
                    builder = builder?.orderDesc(timeProperty)
                }
                val query = builder?.build()
                val found = query?.find(0, max.toLong())
                // Closing the query releases its resources as soon as the results are copied out.
                query?.close()
                found
            } else {
                null
            }
        } catch (e: Exception) {
            // Any exception during setup or querying is logged and treated as a failed query.
            _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
            qbMessages = null
        }
        // Null covers both a missing Box and an exception. An empty list counts as success and
        // still reaches returnReversedMessages.
        if (qbMessages == null) {
            _YIMSDK.utils.runDelayed { QueryLocalMessagesFailure { callback(it ?: emptyList()) }() }
            return
        }
        // Copying to a val gives the lambda a stable, non-null reference instead of the mutable
        // var.
        val list = qbMessages
        _YIMSDK.utils.runDelayed { returnReversedMessages(callback, list) }
    }

    /**
     * Query the message from the server.
     *
     * @param conversationID String
     * @param conversationType YIMEnum_ConversationType
     * @param date
     * @param limit Int
     * @param callback 返回是否成功，消息结果
     */
    override fun queryServerMessages(conversationType: YIMEnum_ConversationType, conversationID: String, date: Date?, limit: Int, queryDirection: YIMEnum_QueryDirection, callback: (Boolean, List<YIMMessage>) -> Unit) {
        // When the user is not logged in, the callback goes to returnFalseStatus and no request is
        // sent.
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed { returnFalseStatus { isSuccess, list -> callback(isSuccess, list ?: emptyList()) } }
            return
        }


        // Emits a queryMessages event. A null date is sent as the current time, and the limit is
        // sent uncapped, unlike the local query. The reply is handed on to handleServerMessagesResponse.
        _YIMSDK.server.emit(
            "queryMessages",
            mapOf(
                "conversationType" to conversationType.rawValue,
                "conversationID" to conversationID,
                "time" to (date?: Date()).time,
                "limit" to limit,
                "queryDirection" to queryDirection.rawValue
            ),
        ) { isSuccess, data, code, errorMsg ->
            handleServerMessagesResponse({ ok, list -> callback(ok, list ?: emptyList()) }, isSuccess, data, code, errorMsg)
        }
    }

    /**
     * 查询 消息 根据ID
     */
    override fun queryLocalMessageByID(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageID: String,
        callback: (YIMMessage?) -> Unit
    ) {
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed { QueryNotFoundCallback(callback)() }
            return
        }
        // Wraps the single ID in a list. scheduleFirstMessage receives the resulting list together
        // with the original callback.
        queryLocalMessagesByIDs(conversationType,conversationID, listOf(messageID)){
            scheduleFirstMessage(callback,it)
        }
    }

    /**
     * 查询 消息 根据ID列表
     */
    override fun queryLocalMessagesByIDs(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        messageIDs: List<String>,
        callback: (List<YIMMessage>?) -> Unit
    ) {
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed { QueryLocalMessagesByIdsEmpty(callback)() }
            return
        }
        val db = _YIMSDK.db
        var qbMessages: List<_YIMTable_Message>? = null
        // oneOf matches any listed ID. A duplicated ID still returns its row only once.
        val qMessage: QueryCondition<_YIMTable_Message>? = _YIMTable_Message_.messageIdProperty.oneOf(messageIDs.toTypedArray())
        val timeProperty: Property<_YIMTable_Message>? = _YIMTable_Message_.timeProperty

        try {
            var box: Box<_YIMTable_Message>? = null
            if (_YIMSDK.option == null || _YIMSDK.context == null) {
                _YIMSDK.utils.logDebug("DB: Please init First!")
            } else if (!_YIMCore.userManager.isLogin()) {
                _YIMSDK.utils.logDebug("DB: Please login first!")
            } else {
                val tableName = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                // This is the same lazy setup as in queryLocalMessages, sharing the same registry
                // entry, so whichever query runs first creates the store.
                if (!db.boxes.containsKey(tableName)) {
                    // One store per app key, user and table
                    val userDir = File("${_YIMSDK.context!!.getFileStreamPath("yim")}/${_YIMSDK.option!!.appKey}/${_YIMSDK.currentUser}")
                    if (!userDir.exists()) {
                        userDir.mkdirs()
                    }
                    val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(userDir.absolutePath + "/" + tableName)).build()
                    try {
                        if (_YIMSDK.config.isDebug()) {
                            _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                        }
                    } catch (e: Exception) {
                        // The object browser is optional
                    }
                    db.boxes.put(tableName, store.boxFor(_YIMTable_Message::class.java))
                }
                box = db.boxes.get(tableName) as? Box<_YIMTable_Message>
            }
            qbMessages = if (box != null) {
                var builder: QueryBuilder<_YIMTable_Message>? = if (qMessage == null) box.query() else box.query(qMessage)
                if (timeProperty != null) {
                    // Sorting here is ascending, oldest first, the opposite of queryLocalMessages.
                    builder = builder?.order(timeProperty)
                }
                val query = builder?.build()
                // A limit of 0 returns every match
                val found = query?.find(0, 0)
                query?.close()
                found
            } else {
                null
            }
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
            qbMessages = null
        }
        // Null comes from a missing Box or an exception. Matching no IDs gives an empty list,
        // which still goes to returnMessageList.
        if (qbMessages == null) {
            _YIMSDK.utils.runDelayed { QueryLocalMessagesByIdsFailure(callback)() }
            return
        }
        val list = qbMessages
        _YIMSDK.utils.runDelayed { returnMessageList(callback, list) }
    }

    /*
     * Singleton message manager that keeps messages and conversations in per-user ObjectBox stores and
     * forwards read receipts and revokes to the server. openBox lazily builds one store per entity
     * class under the app key and current user, then caches its Box in the registry map; queryList
     * runs every local query through it. updateMessage overwrites the stored message, refreshes the
     * conversation's last message, then looks up matching conversation rows and notifies listeners on
     * a delayed run. Receipt and revoke calls need a logged-in user, emit a server event and hand the
     * reply to inherited handlers.
     */

    /**
     * 取得实体对应的 Box，首次使用时在当前用户目录下创建数据库；未初始化或未登录时返回 null
     */
    internal fun <T> openBox(db: DbStoreRegistry, entityClass: Class<T>): Box<T>? {
        // A null Box tells every caller to skip its database work; the reason is only logged.
        if (_YIMSDK.option == null || _YIMSDK.context == null) {
            _YIMSDK.utils.logDebug("DB: Please init First!")
            return null
        }
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.logDebug("DB: Please login first!")
            return null
        }
        // The cache key is the lowercased simple class name, e.g. _YIMTable_Message becomes
        // "_yimtable_message", which is also the store's subdirectory name.
        val name = entityClass.simpleName.lowercase(Locale.ROOT)
        // A store is built only on the first request for a name in this registry; later calls
        // reuse the cached Box.
        synchronized(db) { if (!db.boxes.containsKey(name)) {
            val context = _YIMSDK.context!!
            val fileStreamPath = context.getFileStreamPath("yim")
            val option = _YIMSDK.option!!
            // Resulting layout: <app files>/yim/<appKey>/<currentUser>/<entity name>.
            val dir = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(dir.absolutePath + "/" + name)).build()
            // Failure to start the object browser is swallowed, so the store is still cached
            // below.
            try {
                if (_YIMSDK.config.isDebug()) {
                    _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                }
            } catch (e: Exception) {
            }
            db.boxes[name] = store.boxFor(entityClass)
        } }
        // The as? cast yields null rather than throwing if the cached value is not a Box.
        @Suppress("UNCHECKED_CAST")
        return db.boxes[name] as? Box<T>
    }

    /**
     * 按条件查询全部记录；出错时记录日志并返回 null
     */
    internal fun <T> queryList(db: DbStoreRegistry, entityClass: Class<T>, condition: QueryCondition<T>?): List<T>? {
        return try {
            val box = openBox(db, entityClass) ?: return null
            // A null condition queries every row of the entity.
            val query = (if (condition == null) box.query() else box.query(condition))?.build()
            // Offset 0 with limit 0 returns all matching rows; the query is closed before the list
            // is returned.
            val list = query?.find(0L, 0L)
            query?.close()
            list
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
            null
        }
    }

    /**
     * 更新消息
     */
    override fun updateMessage(message: YIMMessage) {
        // Only P2P and Team messages are written or trigger conversation updates.
        if (!(message.conversationType in listOf(YIMEnum_ConversationType.P2P, YIMEnum_ConversationType.Team))) {
            return
        }
        if (_YIMCore.userManager.isLogin()) {
            val db = _YIMSDK.db
            // Looks up the stored row by the message's id so the new entity can take over its
            // database id.
            val messageCondition = _YIMTable_Message_.messageIdProperty.equal(message.id)
            try {
                val box = openBox(db, _YIMTable_Message::class.java)
                if (box != null) {
                    val list = queryList(db, _YIMTable_Message::class.java, messageCondition)
                    if (list != null) {
                        // 沿用已存储记录的 id，使 put 覆盖原记录
                        listOf(_YIMTable_Message(message)).forEachIndexed { index, entity ->
                            entity.tId = list[index].tId
                            // Because the entity carries the existing id, put replaces that row
                            // instead of adding one.
                            box.put(entity)
                        }
                    }
                }
            } catch (e: Exception) {
                _YIMSDK.utils.logDebug("DB_u: " + e.localizedMessage)
            }
            // Runs even when the write above failed, since the catch only logs.
            _YIMCore.conversationManager._updateLastMessage(
                message.conversationType,
                message.conversationID
            )
            _YIMSDK.utils.runDelayed {
                notifyRecentConversationAgain()
            }
            // Picks the conversation rows touched by this message for the update notification.
            val condition: QueryCondition<_YIMTable_Conversation> = when (message.conversationType) {
                YIMEnum_ConversationType.P2P -> {
                    // For P2P, either direction matches: (from me and to peer) or (to me and from
                    // peer), then narrowed by type; the chained calls group left to right.
                    _YIMTable_Conversation_.fromProperty.equal(_YIMSDK.currentUser)
                        .and(_YIMTable_Conversation_.toProperty.equal(message.conversationID))
                        .or(
                            _YIMTable_Conversation_.toProperty.equal(_YIMSDK.currentUser)
                                .and(_YIMTable_Conversation_.fromProperty.equal(message.conversationID))
                        )
                        .and(_YIMTable_Conversation_.conversationTypeProperty.equal(message.conversationType.rawValue))
                }

                YIMEnum_ConversationType.Team -> {
                    // For Team, the conversation's to field holds the team id.
                    _YIMTable_Conversation_.toProperty.equal(message.conversationID)
                        .and(_YIMTable_Conversation_.conversationTypeProperty.equal(message.conversationType.rawValue))
                }

                YIMEnum_ConversationType.ChatRoom -> {
                    _YIMTable_Conversation_.conversationTypeProperty.equal(message.conversationType.rawValue)
                }
                else -> {
                    _YIMTable_Conversation_.tIdProperty.isNull()
                }
            }
            // A failed query returns null and sends no notification; an empty list is still
            // delivered.
            val objectList = queryList(_YIMSDK.db, _YIMTable_Conversation::class.java, condition)
            if (objectList != null) {
                _YIMSDK.utils.runDelayed {
                    RecentConversationUpdateNotifier(objectList)()
                }
            }
        }
    }

    /**
     * 标记消息已读
     */
    override fun sendMessageReceipt(conversationType: YIMEnum_ConversationType, conversationID: String, function: Function1<Boolean, Unit>?) {
        // Without login no request is sent; the callback goes to returnFalseDeletion on a delayed
        // run.
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed {
                returnFalseDeletion(function)
            }
            return
        }
        val body = mapOf(
            "conversationType" to conversationType.rawValue,
            "conversationID" to conversationID
        )
        // The server reply, together with this manager, is passed on unchanged to
        // markReadAndQueryConversations.
        _YIMSDK.server.emit("sendMessageReceipt", body) { isSuccess, data, errorCode, errorMsg ->
            markReadAndQueryConversations(conversationType, this, conversationID, function, isSuccess, data, errorCode, errorMsg)
        }
    }

    /**
     * 撤回消息
     */
    override fun sendMessageRevoke(conversationType: YIMEnum_ConversationType, conversationID: String, messageID: String, function: Function1<Boolean, Unit>?) {
        // Without login no request is sent; the callback goes to RevokeNotLoggedInCallback on a delayed run.
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed {
                RevokeNotLoggedInCallback(function)()
            }
            return
        }
        val body = mapOf(
            "conversationType" to conversationType.rawValue,
            "conversationID" to conversationID,
            "messageID" to messageID
        )
        // The reply goes to processRevokedConversation along with the revoked message id.
        _YIMSDK.server.emit("sendMessageRevoke", body) { isSuccess, data, errorCode, errorMsg ->
            processRevokedConversation(conversationType, messageID, conversationID, function, isSuccess, data, errorCode, errorMsg)
        }
    }

    /*
     * Marks the messages of one conversation as read in a per-user ObjectBox store. messageBox opens
     * that store on first use and caches its message box in the registry's box map, so later queries
     * and writes reuse the same box; it needs SDK init and a logged-in user. queryMessages runs
     * filtered, optionally ordered queries on that box and turns any failure into null.
     * _markConversationRead, for a receipt, first looks at the newest message the current user sent
     * into the conversation. Only if that message is not yet read (or for the reader's own marking)
     * does it load every matching unread message, set it to read and put it back.
     */

    /** Opens (and caches) the message box of the current user; null if the SDK is not ready. **/
    @Suppress("UNCHECKED_CAST")
    private fun messageBox(db: DbStoreRegistry): Box<_YIMTable_Message>? {
        // Both checks run on every call, even when a box is already cached, so after logout every
        // query and update here yields null or false.
        if (_YIMSDK.option == null || _YIMSDK.context == null) {
            _YIMSDK.utils.logDebug("DB: Please init First!")
            return null
        }
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.logDebug("DB: Please login first!")
            return null
        }
        // The lowercased class name is both the cache key and the name of the store's
        // subdirectory.
        val name = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
        if (!db.boxes.containsKey(name)) {
            val fileStreamPath = _YIMSDK.context!!.getFileStreamPath("yim")
            val option = _YIMSDK.option!!
            // The store lives under files/yim/appKey/currentUser, so each app key and user pair
            // gets its own directory.
            val dir = File(fileStreamPath.toString() + "/" + option.appKey + "/" + _YIMSDK.currentUser)
            if (!dir.exists()) {
                dir.mkdirs()
            }
            val store = ObjectBoxStoreFactory.createBoxStoreBuilder().directory(File(dir.absolutePath + "/" + name)).build()
            try {
                // The object browser is started only when debug config is on, and any failure to
                // start it is swallowed so opening the box still succeeds.
                if (_YIMSDK.config.isDebug()) {
                    _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                }
            } catch (_: Exception) {
            }
            db.boxes[name] = store.boxFor(_YIMTable_Message::class.java)
        }
        // The safe cast gives null instead of throwing if the cached value is not a Box.
        return db.boxes[name] as? Box<_YIMTable_Message>
    }

    /** Queries messages; failures are logged and give null. **/
    private fun queryMessages(
        db: DbStoreRegistry,
        condition: QueryCondition<_YIMTable_Message>?,
        order: Property<_YIMTable_Message>?,
        offset: Long,
        limit: Long,
    ): List<_YIMTable_Message>? {
        // The whole body is inside try, so errors from opening the box or running the query are
        // logged with the DB_q prefix and give null, the same result as an SDK that is not ready.
        return try {
            val box = messageBox(db) ?: return null
            // A null condition queries every row in the box.
            var builder = if (condition == null) box.query() else box.query(condition)
            if (order != null) {
                // Descending order means offset 0 and limit 1 return the newest row by that
                // property.
                builder = builder.orderDesc(order)
            }
            val query = builder.build()
            // In ObjectBox a limit of 0 means no limit, which the update paths below use to load
            // every match.
            val result = query.find(offset, limit)
            query.close()
            result
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
            null
        }
    }

    /** Mark all msg's messageState as read in 1 conversation **/
    override fun _markConversationRead(
        conversationType: YIMEnum_ConversationType,
        conversationID: String,
        reverseDirection: Boolean,
    ): Boolean {
        // Chat rooms report success without touching the database.
        if (conversationType == YIMEnum_ConversationType.ChatRoom) {
            return true
        }
        val db = _YIMSDK.db
        // Only messages sent by the current user to conversationID with this conversation type
        // count for the latest-message check.
        val queryLatest =
            _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser).and(
                _YIMTable_Message_.toProperty.equal(conversationID)
            )
                .and(_YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue))
        val resultLatest = queryMessages(db, queryLatest, _YIMTable_Message_.timeProperty, 0, 1)
        // For a receipt, if the user never sent a message into this conversation, the result is
        // false and nothing is updated. The reader (reverseDirection) marks what it received
        // whatever it sent itself.
        if (reverseDirection || !resultLatest.isNullOrEmpty()) {
            when {
                // A newest message already in Success_Read is taken to mean there is nothing left
                // to mark, so the method returns false.
                !reverseDirection && resultLatest!!.first().messageState == YIMEnum_MessageState.Success_Read -> {
                    //is latest message read
                    return false
                }

                else -> {
                    when (conversationType) {
                        YIMEnum_ConversationType.P2P -> {
                            //update all unread
                            val queryAll = (if (reverseDirection) {
                                _YIMTable_Message_.toProperty.equal(_YIMSDK.currentUser).and(
                                    _YIMTable_Message_.fromProperty.equal(conversationID)
                                ).and(
                                    _YIMTable_Message_.conversationTypeProperty.equal(conversationType.rawValue)
                                )
                            } else {
                                _YIMTable_Message_.fromProperty.equal(_YIMSDK.currentUser).and(
                                    _YIMTable_Message_.toProperty.equal(conversationID)
                                )
                                    .or(
                                        _YIMTable_Message_.toProperty.equal(_YIMSDK.currentUser).and(
                                            _YIMTable_Message_.fromProperty.equal(conversationID)
                                        )
                                    )
                            })
                                .and(
                                    _YIMTable_Message_.messageStateProperty.equal(
                                        YIMEnum_MessageState.Success_UnRead.rawValue
                                    )
                                )
                            val updateDb = _YIMSDK.db
                            try {
                                val box = messageBox(updateDb) ?: return false
                                // Offset 0 and limit 0 load all matches. A null result, from an
                                // SDK that is not ready or a failed query, gives false.
                                val unread = queryMessages(updateDb, queryAll, null, 0, 0) ?: return false
                                // onEach changes the loaded objects in place, then each one is put
                                // back on its own. If an exception stops the loop partway, the
                                // earlier puts stay saved and the method returns false.
                                unread.onEach { table ->
                                    table.messageState = YIMEnum_MessageState.Success_Read
                                }.forEachIndexed { index, table ->
                                    table.tId = unread[index].tId
                                    box.put(table)
                                }
                            } catch (e: Exception) {
                                _YIMSDK.utils.logDebug("DB_u: " + e.localizedMessage)
                                return false
                            }
                            return true
                        }

                        YIMEnum_ConversationType.Team -> {
                            //update all unread
                            val queryAll = (if (reverseDirection) {
                                _YIMTable_Message_.toProperty.equal(conversationID)
                                    .and(
                                        _YIMTable_Message_.fromProperty.notEqual(
                                            _YIMSDK.currentUser
                                        )
                                    )
                                    .and(
                                        _YIMTable_Message_.conversationTypeProperty.equal(
                                            conversationType.rawValue
                                        )
                                    )
                            } else {
                                _YIMTable_Message_.toProperty.equal(
                                    conversationID
                                )
                            })
                                .and(
                                    _YIMTable_Message_.messageStateProperty.equal(
                                        YIMEnum_MessageState.Success_UnRead.rawValue
                                    )
                                )
                            val updateDb = _YIMSDK.db
                            try {
                                val box = messageBox(updateDb) ?: return false
                                val unread = queryMessages(updateDb, queryAll, null, 0, 0) ?: return false
                                unread.onEach { table ->
                                    table.messageState = YIMEnum_MessageState.Success_Read
                                }.forEachIndexed { index, table ->
                                    table.tId = unread[index].tId
                                    box.put(table)
                                }
                            } catch (e: Exception) {
                                _YIMSDK.utils.logDebug("DB_u: " + e.localizedMessage)
                                return false
                            }
                            return true
                        }

                        // UnKnown conversations change nothing and fall through to the final return
                        // true. ChatRoom never gets here because of the early return at the top.
                        YIMEnum_ConversationType.UnKnown -> {
                        }

                        YIMEnum_ConversationType.ChatRoom -> {
                        }
                    }
                }
            }
        } else {
            return false
        }
        // Reached only through the empty branches, so those report success even though nothing was
        // written.
        return true
    }

    /*
     * Marks a stored message as revoked in its ObjectBox database and reports whether the change was
     * written. The message's table box is found in a registry keyed by the database handle and a
     * lowercased class name. When the box is missing, it is opened under a per-app-key, per-user
     * directory and cached, so later calls reuse it. The method first queries by message ID to decide
     * whether to act. It then resolves the box again, queries again, flags every match and writes each
     * one back. The class is meant to be used through the lazily created singleton in its companion
     * object.
     */

    // Marks the locally stored message as revoked. Returns false when the message is
    // missing, already revoked, or the database cannot be reached.
    override fun _markConversationRevoke(
        conversationType: YIMEnum_ConversationType,
        messageID: String,
    ): Boolean {
        // Chat room messages are never touched in storage; the call reports success straight away.
        if (conversationType == YIMEnum_ConversationType.ChatRoom) {
            return true
        }
        val sdk = _YIMSDK
        val db = sdk.db
        // Matches records whose messageID equals the argument exactly, so records that share an ID
        // are all found.
        val condition = _YIMTable_Message_.messageIdProperty.equal(messageID)
        val list: List<_YIMTable_Message>? = try {
            var box: Box<_YIMTable_Message>? = null
            // Checks run in order: init first, then login. If either fails, the error is logged
            // and box stays null, so list becomes null and the method ends with false.
            if (sdk.option == null || sdk.context == null) {
                sdk.utils.logDebug("DB: Please init First!")
            } else if (!_YIMCore.userManager.isLogin()) {
                sdk.utils.logDebug("DB: Please login first!")
            } else {
                // The registry key is the entity class's simple name in lowercase, using
                // Locale.ROOT so the result does not depend on the device language; here it is
                // "_yimtable_message".
                val storeKey = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                // The store is built only when this database has no box under the key. This keeps
                // one store per database instead of opening a new one on every call.
                if (!db.boxes.containsKey(storeKey)) {
                    val dbDir =
                        File(sdk.context!!.getFileStreamPath("yim").toString() + "/" + sdk.option!!.appKey + "/" + sdk.currentUser)
                    if (!dbDir.exists()) {
                        dbDir.mkdirs()
                    }

                    val storeDir = File(dbDir.absolutePath + "/" + storeKey)
                    val boxStoreBuilder =
                        ObjectBoxStoreFactory.createBoxStoreBuilder()
                    val boxStore =
                        boxStoreBuilder.directory(storeDir)
                            .build()
                    try {
                        if (sdk.config.isDebug()) {
                            sdk.utils.logDebug(
                                "DebugObjectBrowserUrl:" +
                                        boxStore.startObjectBrowser(8080)
                            )
                        }
                    } catch (e: Exception) {
                        // The object browser is only a debugging aid; failures are ignored.
                    }

                    // Only the box is cached; later lookups reach the store through it.
                    db.boxes[storeKey] = boxStore.boxFor(_YIMTable_Message::class.java)
                }

                val stored = db.boxes[storeKey]
                // Any registry value that is not a Box leaves box null, which gives a null list
                // below.
                box = if (stored is Box<*>) stored as Box<_YIMTable_Message> else null
            }

            if (box != null) {
                val builder =
                    if (null == condition) box.query() else box.query(
                        condition
                    )
                val query = builder?.build()
                // Offset 0 with limit 0 returns every match. The query is closed right after so
                // its resources are released, and the returned list stays usable.
                val found = query?.find(0L, 0L)
                query?.close()
                found
            } else {
                null
            }
        } catch (e: Exception) {
            // Any exception while opening or querying is logged with the DB_q prefix and treated
            // as "no records".
            _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
            null
        }

        // A null or empty result skips the update and falls through to the final false.
        if (list != null && !list.isEmpty()) {
            // Only the first match is checked. If it is already revoked, the call returns false
            // even when other records with the same ID are not.
            if (list.first().isRevoke) {
                return false
            }
            val updateDb = sdk.db
            val updateCondition = _YIMTable_Message_.messageIdProperty.equal(messageID)

            // The update phase resolves the box again with the same init, login and registry
            // steps. The cached box from the first phase is normally found, so no second store is
            // built.
            try {
                var box: Box<_YIMTable_Message>? = null
                if (sdk.option == null || sdk.context == null) {
                    sdk.utils.logDebug("DB: Please init First!")
                } else if (!_YIMCore.userManager.isLogin()) {
                    sdk.utils.logDebug("DB: Please login first!")
                } else {
                    val storeKey = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                    if (!updateDb.boxes
                            .containsKey(storeKey)
                    ) {
                        val dbDir =
                            File(sdk.context!!.getFileStreamPath("yim").toString() + "/" + sdk.option!!.appKey + "/" + sdk.currentUser)
                        if (!dbDir.exists()) {
                            dbDir.mkdirs()
                        }

                        val storeDir = File(dbDir.absolutePath + "/" + storeKey)
                        val boxStoreBuilder =
                            ObjectBoxStoreFactory.createBoxStoreBuilder()
                        val boxStore =
                            boxStoreBuilder.directory(
                                storeDir
                            )
                                .build()
                        try {
                            if (sdk.config.isDebug()) {
                                sdk.utils.logDebug(
                                    "DebugObjectBrowserUrl:" +
                                            boxStore.startObjectBrowser(8080)
                                )
                            }
                        } catch (e: Exception) {
                            // The object browser is only a debugging aid; failures are ignored.
                        }

                        updateDb.boxes[storeKey] = boxStore.boxFor(
                            _YIMTable_Message::class.java
                        )
                    }

                    val stored =
                        updateDb.boxes[storeKey]
                    box = if (stored is Box<*>) stored as Box<_YIMTable_Message> else null
                }

                // If the box cannot be resolved now, nothing is written and the caller gets false.
                if (box == null) {
                    return false
                }

                // The records are loaded again, rather than reusing list, so the entities written
                // back come from this second query.
                val updateList: List<_YIMTable_Message>? = try {
                    var queryBox: Box<_YIMTable_Message>? = null
                    if (sdk.option == null || sdk.context == null) {
                        sdk.utils.logDebug("DB: Please init First!")
                    } else if (!_YIMCore.userManager.isLogin()) {
                        sdk.utils.logDebug("DB: Please login first!")
                    } else {
                        val storeKey = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                        if (!updateDb.boxes
                                .containsKey(storeKey)
                        ) {
                            val dbDir =
                                File(sdk.context!!.getFileStreamPath("yim").toString() + "/" + sdk.option!!.appKey + "/" + sdk.currentUser)
                            if (!dbDir.exists()) {
                                dbDir.mkdirs()
                            }

                            val storeDir = File(dbDir.absolutePath + "/" + storeKey)
                            val boxStoreBuilder =
                                ObjectBoxStoreFactory.createBoxStoreBuilder()
                            val boxStore =
                                boxStoreBuilder.directory(
                                    storeDir
                                )
                                    .build()
                            try {
                                if (sdk.config.isDebug()) {
                                    sdk.utils.logDebug(
                                        "DebugObjectBrowserUrl:" +
                                                boxStore.startObjectBrowser(8080)
                                    )
                                }
                            } catch (e: Exception) {
                                // The object browser is only a debugging aid; failures are ignored.
                            }

                            updateDb.boxes[storeKey] = boxStore.boxFor(
                                _YIMTable_Message::class.java
                            )
                        }

                        val stored: Any? = updateDb.boxes[storeKey]
                        queryBox =
                            if (stored is Box<*>) stored as Box<_YIMTable_Message> else null
                    }

                    if (queryBox != null) {
                        val builder =
                            if (updateCondition == null) queryBox.query() else queryBox.query(
                                updateCondition
                            )
                        val query = builder?.build()
                        val found = query?.find(0L, 0L)
                        query?.close()
                        found
                    } else {
                        null
                    }
                } catch (e: Exception) {
                    _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
                    null
                }

                // A failed second query gives false; an empty result goes on and returns true
                // without writing.
                if (updateList == null) {
                    return false
                }

                // Every record with this message ID is flagged, not just the first.
                val iterator = updateList.iterator()
                while (iterator.hasNext()) {
                    val element = iterator.next()
                    element.isRevoke = true
                }

                updateList.forEachIndexed { index, item ->
                    item.tId = updateList[index].tId
                    // Each flagged entity is stored back with put, one call per record.
                    box.put(item)
                }
                return true
            } catch (e: Exception) {
                // Any exception in the update phase, including one from put, is logged with the
                // DB_u prefix and gives false. Records already put before the failure are not
                // undone here.
                _YIMSDK.utils.logDebug("DB_u: " + e.localizedMessage)
                return false
            }
        }
        return false
    }
}

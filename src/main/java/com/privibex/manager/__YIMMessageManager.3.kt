/*
 * Handles message-level work for the logged-in user: reacting to the result of a revoke request,
 * clearing a conversation's messages locally or on the server, and preparing text, audio, image
 * and video sends. Local work goes through ObjectBox boxes that are opened on first use and cached
 * in the shared registry _YIMSDK.db, with one store per table under a folder for the app key and
 * the current user. Every outcome is handed to callers through _YIMSDK.utils.runDelayed, and each
 * method stops at its first failing step. The send methods only build a YIMAttachment with its
 * type-specific extension and pass everything to the inherited _sendMessage.
 */
package com.privibex.manager

import android.content.Context
import com.fenrerex.DbStoreRegistry
import com.fenrerex.ObjectBoxStoreFactory
import com.privibex.core.___YIMMessageManager
import com.privibex.core._YIMCore
import com.privibex.model.YIMAttachment
import com.privibex.model.YIMAttachmentExt_Audio
import com.privibex.model.YIMAttachmentExt_Image
import com.privibex.model.YIMAttachmentExt_Video
import com.privibex.model.YIMEnum_AttachmentType
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_MessageType
import com.privibex.model.YIMOption
import com.privibex.model.YIMPushOption
import com.privibex.model._YIMSDK
import com.privibex.utils._YIMTable_Conversation
import com.privibex.utils._YIMTable_Conversation_
import com.privibex.utils._YIMTable_Message
import com.privibex.utils._YIMTable_Message_
import io.objectbox.Box
import io.objectbox.BoxStore
import io.objectbox.query.Query
import io.objectbox.query.QueryBuilder
import io.objectbox.query.QueryCondition
import java.io.File
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import kotlin.Lazy
import kotlin.lazy

/**
 * Subclass of ___YIMMessageManager that overrides the clearing and sending entry points; it is
 * normally reached through the companion's instance property.
 */
internal class __YIMMessageManager: ___YIMMessageManager() {
    
    companion object {
        /**
         * Created on the first read of instance. SYNCHRONIZED mode ensures concurrent first reads
         * build only one object, and every later read returns that same object.
         */
        private val instanceLazy: Lazy<__YIMMessageManager> = lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) { __YIMMessageManager() }
        
        internal val instance: __YIMMessageManager
            get() {
                return instanceLazy.value
            }
    }
    
    
    
    /**
     * Called with the outcome of a revoke request. A failed request reports revokeRequestFailed.
     * For P2P and Team it then marks the message revoked, recomputes the conversation's last
     * message, schedules a recent-conversations notification, reloads the matching conversation
     * rows and reports them, and any failure along the way ends the method with its own callback.
     * Other conversation types skip all local work and go straight to revokeFinished. The result,
     * code and message parameters are not read here.
     */
    internal fun processRevokedConversation(conversationType: YIMEnum_ConversationType, messageID: String, conversationID: String, callback: ((Any?) -> Unit)?, isSuccess: Boolean, result: Map<String, Any>?, code: Int, message: String) {
        if (!isSuccess) {
            // Reported through runDelayed, the same way as every other outcome in this class.
            _YIMSDK.utils.runDelayed {
                revokeRequestFailed(callback)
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
                        revokeMarkFailed(callback)
                    }
                    
                    return
                }
                
                // Reached only after a successful mark. A failure here reports revokeUpdateFailed
                // and skips the reload.
                if (!_YIMCore.conversationManager._updateLastMessage(conversationType = conversationType, conversationID = conversationID)) {
                    _YIMSDK.utils.runDelayed {
                        revokeUpdateFailed(callback)
                    }
                    
                    return
                }
                
                // Scheduled before the reload below, so recent-conversation listeners are notified
                // even when that query then fails.
                _YIMSDK.utils.runDelayed {
                    notifyRecentConversations()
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
                        condition = _YIMTable_Conversation_.conversationIdProperty.isNull()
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
                            _YIMSDK.utils.logError("DB: Please init First!")
                            return@run null
                        }
                        
                        if (!_YIMCore.userManager.isLogin()) {
                            _YIMSDK.utils.logError("DB: Please login first!")
                            return@run null
                        }
                        
                        // The cache key is the lowercased simple class name, which also names the
                        // store folder. For example, _YIMTable_Conversation gives
                        // _yimtable_conversation.
                        val key = _YIMTable_Conversation::class.java.simpleName.lowercase(Locale.ROOT)
                        // Open the store of the current user on first use
                        if (!db.stores.containsKey(key)) {
                            val context: Context = _YIMSDK.context!!
                            val fileStreamPath = context.getFileStreamPath("yim")
                            val option: YIMOption = _YIMSDK.option!!
                            // With app key k and user u this resolves to <files dir>/yim/k/u, so
                            // each app key and user pairing gets its own folder.
                            val directory = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                            if (!directory.exists()) {
                                directory.mkdirs()
                            }
                            
                            val store: BoxStore = ObjectBoxStoreFactory.builder().directory(File(directory.absolutePath + "/" + key)).build()
                            // Any failure to start the debug object browser is swallowed, so it
                            // does not stop the box from being cached.
                            try {
                                if (_YIMSDK.config.isDebug) {
                                    _YIMSDK.utils.logError("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                                }
                            } catch (e: Exception) {
                            }
                            
                            // Only the box is kept in the registry; later calls reuse it instead
                            // of building the store again.
                            db.stores[key] = store.boxFor(_YIMTable_Conversation::class.java)
                        }
                        
                        // Gives null if the registry entry under this key is not a Box.
                        db.stores[key] as? Box<_YIMTable_Conversation>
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
                    _YIMSDK.utils.logError("DB_q: " + e.localizedMessage)
                    null
                }
                
                // A null list means the reload failed. An empty list is still passed on as an
                // update.
                if (currentList == null) {
                    _YIMSDK.utils.runDelayed {
                        revokeQueryFailed(callback)
                    }
                    
                    return
                }
                
                _YIMSDK.utils.runDelayed {
                    notifyConversationsUpdated(list = currentList)
                }
            }
            
            else -> {}
        }
        
        // Reached after a full P2P or Team pass, or immediately for any other conversation type.
        _YIMSDK.utils.runDelayed {
            revokeFinished(callback)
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
                    _YIMSDK.utils.logError("DB: Please init First!")
                    return@run null
                }
                
                if (!_YIMCore.userManager.isLogin()) {
                    _YIMSDK.utils.logError("DB: Please login first!")
                    return@run null
                }
                
                val key = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                // Open the store of the current user on first use
                if (!db.stores.containsKey(key)) {
                    val context: Context = _YIMSDK.context!!
                    val fileStreamPath = context.getFileStreamPath("yim")
                    val option: YIMOption = _YIMSDK.option!!
                    val directory = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                    if (!directory.exists()) {
                        directory.mkdirs()
                    }
                    
                    val store: BoxStore = ObjectBoxStoreFactory.builder().directory(File(directory.absolutePath + "/" + key)).build()
                    try {
                        if (_YIMSDK.config.isDebug) {
                            _YIMSDK.utils.logError("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                        }
                    } catch (e: Exception) {
                    }
                    
                    db.stores[key] = store.boxFor(_YIMTable_Message::class.java)
                }
                
                db.stores[key] as? Box<_YIMTable_Message>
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
                        _YIMSDK.utils.logError("DB: Please init First!")
                        return@run null
                    }
                    
                    if (!_YIMCore.userManager.isLogin()) {
                        _YIMSDK.utils.logError("DB: Please login first!")
                        return@run null
                    }
                    
                    val key = _YIMTable_Message::class.java.simpleName.lowercase(Locale.ROOT)
                    // Open the store of the current user on first use
                    if (!db.stores.containsKey(key)) {
                        val context: Context = _YIMSDK.context!!
                        val fileStreamPath = context.getFileStreamPath("yim")
                        val option: YIMOption = _YIMSDK.option!!
                        val directory = File("$fileStreamPath/${option.appKey}/${_YIMSDK.currentUser}")
                        if (!directory.exists()) {
                            directory.mkdirs()
                        }
                        
                        val store: BoxStore = ObjectBoxStoreFactory.builder().directory(File(directory.absolutePath + "/" + key)).build()
                        try {
                            if (_YIMSDK.config.isDebug) {
                                _YIMSDK.utils.logError("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                            }
                        } catch (e: Exception) {
                        }
                        
                        db.stores[key] = store.boxFor(_YIMTable_Message::class.java)
                    }
                    
                    db.stores[key] as? Box<_YIMTable_Message>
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
                _YIMSDK.utils.logError("DB_q: " + e.localizedMessage)
                null
            }
        
            // Removes all matched message rows in one call; an exception here is caught below.
            box.remove(currentList)
        } catch (e: Exception) {
            _YIMSDK.utils.logError("DB_d: " + e.localizedMessage)
            return
        }
        
        // Runs only when removal did not throw, so the conversation is dropped only after its
        // messages have been removed.
        _YIMCore.conversationManager.delete(conversationType = conversationType, conversationID = conversationID)
    }
    
    /**
     * Asks the server to clear a conversation's history. Callers who are not logged in get
     * clearServerMessagesNotLoggedIn and no request is sent. Otherwise the raw type value and the
     * ID are posted to clearServerHistory, and the reply's success flag, data, code and message go
     * unchanged to clearServerMessagesResult along with the completion.
     */
    override fun clearServerMessages(conversationType: YIMEnum_ConversationType, conversationID: String, completion: ((Any?) -> Unit)?) {
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.runDelayed {
                clearServerMessagesNotLoggedIn(completion)
            }
            
            return
        }
        
        _YIMSDK.server._post(
            urlRoutePath = "clearServerHistory",
            parameter = mapOf(
                "conversationType" to conversationType.rawValue,
                "conversationID" to conversationID)) { isSuccess, result, code, message ->
            
            clearServerMessagesResult(callback = completion, isSuccess = isSuccess, result = result, code = code, message = message)
        }
    }
    
    /**
     * Text carries no attachment to upload, so no progress callback is passed to _sendMessage.
     */
    override fun sendTextMessage(conversationType: YIMEnum_ConversationType, conversationID: String, content: String, pushOption: YIMPushOption?, success: ((Any?) -> Unit)?, failure: ((Any?, Any?, Any?, Any?) -> Unit)?) {
        
        _sendMessage(
            conversationType = conversationType,
            conversationID = conversationID,
            messageType = YIMEnum_MessageType.Text,
            text = content,
            pushOption = pushOption,
            success = success,
            failure = failure)
    }
    

    
    /**
     * Builds an audio attachment that points at the local file and sends it; duration is stored in
     * the audio extension.
     */
    override fun sendAudioMessage(conversationType: YIMEnum_ConversationType, conversationID: String, filePath: String, duration: Long, size: Long?, pushOption: YIMPushOption?, success: ((Any?) -> Unit)?, progress: ((Any?, Any?, Any?) -> Unit)?, failure: ((Any?, Any?, Any?, Any?) -> Unit)?) {
        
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
            pushOption = pushOption,
            success = success,
            progress = progress,
            failure = failure)
    }
    
    /**
     * Follows the same attachment flow as audio, with the compress flag stored in the image
     * extension instead of a duration.
     */
    override fun sendImageMessage(conversationType: YIMEnum_ConversationType, conversationID: String, filePath: String, compress: Boolean, size: Long?, pushOption: YIMPushOption?, success: ((Any?) -> Unit)?, progress: ((Any?, Any?, Any?) -> Unit)?, failure: ((Any?, Any?, Any?, Any?) -> Unit)?) {
        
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
            pushOption = pushOption,
            success = success,
            progress = progress,
            failure = failure)
    }
    
    /**
     * Builds a video attachment carrying a thumbnail, the compress flag and the duration, then
     * sends it like the other media types.
     */
    override fun sendVideoMessage(conversationType: YIMEnum_ConversationType, conversationID: String, filePath: String, compress: Boolean, duration: Long, size: Long?, pushOption: YIMPushOption?, success: ((Any?) -> Unit)?, progress: ((Any?, Any?, Any?) -> Unit)?, failure: ((Any?, Any?, Any?, Any?) -> Unit)?) {
        
        val videoExt = YIMAttachmentExt_Video()
        videoExt.compress = compress
        // The thumbnail is taken from the local file here, before _sendMessage is called.
        videoExt.image = _YIMSDK.compress.videoThumbnail(videoPath = filePath)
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
            pushOption = pushOption,
            success = success,
            progress = progress,
            failure = failure)
    }
    
}

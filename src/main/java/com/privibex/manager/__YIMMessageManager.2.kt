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
package com.privibex.manager

import com.fenrerex.DbStoreRegistry
import com.fenrerex.ObjectBoxStoreFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privibex.core._YIMCore
import com.privibex.core.___YIMMessageManager
import com.privibex.model.YIMAttachment
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_MessageType
import com.privibex.model.YIMMessage
import com.privibex.model.YIMPushOption
import com.privibex.model._YIMSDK
import com.privibex.utils._YIMTable_Conversation
import com.privibex.utils._YIMTable_Conversation_
import com.privibex.utils._YIMTable_Message
import io.objectbox.Box
import io.objectbox.query.QueryCondition
import java.io.File
import java.util.Locale
import kotlin.LazyThreadSafetyMode
import kotlin.Lazy
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function3
import kotlin.jvm.functions.Function4

/**
 * Declares no instance members of its own; every helper lives in the companion and takes the
 * manager as a parameter when it needs one.
 */
class __YIMMessageManager: ___YIMMessageManager() {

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
         * Sends a message to the conversation with the given ID, taking the recipient info
         * from the last message of the matching cached conversation if there is one.
         */
        @JvmStatic
        fun sendToConversation(conversationID: String, conversationType: YIMEnum_ConversationType, messageType: YIMEnum_MessageType, content: String?, attachment: YIMAttachment?, manager: __YIMMessageManager, success: Boolean, error: Function1<Any?, Unit>?, response: Function4<Any?, Any?, Any?, Any?, Unit>?, pushOption: YIMPushOption?, serverHook: Function3<Any?, Any?, Any?, Unit>?, cachedConversations: List<YIMConversation>?) {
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
                            sendMessage(conversationType, messageType, content, attachment, conversationID, manager, success, error, response, pushOption, serverHook, conversation.lastMessage.toInfo, null)
                        }
                        else {
                            sendMessage(conversationType, messageType, content, attachment, conversationID, manager, success, error, response, pushOption, serverHook, conversation.lastMessage.fromInfo, null)
                        }
                    }
                    else -> {
                        // Every non-P2P type uses the last message's toInfo regardless of who sent
                        // it.
                        sendMessage(conversationType, messageType, content, attachment, conversationID, manager, success, error, response, pushOption, serverHook, conversation.lastMessage.toInfo, null)
                    }
                }
            }
            else {
                // With no cached match, null is passed as the recipient info.
                sendMessage(conversationType, messageType, content, attachment, conversationID, manager, success, error, response, pushOption, serverHook, null, null)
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
        fun returnReversedMessages(callback: Function1<List<YIMMessage>?, Unit>, entities: List<_YIMTable_Message>?) {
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
            // Scheduled by queryServerMessages2 when the server request failed, so the callback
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
        fun returnServerMessages(callback: Function2<Boolean, List<YIMMessage>?, Unit>, response: Map<String, Any>?) {
            // The status is fixed at true because this helper is reached only after
            // queryServerMessages2 has seen a successful response.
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
        fun queryServerMessages2(callback: Function2<Boolean, List<YIMMessage>?, Unit>, success: Boolean, response: Map<String, Any>?, errorCode: Int, errorMessage: String) {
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
        fun markReadAndQueryConversations(conversationType: YIMEnum_ConversationType, manager: __YIMMessageManager, conversationID: String, callback: Function1<Boolean, Unit>?, success: Boolean, response: Map<String, Any>?, errorCode: Int, errorMessage: String) {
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
                        val fromCondEqCur = _YIMTable_Conversation_.fromProperty.equal(sdk.currentUser)
                            .and(_YIMTable_Conversation_.toProperty.equal(conversationID))
                        val cur = _YIMTable_Conversation_.toProperty.equal(sdk.currentUser)
                            .and(_YIMTable_Conversation_.fromProperty.equal(conversationID))
                        val composition = fromCondEqCur.or(cur)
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
                        sdk.utils.e("DB: Please init First!")
                        null
                    } else if (!_YIMCore.userManager.isLogin()) {
                        // The store path includes the current user, so no store is opened before
                        // login.
                        sdk.utils.e("DB: Please login first!")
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
                            val store = ObjectBoxStoreFactory.builder().directory(File(directory.absolutePath + "/" + key)).build()
                            try {
                                // Only a debug configuration starts the object browser and logs
                                // its address. Any exception from starting it is swallowed, so
                                // store setup continues.
                                if (sdk.config.isDebug()) {
                                    sdk.utils.e("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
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
                    _YIMSDK.utils.e("DB_q: " + e.localizedMessage)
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

}

/*
 * Keeps one encrypted socket.io connection to the chat server, drives login, heartbeat-based
 * reconnection and request/acknowledge calls, and mirrors server pushes into per-user ObjectBox
 * stores. `init` stores credentials and calls `connect`, which opens a websocket and routes every
 * `server` event through `onServerData` into `onServer`. The `loginSuccess` branch starts a
 * 5-second heartbeat that rebuilds the socket whenever the connection drops. It also pulls
 * conversation history, which `handleServerMessages` writes through the `boxOf` helpers.
 * `loginFinished` is shared by the login timeout, `onDisconnect` and `loginSuccess`, so whichever
 * runs first decides the login result.
 */
package com.privibex.utils

import com.fenrerex.BaseEntity
import com.fenrerex.ObjectBoxStoreFactory
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.privibex.core._YIMCore
import com.privibex.model.YIMBroadcastMessage
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_EventOnline
import com.privibex.model.YIMEnum_LoginResult
import com.privibex.model.YIMEnum_MessageState
import com.privibex.model.YIMEnum_OnlineState
import com.privibex.model.YIMMessage
import com.privibex.model.YIMNotificationMessage
import com.privibex.model.YIMPushMessage
import com.privibex.model.YIMResult
import com.privibex.model.YIMRevokeMessage
import com.privibex.model.YIMUser
import com.privibex.model._YIMEnum_ConversationUnRead
import com.privibex.model._YIMSDK
import io.objectbox.Box
import io.objectbox.query.QueryCondition
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import okhttp3.OkHttpClient
import org.json.JSONObject
import java.io.File
import java.security.KeyStore
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.concurrent.thread

class _YIMServer {
    /**
     * Held only until the login outcome is known; both `handleLoginFailure` and the `loginSuccess`
     * branch clear it right after invoking it, so it fires at most once per `init`.
     */
    private var loginCallback: ((YIMResult<YIMEnum_LoginResult>) -> Unit)? = null
    var socket: Socket? = null
        private set
    /**
     * Periodic connection check created on `loginSuccess`; it keeps running across
     * `closeSocket(true)` and is cancelled only by `closeSocket(false)` or by a new
     * `loginSuccess`.
     */
    private var heartbeatTimer: Timer? = null
    /**
     * One-shot timer armed by `init`; cancelled by `loginSuccess` or `closeSocket(false)`,
     * otherwise it reports "Login timeout".
     */
    private var loginTimeoutTimer: Timer? = null
    /**
     * Set by whichever of success, failure, timeout or disconnect arrives first; later outcomes
     * see it and return, including a repeated `loginSuccess` after a heartbeat reconnect.
     */
    private var loginFinished: Boolean = false
    /**
     * Sent with every connection attempt, including heartbeat reconnects, so it must stay set for
     * the whole session.
     */
    private var token: String? = null
    /**
     * True from the heartbeat tick that finds the connection down until a later tick finds it up
     * again; it stops the heartbeat from starting a second reconnect while one is pending.
     */
    var reconnecting = false
    /**
     * Id of the most recent message passed to `handleServerMessages`; it only filters back-to-back
     * repeats, and the store count check catches the rest.
     */
    var lastMessageId: String = ""

    /**
     * Builds a fresh socket with the current user, token and app key in its handshake query,
     * installs the event handlers and starts connecting; `isReconnect` is sent as "1" or "0" so
     * the server can tell a heartbeat reconnect from a first login.
     */
    internal fun connect(isReconnect: Boolean) {
        val options = IO.Options()
        val timeOut = _YIMSDK.config.timeout()
        // Websocket only, with no HTTP long-polling fallback.
        options.transports = arrayOf("websocket")
        options.timeout = timeOut.toLong()
        // Built-in reconnection is off because the heartbeat in `onServer` closes and reopens the
        // socket itself.
        options.reconnection = false
        // The handshake parameters are serialized to JSON, encrypted, and sent as the single query
        // parameter `query`.
        options.query = "query=" + _YIMSDK.utils.encryptContent(
            _YIMSDK.utils.toJsonWithoutTid(
                mapOf(
                    "accid" to _YIMSDK.currentUser,
                    "token" to this.token,
                    "appKey" to (_YIMSDK.option?.appKey ?: ""),
                    "device" to "android",
                    "isReconnect" to if (isReconnect) "1" else "0",
                    "version" to _YIMSDK.config.version().toString(),
                    "packageName" to (_YIMSDK.context?.packageName ?: ""),
                )
            )
        )
        // Initializing with a null KeyStore loads the platform's default trust anchors; the first
        // X509 trust manager is then paired with the default SSL socket factory for OkHttp.
        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(null as KeyStore?)
        val trustManager = trustManagerFactory.trustManagers.first { it is X509TrustManager } as X509TrustManager
        // 创建一个OkHttpClient对象
        val okHttpClient = OkHttpClient.Builder()
            .sslSocketFactory(SSLSocketFactory.getDefault() as SSLSocketFactory, trustManager)
            .connectTimeout(timeOut.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(timeOut.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(timeOut.toLong(), TimeUnit.MILLISECONDS)
            .build()
        // These setters change process-wide defaults of the socket.io client, so every socket
        // created afterwards in the process uses this OkHttp client and its timeouts.
        IO.setDefaultOkHttpCallFactory(okHttpClient)
        IO.setDefaultOkHttpWebSocketFactory(okHttpClient)
        // Each call replaces `socket`, so callers close the previous one first; `init` does this
        // with `closeSocket(false)` and the heartbeat with `closeSocket(true)`.
        this.socket = IO.socket(_YIMSDK.config.serverUrl(), options)
        this.socket!!.on("connect") { args -> this.onConnect(args) }
        this.socket!!.on("reconnect") { args -> this.onReconnect(args) }
        this.socket!!.on("connecting") { args -> this.onConnecting(args) }
        this.socket!!.on("connect_timeout") { args -> this.onConnectTimeout(args) }
        this.socket!!.on("connect_error") { args -> this.onConnectError(args) }
        // A disconnect before login completes becomes a login failure; after login,
        // `handleLoginFailure` returns early and recovery is left to the heartbeat.
        this.socket!!.on("disconnect") { args -> this.onDisconnect(this, args) }
        // All server pushes arrive on the single `server` event; `onServerData` decrypts them and
        // dispatches by their inner event name.
        this.socket!!.on("server") { args -> this.onServerData(args) }
        this.socket!!.connect()
    }

    /**
     * Removes all listeners and disconnects the current socket; `clearCache` true leaves the
     * heartbeat and login-timeout timers running (the heartbeat depends on this while
     * reconnecting), false cancels them as well.
     */
    fun closeSocket(clearCache: Boolean) {
        // This path is taken from inside the heartbeat's own task, so cancelling `heartbeatTimer`
        // here would stop the reconnect loop.
        if (clearCache) {
            this.socket?.off()
            this.socket?.disconnect()
            this.socket = null
        } else {
            this.heartbeatTimer?.cancel()
            this.heartbeatTimer = null
            this.loginTimeoutTimer?.cancel()
            this.loginTimeoutTimer = null
            this.socket?.off()
            this.socket?.disconnect()
            this.socket = null
        }
    }

    /**
     * Starts a login: rejects it when a user is already set, records the user and token, rebuilds
     * the socket and arms the login timeout; the result arrives later through `loginCallback`.
     */
    fun init(
        user: String,
        token: String,
        loginCallback: ((YIMResult<YIMEnum_LoginResult>) -> Unit)?
    ) {
        // A second `init` while a user is set fails at once with "Repeated login" and leaves the
        // existing session untouched.
        if (_YIMSDK.currentUser != null) {
            _YIMSDK.utils.runSafely {
                loginCallback?.invoke(YIMResult(YIMEnum_LoginResult.Exception, "Repeated login"))
            }
            return
        }
        // Both flags are reset so the new session's first outcome and first heartbeat start from a
        // clean state.
        this.loginFinished = false
        this.reconnecting = false
        this.loginCallback = loginCallback
        // `currentUser` must be set before `connect`, because `connect` reads it into the
        // handshake query as `accid`.
        _YIMSDK.currentUser = user
        this.token = token
        // Drops any socket and timers left over from a previous session before opening the new
        // connection.
        this.closeSocket(false)
        this.connect(false)
        // If no `loginSuccess` arrives within the configured timeout, `handleLoginFailure` reports
        // "Login timeout"; when success came first, `loginFinished` makes that call a no-op.
        thread {
            // 登录超时
            this.loginTimeoutTimer = _YIMSDK.service.startTimer(object : TimerTask() {
                override fun run() {
                    handleLoginFailure("Login timeout")
                }
            }, _YIMSDK.config.timeout().toLong())
        }
    }

    /**
     * Sends one encrypted request as a `client` event and reports through `callback(success, data,
     * code, msg)`. The local flag `responseCallback` makes the first of ack, timeout, cancel or
     * exception the only one to call back. While logged in but disconnected, a request is retried
     * once after 9 seconds before it gives up.
     */
    fun emit(
        event: String,
        data: Map<String, Any?>? = null,
        cancelOnDisconnect: Boolean = false,
        callback: ((Boolean, Map<String, Any?>?, Int, String) -> Unit)? = null
    ) {
        _YIMSDK.utils.logDebug(
            "[emit_request]: \n\tevent: $event\n\tdata: ${
                _YIMSDK.utils.toJsonWithoutTid(data ?: mapOf<String, Any?>())
            }"
        )
        // Captured by the timeout task and the ack lambda, which may run on other threads; each
        // path tests and sets it in one atomic step before calling back.
        val responseCallback = AtomicBoolean(false)
        try {
            // Not logged in at all: the callback gets false with code 0 and no request is sent or
            // retried.
            if (!_YIMCore.userManager.isLogin()) {
                if (responseCallback.getAndSet(true)) {
                    return
                }
                _YIMSDK.utils.logDebug("[emit_response_cancel]: \n\tevent: $event")
                try {
                    callback?.invoke(false, null, 0, "Please login first!")
                } catch (e: Exception) {
                    // Nothing
                }
                return
            }
            // The connected case: the timeout task is armed before sending, so a request whose ack
            // never arrives still completes with "request timeout" after `config.timeout()`
            // milliseconds.
            if (_YIMCore.userManager.isLogin(true)) {
                _YIMSDK.service.startTimer(object : TimerTask() {
                    override fun run() {
                        // 连接超时回调
                        if (!responseCallback.getAndSet(true)) {
                            _YIMSDK.utils.logDebug("[emit_response_timeout]: \n\tevent: $event")
                            try {
                                callback?.invoke(false, null, 0, "request timeout")
                            } catch (e: Exception) {
                                // Nothing
                            }
                        }
                    }
                }, _YIMSDK.config.timeout().toLong())
                // A null socket returns here without sending; the already armed timeout task later
                // reports "request timeout".
                val socket = this.socket ?: return
                // Wire format: `{"content": encrypt(json{"event", "data"})}`, the same envelope
                // that `onServerData` unwraps for incoming events.
                val content = JSONObject(
                    mapOf(
                        "content" to _YIMSDK.utils.encryptContent(
                            com.alibaba.fastjson.JSONObject.toJSONString(
                                mapOf(
                                    "event" to event,
                                    "data" to data,
                                )
                            )
                        )
                    )
                )
                // The ack is skipped if the timeout already fired; the reply's `content` string is
                // decrypted and parsed as a map holding `code`, `data` and `msg`.
                socket.emit("client", content, Ack { args ->
                    // 服务器响应
                    if (responseCallback.getAndSet(true)) {
                        return@Ack
                    }
                    // If the ack carries no JSONObject, `optString` is never reached and the
                    // literal "null" is passed to `decryptContent`.
                    val response = Gson().fromJson(
                        _YIMSDK.utils.decryptContent(
                            (args.firstOrNull() as? JSONObject)?.optString("content").toString()
                        ),
                        Map::class.java
                    ) as Map<String, Any?>?
                    _YIMSDK.utils.logDebug("[emit_response]: \n\tevent: $event\n\tdata: $response")
                    // Gson parses JSON numbers as Double, so a reply code of 200 arrives as 200.0
                    // and becomes 200 here; a missing code becomes 0 and counts as failure.
                    val code = (response?.get("code") as? Number)?.toInt() ?: 0
                    try {
                        callback?.invoke(
                            code == 200,
                            response?.get("data") as? Map<String, Any?>,
                            code,
                            response?.get("msg")?.toString() ?: ""
                        )
                    } catch (e: Exception) {
                        // Nothing
                    }
                })
                return
            }
            // Reached when logged in but not connected.
            if (responseCallback.getAndSet(true)) {
                return
            }
            _YIMSDK.utils.logDebug("[emit_response_cancel]: \n\tevent: $event")
            // 网络断开连接
            if (!cancelOnDisconnect) {
                _YIMSDK.service.startTimer(object : TimerTask() {
                    override fun run() {
                        // 稍后重试一次
                        emit(event, data, true, callback)
                    }
                }, 9000L)
                return
            }
        } catch (e: Exception) {
            if (responseCallback.getAndSet(true)) {
                return
            }
            _YIMSDK.utils.logDebug("[emit_request_exception]: \n\tevent: $event\n\terror: ${e.localizedMessage}")
            try {
                callback?.invoke(false, null, 0, "Exception: ${e.localizedMessage}")
            } catch (e: Exception) {
                // Nothing
            }
            return
        }
        // Only the disconnected retry path falls through to here, so a request made while offline
        // completes once, about 9 seconds after it was first issued.
        try {
            callback?.invoke(false, null, 0, "has not connected, try again later!")
        } catch (e: Exception) {
            // Nothing
        }
    }

    /**
     * Ends a pending login as failed: calls `logout`, passes the error to the login callback and
     * then drops that callback; once `loginFinished` is set every later call returns without
     * effect.
     */
    fun handleLoginFailure(error: String) {
        if (this.loginFinished) {
            return
        }
        this.loginFinished = true

        // `logout` runs before the callback, so the caller sees the failure after logout has
        // already run.
        _YIMCore.userManager.logout()
        _YIMSDK.utils.runSafely {
            loginCallback?.invoke(YIMResult(YIMEnum_LoginResult.Failed, error))
        }
        // Clearing the callback after invoking it means a second outcome has nothing left to call,
        // even apart from the `loginFinished` guard.
        _YIMSDK.utils.runSafely {
            this.loginCallback = null
        }
    }

    /**
     * Re-registers online-status subscriptions for every user in `_event_users` after a heartbeat
     * reconnect, since a new socket is a new server session.
     */
    fun _resumeEventAfterReconnect() {
        if (_YIMCore.eventManager._event_users.isEmpty()) {
            return
        }
        // `_event_onlineStatus` is force-unwrapped, so this call throws if the user list is
        // non-empty but no status listener was set.
        _YIMCore.eventManager.register_onlineStatus(
            _YIMCore.eventManager._event_users.toList(),
            { success ->
                // 注册失败时稍后重试
                if (!success) {
                    // On failure the whole registration is retried every 2 seconds until the
                    // server accepts it, with no limit on attempts.
                    _YIMSDK.service.startTimer(object : TimerTask() {
                        override fun run() {
                            _resumeEventAfterReconnect()
                        }
                    }, 2000L)
                }
            },
            _YIMCore.eventManager._event_onlineStatus!!
        )
    }

    @Synchronized
    fun onServer(event: String, data: Map<String, Any?>) {
        when (event) {
            "loginSuccess" -> {
                // After a heartbeat reconnect the server may send `loginSuccess` again;
                // `loginFinished` is still true, so the session is not rebuilt.
                if (this.loginFinished) {
                    return
                }

                // Marking the login finished first turns a racing login-timeout or disconnect into
                // a no-op.
                this.loginFinished = true
                this.heartbeatTimer?.cancel()
                this.heartbeatTimer = null
                this.loginTimeoutTimer?.cancel()
                this.loginTimeoutTimer = null

                // First tick 5 s after login, then every 5 s. A tick that finds the connection
                // down reports Reconnecting, tears the socket down and reconnects 1 s later. The
                // next tick that finds it up clears `reconnecting`, restores event subscriptions
                // and reports Reconnected.
                this.heartbeatTimer = _YIMSDK.service.startTimer(object : TimerTask() {
                    override fun run() {
                        // While `reconnecting` is true and the link is still down, later ticks do
                        // nothing, so a slow handshake is not interrupted by another reconnect.
                        if (!_YIMCore.userManager.isLogin(true)) {
                            // 连接断开，尝试重连
                            if (!reconnecting) {
                                reconnecting = true
                                _YIMSDK.utils.runSafely {
                                    _YIMCore.listenerManager.callback_status_online?.invoke(
                                        YIMResult(YIMEnum_OnlineState.Reconnecting, "Reconnecting")
                                    )
                                }
                                // `true` keeps this heartbeat alive; `closeSocket(false)` would
                                // cancel the timer that is running this very task.
                                closeSocket(true)
                                // The 1-second delay separates the teardown from the new
                                // connection, which carries `isReconnect` = "1".
                                _YIMSDK.service.startTimer(object : TimerTask() {
                                    override fun run() {
                                        connect(true)
                                    }
                                }, 1000L)
                            }
                        } else if (reconnecting) {
                            // 重连成功
                            reconnecting = false
                            // Subscriptions are restored before listeners hear Reconnected.
                            _resumeEventAfterReconnect()
                            _YIMSDK.utils.runSafely {
                                _YIMCore.listenerManager.callback_status_online?.invoke(
                                    YIMResult(YIMEnum_OnlineState.Reconnected, "Reconnected")
                                )
                            }
                        }
                    }
                }, 5000L, 5000L)
                // `data["user"]` must be present; it is re-serialized and parsed into `YIMUser`,
                // and a missing value throws here.
                _YIMSDK.currentUserInfo = Gson().fromJson(
                    _YIMSDK.utils.toJsonWithoutTid(data["user"]!!),
                    YIMUser::class.java
                )

                // These nullable casts accept a missing key and store null, unlike the `*_update`
                // events below, which require the key.
                _YIMSDK.conversationTops = data["conversationTops"] as List<String>?
                _YIMSDK.disturbs_p2p = data["disturbs_p2p"] as List<String>?
                _YIMSDK.disturbs_team = data["disturbs_team"] as List<String>?
                _YIMSDK.oss.configure(data["oss"] as Map<String, Any?>?)
                // Push settings passed in the SDK options take precedence over the ones sent by
                // the server.
                _YIMSDK.push.initPush(
                    _YIMSDK.option?.push ?: (data["push"] as Map<String, Any?>?)
                )

                // 拉取聊天会话列表
                this.emit("queryConversations") { success, result, _, _ ->
                    if (!success) {
                        return@emit
                    }
                    // A mutable copy, so entries for conversations already stored locally can be
                    // dropped before history is fetched.
                    val conversations =
                        (result?.get("conversations") as? List<Map<String, Any?>>)?.toMutableList()
                    if (conversations.isNullOrEmpty()) {
                        return@emit
                    }
                    // A P2P conversation is matched by the other party (sender or receiver,
                    // whichever is not the current user); a Team conversation is matched by `to`.
                    // Matching server entries are removed from back to front, so removing one does
                    // not shift the indices still to be checked.
                    _YIMCore.conversationManager.queryRecentConversation { conversationsLocal ->
                        // 本地已有的会话不再从服务器拉取
                        if (conversationsLocal != null) {
                            for (item in conversationsLocal) {
                                when (item.lastMessage.conversationType) {
                                    YIMEnum_ConversationType.P2P -> {
                                        val conversationID = if (item.lastMessage.from == _YIMSDK.currentUser) {
                                            item.lastMessage.to
                                        } else {
                                            item.lastMessage.from
                                        }
                                        for (ii in conversations.size - 1 downTo 0) {
                                            if (conversations[ii]["conversationID"] == conversationID) {
                                                conversations.removeAt(ii)
                                            }
                                        }
                                    }
                                    YIMEnum_ConversationType.Team -> {
                                        val conversationID = item.lastMessage.to
                                        for (ii in conversations.size - 1 downTo 0) {
                                            if (conversations[ii]["conversationID"] == conversationID) {
                                                conversations.removeAt(ii)
                                            }
                                        }
                                    }
                                    else -> {}
                                }
                            }
                        }

                        // 拉取剩余会话的历史消息
                        for (item in conversations) {
                            // `first` throws `NoSuchElementException` when the server's
                            // `conversationType` matches no enum rawValue.
                            val conversationType = YIMEnum_ConversationType.values().first {
                                it.rawValue == item["conversationType"].toString()
                            }
                            // Fetches one page of `messagePageSize` messages per remaining
                            // conversation. Each page is stored in the reverse of its returned
                            // order as sync (not realtime) messages.
                            _YIMCore.messageManager.queryServerMessages(
                                conversationType,
                                item["conversationID"].toString(),
                                null,
                                _YIMSDK.config.messagePageSize()
                            ) { success, messageList ->
                                if (!success) {
                                    return@queryServerMessages
                                }
                                // 倒序逐条存储
                                messageList!!.reversed().forEachIndexed { index, message ->
                                    handleServerMessages(message, false) { saved ->
                                        if (!saved) {
                                            return@handleServerMessages
                                        }
                                        // After each stored message, the conversation row is
                                        // looked up again so the server's `unReadCount` can
                                        // overwrite the count that `_updateLastMessage`
                                        // accumulated; a number or digit string is taken,
                                        // other text throws.
                                        val savedType = YIMEnum_ConversationType.values().first {
                                            it.rawValue == item["conversationType"].toString()
                                        }
                                        // P2P condition reads ((from=me AND to=id) OR (to=me AND
                                        // from=id)) AND type=P2P, because the chained calls
                                        // combine left to right; types other than P2P and Team
                                        // give a null condition, which matches every row.
                                        val condition: QueryCondition<_YIMTable_Conversation>? = when (savedType) {
                                            YIMEnum_ConversationType.P2P -> _YIMTable_Conversation_.fromProperty.equal(
                                                _YIMSDK.currentUser
                                            ).and(
                                                _YIMTable_Conversation_.toProperty.equal(item["conversationID"].toString())
                                            ).or(
                                                _YIMTable_Conversation_.toProperty.equal(
                                                    _YIMSDK.currentUser
                                                ).and(
                                                    _YIMTable_Conversation_.fromProperty.equal(item["conversationID"].toString())
                                                )
                                            ).and(
                                                _YIMTable_Conversation_.conversationTypeProperty.equal(
                                                    YIMEnum_ConversationType.P2P.rawValue
                                                )
                                            )
                                            YIMEnum_ConversationType.Team -> _YIMTable_Conversation_.toProperty.equal(
                                                item["conversationID"].toString()
                                            ).and(
                                                _YIMTable_Conversation_.conversationTypeProperty.equal(
                                                    YIMEnum_ConversationType.Team.rawValue
                                                )
                                            )
                                            else -> null
                                        }
                                        // Only the first matching row gets the server count; the
                                        // return value is false when the store is unavailable or
                                        // the query fails.
                                        val updated = updateEntities(_YIMTable_Conversation::class.java, condition) { list ->
                                            list.firstOrNull()?.unRead = item["unReadCount"].toString().toDouble().toInt()
                                        }
                                        if (!updated) {
                                            return@handleServerMessages
                                        }
                                        // 最后一条消息存储后通知会话列表
                                        if (index >= messageList.size - 1) {
                                            // Listeners are notified once per conversation, on the
                                            // last message of the page; with 3 messages that is
                                            // index 2. If that message is skipped or not saved, no
                                            // notification is sent for the conversation.
                                            _YIMSDK.utils.runSafely {
                                                _YIMCore.listenerManager.callback_recentConversation?.invoke()
                                            }
                                            val lastType = YIMEnum_ConversationType.values().first {
                                                it.rawValue == item["conversationType"].toString()
                                            }
                                            // Same conversation lookup as above, but matched on
                                            // the server's raw type string, and with a condition
                                            // that matches nothing (id is null) for other types.
                                            val conversationQuery = when (lastType) {
                                                YIMEnum_ConversationType.P2P -> _YIMTable_Conversation_.fromProperty.equal(
                                                    _YIMSDK.currentUser
                                                ).and(
                                                    _YIMTable_Conversation_.toProperty.equal(item["conversationID"].toString())
                                                ).or(
                                                    _YIMTable_Conversation_.toProperty.equal(
                                                        _YIMSDK.currentUser
                                                    ).and(
                                                        _YIMTable_Conversation_.fromProperty.equal(item["conversationID"].toString())
                                                    )
                                                ).and(
                                                    _YIMTable_Conversation_.conversationTypeProperty.equal(
                                                        item["conversationType"].toString()
                                                    )
                                                )
                                                YIMEnum_ConversationType.Team -> _YIMTable_Conversation_.toProperty.equal(
                                                    item["conversationID"].toString()
                                                ).and(
                                                    _YIMTable_Conversation_.conversationTypeProperty.equal(
                                                        item["conversationType"].toString()
                                                    )
                                                )
                                                else -> _YIMTable_Conversation_.idProperty.isNull()
                                            }
                                            val conversationList = queryEntities(
                                                _YIMTable_Conversation::class.java,
                                                conversationQuery
                                            ) ?: return@handleServerMessages
                                            _YIMSDK.utils.runSafely {
                                                _YIMCore.listenerManager.callback_recentConversation_insert?.invoke(
                                                    conversationList.map { conversation ->
                                                        YIMConversation(conversation)
                                                    }
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The login callback fires right after the `queryConversations` request is sent,
                // so history sync may still be in progress when the app hears Success.
                _YIMSDK.utils.runSafely {
                    this.loginCallback?.invoke(YIMResult(YIMEnum_LoginResult.Success, "success"))
                }
                _YIMSDK.utils.runSafely {
                    this.loginCallback = null
                }

                // 将仍处于发送中的消息标记为失败
                updateEntities(
                    _YIMTable_Message::class.java,
                    _YIMTable_Message_.messageStateProperty.equal(YIMEnum_MessageState.Sending.rawValue)
                ) { messages ->
                    for (message in messages) {
                        // Every locally stored message still in Sending is set to Fail and written
                        // back.
                        message.messageState = YIMEnum_MessageState.Fail
                    }
                }

                // Each recent conversation's last message is recomputed from the store, then list
                // listeners get a general refresh and the full updated list.
                _YIMCore.conversationManager.queryRecentConversation { conversations ->
                    if (conversations == null) {
                        return@queryRecentConversation
                    }
                    for (conversation in conversations) {
                        _YIMCore.conversationManager._updateLastMessage(
                            conversation.lastMessage.conversationType,
                            conversation.lastMessage.conversationID
                        )
                    }
                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_recentConversation?.invoke()
                    }
                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_recentConversation_update?.invoke(conversations)
                    }
                }
            }
            "loginFailed" -> {
                // Goes through the same once-only path as timeout and disconnect.
                this.handleLoginFailure(data["msg"].toString())
            }
            "push" -> {
                // `push`, `notification` and `broadcast` carry their payload under `message`; it
                // is re-serialized and parsed into the matching model, and a missing key throws
                // before the listener runs.
                _YIMSDK.utils.runSafely {
                    _YIMCore.listenerManager.callback_push?.invoke(
                        Gson().fromJson(
                            _YIMSDK.utils.toJsonWithoutTid(data["message"]!!),
                            YIMPushMessage::class.java
                        )
                    )
                }
            }
            "notification" -> {
                _YIMSDK.utils.runSafely {
                    _YIMCore.listenerManager.callback_notification?.invoke(
                        Gson().fromJson(
                            _YIMSDK.utils.toJsonWithoutTid(data["message"]!!),
                            YIMNotificationMessage::class.java
                        )
                    )
                }
            }
            "revoke" -> {
                this.handleRevoke(data)
            }
            "update_user" -> {
                _YIMSDK.currentUserInfo = Gson().fromJson(
                    _YIMSDK.utils.toJsonWithoutTid(data["user"]!!),
                    YIMUser::class.java
                )
            }
            "broadcast" -> {
                _YIMSDK.utils.runSafely {
                    _YIMCore.listenerManager.callback_broadcast?.invoke(
                        Gson().fromJson(
                            _YIMSDK.utils.toJsonWithoutTid(data["message"]!!),
                            YIMBroadcastMessage::class.java
                        )
                    )
                }
            }
            "event_online" -> {
                // A non-String or missing `user` makes the cast throw before the online-status
                // listener is called.
                val user = data["user"] as String
                _YIMSDK.utils.runSafely {
                    _YIMCore.eventManager._event_onlineStatus?.invoke(user, YIMEnum_EventOnline.Online)
                }
            }
            "event_offline" -> {
                val user = data["user"] as String
                _YIMSDK.utils.runSafely {
                    _YIMCore.eventManager._event_onlineStatus?.invoke(user, YIMEnum_EventOnline.Offline)
                }
            }
            "disturbs_p2p_update" -> {
                // Requires the key; the new list replaces the whole set, list listeners are
                // refreshed, and the recent list is queried only when someone listens for updates.
                _YIMSDK.disturbs_p2p = data["disturbs_p2p"] as List<String>
                _YIMSDK.utils.runSafely {
                    _YIMCore.listenerManager.callback_recentConversation?.invoke()
                }
                if (_YIMCore.listenerManager.callback_recentConversation_update != null) {
                    _YIMCore.conversationManager.queryRecentConversation {
                        if (it == null) {
                            return@queryRecentConversation
                        }
                        _YIMSDK.utils.runSafely {
                            _YIMCore.listenerManager.callback_recentConversation_update?.invoke(it)
                        }
                    }
                }
            }
            "conversation_top_update" -> {
                _YIMSDK.conversationTops = data["conversationTops"] as List<String>
                _YIMSDK.utils.runSafely {
                    _YIMCore.listenerManager.callback_recentConversation?.invoke()
                }
                if (_YIMCore.listenerManager.callback_recentConversation_update != null) {
                    _YIMCore.conversationManager.queryRecentConversation {
                        if (it == null) {
                            return@queryRecentConversation
                        }
                        _YIMSDK.utils.runSafely {
                            _YIMCore.listenerManager.callback_recentConversation_update?.invoke(it)
                        }
                    }
                }
            }
            "kick" -> {
                // `logout` runs before listeners hear Kick; the message names the device reported
                // by the server.
                _YIMCore.userManager.logout()
                _YIMSDK.utils.runSafely {
                    _YIMCore.listenerManager.callback_status_online?.invoke(
                        YIMResult(
                            YIMEnum_OnlineState.Kick,
                            "Kicked by ${data["device"]} device"
                        )
                    )
                }
            }
            "disturbs_team_update" -> {
                _YIMSDK.disturbs_team = data["disturbs_team"] as List<String>
                _YIMSDK.utils.runSafely {
                    _YIMCore.listenerManager.callback_recentConversation?.invoke()
                }
                if (_YIMCore.listenerManager.callback_recentConversation_update != null) {
                    _YIMCore.conversationManager.queryRecentConversation {
                        if (it == null) {
                            return@queryRecentConversation
                        }
                        _YIMSDK.utils.runSafely {
                            _YIMCore.listenerManager.callback_recentConversation_update?.invoke(it)
                        }
                    }
                }
            }
            "receipt_team" -> {
                // For each team conversation: mark it read, recompute its last message, then
                // notify the list, the updated conversation row and the read receipt.
                for (conversationId in data["conversationIDs"] as List<String>) {
                    val conversationType = YIMEnum_ConversationType.Team
                    if (!_YIMCore.messageManager._markConversationRead(
                            conversationType,
                            conversationId,
                            false
                        ) || !_YIMCore.conversationManager._updateLastMessage(
                            conversationType,
                            conversationId
                        )
                    ) {
                        // A failed step returns from `onServer` entirely, so the remaining
                        // conversation IDs in this event are not processed.
                        return
                    }
                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_recentConversation?.invoke()
                    }
                    // A null result (store unavailable or query failed) also ends the whole event.
                    val conversationList = queryEntities(
                        _YIMTable_Conversation::class.java,
                        _YIMTable_Conversation_.toProperty.equal(
                            conversationId
                        ).and(
                            _YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue)
                        )
                    ) ?: return
                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_recentConversation_update?.invoke(
                            conversationList.map { item ->
                                YIMConversation(item)
                            }
                        )
                    }
                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_status_msg_receipt?.invoke(conversationId)
                    }
                }
            }
            "kick_room" -> {
                // Room kick and close only forward the room ID to the matching listener; nothing
                // is stored.
                val roomID = data["roomID"] as String
                _YIMSDK.utils.runSafely {
                    _YIMCore.listenerManager.callback_room_kick?.invoke(roomID)
                }
            }
            "close_room" -> {
                val roomID = data["roomID"] as String
                _YIMSDK.utils.runSafely {
                    _YIMCore.listenerManager.callback_room_close?.invoke(roomID)
                }
            }
            "message_sync" -> {
                // Both `message_sync` and `message` go through `handleMessages`; only "message" is
                // treated as realtime.
                this.handleMessages(event, data)
            }
            "receipt_p2p" -> {
                // Same sequence as `receipt_team`, but the conversation row is matched in both
                // directions between the current user and the peer.
                for (conversationId in data["conversationIDs"] as List<String>) {
                    val conversationType = YIMEnum_ConversationType.P2P
                    if (!_YIMCore.messageManager._markConversationRead(
                            conversationType,
                            conversationId,
                            false
                        ) || !_YIMCore.conversationManager._updateLastMessage(
                            conversationType,
                            conversationId
                        )
                    ) {
                        return
                    }
                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_recentConversation?.invoke()
                    }
                    val conversationList = queryEntities(
                        _YIMTable_Conversation::class.java,
                        _YIMTable_Conversation_.fromProperty.equal(
                            _YIMSDK.currentUser
                        ).and(
                            _YIMTable_Conversation_.toProperty.equal(conversationId)
                        ).or(
                            _YIMTable_Conversation_.toProperty.equal(
                                _YIMSDK.currentUser
                            ).and(
                                _YIMTable_Conversation_.fromProperty.equal(conversationId)
                            )
                        ).and(
                            _YIMTable_Conversation_.conversationTypeProperty.equal(conversationType.rawValue)
                        )
                    ) ?: return

                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_recentConversation_update?.invoke(
                            conversationList.map { item ->
                                YIMConversation(item)
                            }
                        )
                    }

                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_status_msg_receipt?.invoke(conversationId)
                    }
                }
            }
            "receipt_room" -> {
                // Room receipts update nothing locally; each ID is only forwarded to the receipt
                // listener.
                for (conversationId in data["conversationIDs"] as List<String>) {
                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_status_msg_receipt?.invoke(conversationId)
                    }
                }
            }
            "message" -> {
                this.handleMessages(event, data)
            }
            "revoke_sync" -> {
                this.handleRevoke(data)
            }
        }
    }

    /// 事件: revoke, revoke_sync
    private fun handleRevoke(
        data: Map<String, Any?>
    ) {
        // `messages` must be present; it is parsed into a list of `YIMRevokeMessage`.
        val messages = Gson().fromJson(
            _YIMSDK.utils.toJsonWithoutTid(data["messages"]!!),
            object : TypeToken<List<YIMRevokeMessage>>() {}
        )
        for (message in messages) {
            // Only P2P and Team revokes change stored data and conversation rows; every type still
            // reaches `callback_revoke` below.
            if (listOf(YIMEnum_ConversationType.P2P, YIMEnum_ConversationType.Team)
                    .contains(message.conversationType)
            ) {
                if (!_YIMCore.messageManager._markConversationRevoke(
                        message.conversationType,
                        message.messageID
                    ) || !_YIMCore.conversationManager._updateLastMessage(
                        message.conversationType,
                        message.conversationID
                    )
                ) {
                    // A failed mark or last-message update returns from the whole method, so later
                    // revokes in the same batch are neither stored nor reported.
                    return
                }

                _YIMSDK.utils.runSafely {
                    _YIMCore.listenerManager.callback_recentConversation?.invoke()
                }

                // ChatRoom never reaches this query because of the check above, so the id-is-null
                // branch is not taken in practice.
                val conversationList = queryEntities(
                    _YIMTable_Conversation::class.java,
                    when (message.conversationType) {
                        YIMEnum_ConversationType.P2P -> _YIMTable_Conversation_.fromProperty.equal(
                            _YIMSDK.currentUser
                        ).and(
                            _YIMTable_Conversation_.toProperty.equal(message.conversationID)
                        ).or(
                            _YIMTable_Conversation_.toProperty.equal(
                                _YIMSDK.currentUser
                            ).and(
                                _YIMTable_Conversation_.fromProperty.equal(message.conversationID)
                            )
                        ).and(
                            _YIMTable_Conversation_.conversationTypeProperty.equal(message.conversationType.rawValue)
                        )
                        YIMEnum_ConversationType.Team -> _YIMTable_Conversation_.toProperty.equal(
                            message.conversationID
                        ).and(
                            _YIMTable_Conversation_.conversationTypeProperty.equal(message.conversationType.rawValue)
                        )
                        else -> _YIMTable_Conversation_.idProperty.isNull()
                    }
                ) ?: return

                _YIMSDK.utils.runSafely {
                    _YIMCore.listenerManager.callback_recentConversation_update?.invoke(
                        conversationList.map { item ->
                            YIMConversation(item)
                        }
                    )
                }
            }

            // Reached for every revoke type, after the conversation update has been sent for P2P
            // and Team.
            _YIMSDK.utils.runSafely {
                _YIMCore.listenerManager.callback_revoke?.invoke(
                    message
                )
            }
        }
    }


    /// 事件: message, message_sync
    private fun handleMessages(
        event: String,
        data: Map<String, Any?>
    ) {
        // Each payload entry is parsed as a table row and wrapped into `YIMMessage` before it is
        // handled.
        val messages =
            Gson().fromJson(
                _YIMSDK.utils.toJsonWithoutTid(
                    data["messages"]!!
                ),
                object : TypeToken<List<_YIMTable_Message>>() {}
            ).map {
                YIMMessage(it)
            }
        for (message in messages) {
            // Finds the stored conversation row(s) for this message: P2P in either direction, Team
            // by `to`, ChatRoom by type alone.
            val conversationQuery: QueryCondition<_YIMTable_Conversation> = when (message.conversationType) {
                YIMEnum_ConversationType.P2P -> _YIMTable_Conversation_.fromProperty.equal(
                    _YIMSDK.currentUser
                ).and(
                    _YIMTable_Conversation_.toProperty.equal(message.conversationID)
                ).or(
                    _YIMTable_Conversation_.toProperty.equal(
                        _YIMSDK.currentUser
                    ).and(
                        _YIMTable_Conversation_.fromProperty.equal(message.conversationID)
                    )
                ).and(
                    _YIMTable_Conversation_.conversationTypeProperty.equal(message.conversationType.rawValue)
                )
                YIMEnum_ConversationType.Team -> _YIMTable_Conversation_.toProperty.equal(
                    message.conversationID
                ).and(
                    _YIMTable_Conversation_.conversationTypeProperty.equal(message.conversationType.rawValue)
                )
                YIMEnum_ConversationType.ChatRoom -> _YIMTable_Conversation_.conversationTypeProperty.equal(
                    message.conversationType.rawValue
                )
                else -> _YIMTable_Conversation_.idProperty.isNull()
            }
            // Queried before saving so the result can tell, after saving, whether the conversation
            // is new.
            var needUpdateConversations: List<_YIMTable_Conversation>? =
                queryEntities(_YIMTable_Conversation::class.java, conversationQuery)

            // A failed query returns from the whole method, skipping the remaining messages and
            // the final list refresh.
            needUpdateConversations ?: return

            // The callback runs only if `handleServerMessages` calls it; ChatRoom messages and
            // back-to-back repeats never reach it.
            this.handleServerMessages(message, event == "message") { saved ->
                if (!saved) {
                    return@handleServerMessages
                }
                // 存储前没有会话则为新增，否则为更新
                val isEmpty = needUpdateConversations!!.isEmpty()
                // Re-queried after the save so listeners receive the row with the new last message
                // and unread count.
                needUpdateConversations = queryEntities(_YIMTable_Conversation::class.java, conversationQuery)
                if (needUpdateConversations == null) {
                    return@handleServerMessages
                }
                if (listOf(YIMEnum_ConversationType.P2P, YIMEnum_ConversationType.Team)
                        .contains(message.conversationType)
                ) {
                    // No row before the save means the store just created the conversation, so
                    // listeners get insert; otherwise they get update.
                    if (isEmpty) {
                        _YIMSDK.utils.runSafely {
                            _YIMCore.listenerManager.callback_recentConversation_insert?.invoke(
                                needUpdateConversations!!.map { item ->
                                    YIMConversation(item)
                                }
                            )
                        }
                    } else {
                        _YIMSDK.utils.runSafely {
                            _YIMCore.listenerManager.callback_recentConversation_update?.invoke(
                                needUpdateConversations!!.map { item ->
                                    YIMConversation(item)
                                }
                            )
                        }
                    }
                }
            }
        }

        // A single general refresh after the whole batch, even when no message was saved.
        _YIMSDK.utils.runSafely {
            _YIMCore.listenerManager.callback_recentConversation?.invoke()
        }
    }

    /// 根据通知数据进行数据库存储
    @Synchronized
    private fun handleServerMessages(
        message: YIMMessage,
        isRealtime: Boolean,
        callback: ((Boolean) -> Unit)?
    ) {
        // 同一条消息只处理一次
        if (message.id == this.lastMessageId) {
            return
        }
        // Recorded before any checks, so even a message that fails to store will not be handled
        // again if it is the very next one.
        this.lastMessageId = message.id
        when (message.conversationType) {
            YIMEnum_ConversationType.P2P -> {
                // The count check drops a message already in the store; a null count (store
                // unavailable) is treated as failure too.
                val count = countEntities(
                    _YIMTable_Message::class.java,
                    _YIMTable_Message_.messageIdProperty.equal(message.id)
                )
                if (count == null || count > 0) {
                    callback?.invoke(false)
                    return
                }
                if (!insertEntity(_YIMTable_Message::class.java, _YIMTable_Message(message))) {
                    callback?.invoke(false)
                    return
                }
                val conversationID = if (message.from == _YIMSDK.currentUser) message.to else message.from
                // Unread is increased only for incoming messages the server marks Success_UnRead;
                // own messages and already-read ones leave the count unchanged.
                val unRead = if (message.from != _YIMSDK.currentUser &&
                    message.messageState == YIMEnum_MessageState.Success_UnRead
                ) {
                    _YIMEnum_ConversationUnRead.Plus
                } else {
                    _YIMEnum_ConversationUnRead.Nothing
                }
                if (!_YIMCore.conversationManager._updateLastMessage(message.conversationType, conversationID, unRead)) {
                    callback?.invoke(false)
                    return
                }
                if (isRealtime) {
                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_message?.invoke(listOf(message))
                    }
                } else {
                    // Sync messages go to the sync listener, realtime ones to the message
                    // listener; each message is delivered as a one-element list.
                    _YIMCore.listenerManager.callback_message_sync?.invoke(listOf(message))
                }
                callback?.invoke(true)
            }
            YIMEnum_ConversationType.Team -> {
                val count = countEntities(
                    _YIMTable_Message::class.java,
                    _YIMTable_Message_.messageIdProperty.equal(message.id)
                )
                if (count == null || count > 0) {
                    callback?.invoke(false)
                    return
                }
                if (!insertEntity(_YIMTable_Message::class.java, _YIMTable_Message(message))) {
                    callback?.invoke(false)
                    return
                }
                // Unlike P2P, any team message from someone else increases unread, whatever its
                // state; the conversation key is `to`, the team.
                val unRead = if (message.from != _YIMSDK.currentUser) {
                    _YIMEnum_ConversationUnRead.Plus
                } else {
                    _YIMEnum_ConversationUnRead.Nothing
                }
                if (!_YIMCore.conversationManager._updateLastMessage(message.conversationType, message.to, unRead)) {
                    callback?.invoke(false)
                    return
                }
                if (isRealtime) {
                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_message?.invoke(listOf(message))
                    }
                } else {
                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_message_sync?.invoke(listOf(message))
                    }
                }
                callback?.invoke(true)
            }
            // Room messages are neither stored nor counted, and `callback` is never called for
            // them.
            YIMEnum_ConversationType.ChatRoom -> {
                if (isRealtime) {
                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_message?.invoke(listOf(message))
                    }
                } else {
                    _YIMSDK.utils.runSafely {
                        _YIMCore.listenerManager.callback_message_sync?.invoke(listOf(message))
                    }
                }
            }
            else -> {}
        }
    }

    /// 取得实体对应的 Box，需要时创建数据库
    private fun <T> boxOf(entityClass: Class<T>): Box<T>? {
        // Returns the cached Box for an entity class and opens its store on first use; null when
        // the SDK has no options or context, or no user is logged in.
        val db = _YIMSDK.db
        if (_YIMSDK.option == null || _YIMSDK.context == null) {
            _YIMSDK.utils.logDebug("DB: Please init First!")
            return null
        }
        // This check is why every store helper fails after `logout`.
        if (!_YIMCore.userManager.isLogin()) {
            _YIMSDK.utils.logDebug("DB: Please login first!")
            return null
        }
        // The cache key and the store directory name both come from the lower-cased simple class
        // name, e.g. `_YIMTable_Message` becomes "_yimtable_message".
        val name = entityClass.simpleName.lowercase(Locale.ROOT)
        synchronized(db) { if (!db.boxes.containsKey(name)) {
            // Stores live under the app's "yim" file path, then the app key, then the user, so
            // each user of each app gets separate data.
            val directory = File(
                _YIMSDK.context!!.getFileStreamPath("yim").toString() + "/" +
                    _YIMSDK.option!!.appKey + "/" + _YIMSDK.currentUser
            )
            if (!directory.exists()) {
                directory.mkdirs()
            }
            val store = ObjectBoxStoreFactory.createBoxStoreBuilder()
                .directory(File(directory.absolutePath + "/" + name))
                .build()
            try {
                // In debug builds the ObjectBox browser is started on port 8080 and its URL is
                // logged; a failure to start it is ignored.
                if (_YIMSDK.config.isDebug()) {
                    _YIMSDK.utils.logDebug("DebugObjectBrowserUrl:" + store.startObjectBrowser(8080))
                }
            } catch (e: Exception) {
                // Nothing
            }
            // The box is cached by entity name alone, so later calls reuse this store without
            // checking the directory again.
            db.boxes[name] = store.boxFor(entityClass)
        } }
        return db.boxes[name] as? Box<T>
    }

    private fun <T> countEntities(entityClass: Class<T>, condition: QueryCondition<T>?): Long? {
        try {
            val box = boxOf(entityClass) ?: return null
            // A null condition builds an unfiltered query; the query is closed after counting.
            val query = (if (condition == null) box.query() else box.query(condition))?.build()
            val count = query?.count()
            query?.close()
            return count
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_c: " + e.localizedMessage)
            return null
        }
    }

    private fun <T> queryEntities(entityClass: Class<T>, condition: QueryCondition<T>?): List<T>? {
        try {
            val box = boxOf(entityClass) ?: return null
            val query = (if (condition == null) box.query() else box.query(condition))?.build()
            // Offset 0 with limit 0 returns every match; null means the store was unavailable or
            // the query threw, which callers treat differently from an empty list.
            val list = query?.find(0, 0)
            query?.close()
            return list
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_q: " + e.localizedMessage)
            return null
        }
    }

    private fun <T> insertEntity(entityClass: Class<T>, entity: T): Boolean {
        val put = try {
            val box = boxOf(entityClass) ?: return false
            box.put(entity)
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_i: " + e.localizedMessage)
            return false
        }
        // `put` returns the assigned id, so a positive value means the row was written.
        return put > 0
    }

    private fun <T : BaseEntity> updateEntities(
        entityClass: Class<T>,
        condition: QueryCondition<T>?,
        modify: (List<T>) -> Unit
    ): Boolean {
        try {
            val box = boxOf(entityClass) ?: return false
            // Rows are fetched and modified in place by `modify`, then each is put back under its
            // existing id; false means the store was unavailable, the query failed or something
            // threw.
            val list = queryEntities(entityClass, condition) ?: return false
            modify(list)
            // 按查询结果的 id 写回数据库
            for ((index, item) in list.withIndex()) {
                item.tId = list[index].tId
                box.put(item)
            }
            return true
        } catch (e: Exception) {
            _YIMSDK.utils.logDebug("DB_u: " + e.localizedMessage)
            return false
        }
    }

    /**
     * 连接成功
     */
    private fun onConnect(args: Array<out Any?>) {
        // The connect, reconnect, connecting, timeout and error handlers only log; login and
        // reconnection outcomes are driven by `server` events, `onDisconnect` and the heartbeat.
        _YIMSDK.utils.logDebug("onConnect")
    }

    /**
     * 重新连接
     */
    private fun onReconnect(args: Array<out Any?>) {
        _YIMSDK.utils.logDebug("onReconnect")
    }


    /**
     * 尝试连接
     */
    private fun onConnecting(args: Array<out Any?>) {
        _YIMSDK.utils.logDebug("onConnecting")
    }

    /**
     * 连接超时
     */
    private fun onConnectTimeout(args: Array<out Any?>) {
        _YIMSDK.utils.logDebug("onConnectTimeout")
    }


    /**
     * 连接错误
     */
    private fun onConnectError(args: Array<out Any?>) {
        _YIMSDK.utils.logDebug("onConnectError")
    }

    /**
     * 连接断开
     */
    private fun onDisconnect(server: _YIMServer, args: Array<out Any?>) {
        // The disconnect arguments become the error text. This acts only while a login is pending,
        // because `handleLoginFailure` returns once `loginFinished` is set.
        _YIMSDK.utils.logDebug("onDisconnect: ${args.contentToString()}")

        // 错误信息
        server.handleLoginFailure(args.contentToString())
    }


    /**
     * 具体数据返回事件
     */
    private fun onServerData(args: Array<out Any?>) {
        // Expects a JSONObject among the arguments whose `content` string decrypts to `{event,
        // data}`; a missing object, content or data throws here.
        val response = args.first { it is JSONObject } as JSONObject
        val responseData = Gson().fromJson(response.toString(), Map::class.java)!! as Map<String, Any?>
        // 解密 content
        val decryptContent = Gson().fromJson(
            _YIMSDK.utils.decryptContent(responseData["content"].toString()),
            Map::class.java
        )!! as Map<String, Any?>
        val event = decryptContent["event"].toString()
        // `data` must be a JSON object; a null or non-object value fails the cast before
        // `onServer` is called.
        val data = decryptContent["data"] as Map<String, Any?>
        // 数据处理
        this.onServer(event, data)
    }
}

/*
 * Base class for the SDK tests; it plays the host app under Robolectric. init points the SDK at
 * the stub server, and login waits for the login result. connectRaw opens a second socket.io
 * connection for the same user. await is the only place the main looper is idled, so every SDK
 * callback and listener runs inside it. The stub server is reset before each test, and any
 * logged-in user is logged out after it.
 */
package com.privibex

import android.os.Looper
import com.privibex.model.YIMEnum_LoginResult
import com.privibex.model.YIMOption
import com.privibex.model.YIMResult
import com.privibex.model._YIMSDK
import com.privibex.utils.YIMSingleService
import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Plays the host app: init with server_im at the stub server, builds the started service and
 * runs the main looper, where the SDK posts every callback.
 */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTest {
    val context get() = RuntimeEnvironment.getApplication()

    fun init(server: String = StubServer.url, push: Map<String, Any?>? = null) {
        YIM.init(context, YIMOption("test-app", server, push = push))
        // Builds and creates the service that YIM.init asked to start, so init must be what starts
        // it; without that start request there is no service to build.
        Robolectric.buildService(YIMSingleService::class.java, shadowOf(context).nextStartedService).create()
    }

    /**
     * Returns the first non-null value of value(), idling the main looper before each check and
     * sleeping 20 ms between checks; otherwise it throws AssertionError once timeoutMs has passed.
     * A Boolean false counts as an answer. For example, callers write takeIf { it } when they need
     * to wait for true.
     */
    fun <T> await(timeoutMs: Long = 10000, value: () -> T?): T {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /**
     * The default token follows the "$user-token" pattern, the same one connectRaw sends; a
     * different token makes login fail.
     */
    fun login(user: String, token: String = "$user-token"): YIMResult<YIMEnum_LoginResult> {
        var result: YIMResult<YIMEnum_LoginResult>? = null
        YIM.userManager.login(user, token) { result = it }
        return await { result }
    }

    /** Logs [user] in with a raw socket.io client, as the user's other device would. */
    fun connectRaw(user: String): Socket {
        // The handshake query is the JSON of accid, token, device "web" and isReconnect "0", run
        // through the SDK's own encryptContent before it is sent.
        val query = _YIMSDK.utils.encryptContent(JSONObject(mapOf("accid" to user, "token" to "$user-token",
            "device" to "web", "isReconnect" to "0")).toString())
        // forceNew makes socket.io open a new connection instead of reusing a cached manager for
        // the same URL.
        return IO.socket(StubServer.url, IO.Options().apply { transports = arrayOf("websocket"); forceNew = true; this.query = "query=$query" }).connect()
    }

    @Before
    fun resetServer() {
        StubServer.admin("reset")
    }

    @After
    fun logoutAfterTest() {
        // Logging out only when a user is set avoids calling logout on a session that never logged
        // in.
        if (_YIMSDK.currentUser != null) YIM.userManager.logout()
    }
}

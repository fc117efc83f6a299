/*
 * Checks the login session: what a successful login stores, how logout clears it, and the results
 * for a wrong token, an unreachable server, repeated logins, a dropped connection and a login from
 * another device. The SDK's result codes and messages are compared with what the stub server
 * answers. Online status changes are collected through register_status_online in the order they
 * arrive.
 */
package com.privibex

import com.privibex.core._YIMCore
import com.privibex.model.YIMEnum_LoginResult
import com.privibex.model.YIMEnum_OnlineState
import com.privibex.model.YIMResult
import com.privibex.model._YIMSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class SessionTest : SdkTest() {

    @Test
    fun loginStoresTheSessionAndLogoutClearsIt() {
        init()
        val result = login("alice")
        assertEquals(YIMEnum_LoginResult.Success, result.code)
        assertEquals("Alice", _YIMSDK.currentUserInfo!!.name)
        assertEquals(listOf<String>(), _YIMSDK.conversationTops)
        assertTrue(YIM.userManager.isLogin())
        // isLogin(true) can still be false right after login returns, so the test polls until it
        // turns true.
        assertTrue(await { YIM.userManager.isLogin(true).takeIf { it } })

        // A second login while already logged in returns Exception, whether for the same user or,
        // on the next line, another one.
        assertEquals(YIMEnum_LoginResult.Exception, login("alice").code)
        assertEquals("Repeated login", login("bob").msg)

        YIM.eventManager.register_onlineStatus(listOf("bob"), { }) { _, _ -> }
        // Waits until the subscription reaches the event manager's user list, so the assertion
        // after logout shows that logout cleared it.
        await { _YIMCore.eventManager._event_users.takeIf { it.isNotEmpty() } }
        YIM.userManager.logout()
        assertFalse(YIM.userManager.isLogin())
        assertNull(_YIMSDK.server.socket)
        assertTrue(_YIMSDK.db.boxes.isEmpty())
        assertTrue(_YIMCore.eventManager._event_users.isEmpty())

        // A new login must succeed after logout, which shows that logout left no session state
        // behind.
        assertEquals(YIMEnum_LoginResult.Success, login("alice").code)
    }

    @Test
    fun wrongTokenFailsWithTheServersMessage() {
        init()
        val result = login("alice", "wrong")
        assertEquals(YIMEnum_LoginResult.Failed, result.code)
        assertEquals("invalid accid or token", result.msg)
        assertFalse(YIM.userManager.isLogin())
    }

    @Test
    fun noServerTimesOut() {
        init("http://127.0.0.1:9")
        var outcome: YIMResult<YIMEnum_LoginResult>? = null
        YIM.userManager.login("alice", "alice-token") { outcome = it }
        // Waits longer than the default 10000 ms so the SDK's own "Login timeout" answer can
        // arrive before await gives up.
        val result = await(15000) { outcome }
        assertEquals(YIMEnum_LoginResult.Failed, result.code)
        assertEquals("Login timeout", result.msg)
    }

    @Test
    fun droppedConnectionReconnectsAndSecondLoginKicks() {
        init()
        val states = CopyOnWriteArrayList<YIMEnum_OnlineState>()
        YIM.listenerManager.register_status_online { states.add(it.code) }
        login("bob")
        await { YIM.userManager.isLogin(true).takeIf { it } }
        StubServer.admin("drop", """{"accid":"bob"}""")
        await(20000) { states.takeIf { it.contains(YIMEnum_OnlineState.Reconnected) } }
        // Exactly these two states in this order: a drop that turns into a Kick or a repeated
        // state fails here.
        assertEquals(listOf(YIMEnum_OnlineState.Reconnecting, YIMEnum_OnlineState.Reconnected), states)
        assertTrue(YIM.userManager.isLogin(true))

        // A second connection for bob makes the server kick this client. The raw socket is then
        // disconnected so it does not outlive the test.
        val other = connectRaw("bob")
        await { states.takeIf { it.contains(YIMEnum_OnlineState.Kick) } }
        other.disconnect()
        assertFalse(YIM.userManager.isLogin())
    }
}

/*
 * Tests online-status subscriptions. alice registers interest in users, and raw connections for
 * those users must produce Online and Offline events through the handler passed to
 * register_onlineStatus. register and unRegister turn the completion callbacks into Booleans, and
 * events collects every user-state pair in arrival order. The last test drops alice's connection
 * from the server side and checks that the subscription still works after the SDK reports
 * Reconnected.
 */
package com.privibex

import com.privibex.model.YIMEnum_EventOnline
import com.privibex.model.YIMEnum_OnlineState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class PresenceTest : SdkTest() {
    private val events = CopyOnWriteArrayList<Pair<String, YIMEnum_EventOnline>>()

    private fun register(users: List<String>): Boolean {
        var done: Boolean? = null
        YIM.eventManager.register_onlineStatus(users, { done = it }) { user, state -> events.add(user to state) }
        return await { done }
    }

    private fun unRegister(users: List<String>): Boolean {
        var done: Boolean? = null
        YIM.eventManager.unRegister_onlineStatus(users) { done = it }
        return await { done }
    }

    @Test
    fun watchedUsersLoginAndLogoutReachOnEvent() {
        init()
        login("alice")
        assertTrue(register(listOf("bob")))
        val bob = connectRaw("bob")
        await { events.firstOrNull() }
        bob.disconnect()
        await { events.getOrNull(1) }
        assertEquals(listOf("bob" to YIMEnum_EventOnline.Online, "bob" to YIMEnum_EventOnline.Offline), events)
    }

    @Test
    fun emptyOrDuplicateListsAreRejectedAndUnRegisterStopsOnceNoUserIsLeft() {
        init()
        login("alice")
        // An empty list, a list naming the same user twice, and an empty unregister list are all
        // refused.
        assertFalse(register(listOf()))
        assertFalse(register(listOf("bob", "bob")))
        assertFalse(unRegister(listOf()))

        assertTrue(register(listOf("bob", "carol")))
        assertTrue(unRegister(listOf("bob")))
        val carol = connectRaw("carol")
        await { events.firstOrNull() }
        carol.disconnect()
        await { events.getOrNull(1) }
        // With carol removed no user is left, so bob connecting and leaving during the sleeps must
        // add no events; the fixed sleeps stand in for an event that should never come.
        assertTrue(unRegister(listOf("carol")))
        val bob = connectRaw("bob")
        Thread.sleep(500)
        bob.disconnect()
        Thread.sleep(500)
        assertEquals(listOf("carol" to YIMEnum_EventOnline.Online, "carol" to YIMEnum_EventOnline.Offline), events)
    }

    @Test
    fun subscriptionIsRestoredAfterAReconnect() {
        init()
        val states = CopyOnWriteArrayList<YIMEnum_OnlineState>()
        YIM.listenerManager.register_status_online { states.add(it.code) }
        login("alice")
        assertTrue(register(listOf("bob")))
        await { YIM.userManager.isLogin(true).takeIf { it } }
        StubServer.admin("drop", """{"accid":"alice"}""")
        // The larger 20000 passed to await allows for the reconnect after the server-side drop.
        await(20000) { states.takeIf { it.contains(YIMEnum_OnlineState.Reconnected) } }
        val bob = connectRaw("bob")
        assertEquals("bob" to YIMEnum_EventOnline.Online, await { events.firstOrNull() })
        bob.disconnect()
    }
}

/*
 * Checks room membership end to end against the stub chat server: info lookup, join, leave, kick
 * and close, and what happens without a login or with an unknown room. Each test starts the SDK
 * through SdkTest, logs in, and drives other users through the stub server's admin API. SDK
 * callbacks only fire while await idles the main looper. Room events reach alice only while she is
 * a member, so the order of joins and admin calls matters.
 */
package com.privibex

import com.privibex.model.YIMMessage
import com.privibex.model.YIMRoom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class RoomTest : SdkTest() {

    /**
     * Returns the join callback's answer; await returns as soon as the callback sets it, and a
     * false answer returns just as fast as a true one.
     */
    private fun join(roomID: String = "room1"): Boolean {
        var done: Boolean? = null
        YIM.roomManager.join(roomID) { done = it }
        return await { done }
    }

    /**
     * Makes the stub server emit sendMessage from bob into room1 with a fixed id, so tests can
     * tell which of bob's messages alice received.
     */
    private fun sendAsBob(id: String) = StubServer.admin("as", """{"accid":"bob","event":"sendMessage","data":{"message":
        {"id":"$id","content":"hi","from":"bob","to":"room1","conversationType":"2","messageType":"0","messageState":"1","time":0,"isRevoke":"0"}}}""")

    @Test
    fun membersGetRoomMessagesUntilTheyLeaveAndHearKickAndClose() {
        init()
        login("alice")
        var info: Pair<Boolean, YIMRoom>? = null
        YIM.roomManager.queryInfo("room1") { ok, room -> info = ok to room }
        assertTrue(await { info }.first)
        assertEquals("Room One", info!!.second.name)

        val messages = CopyOnWriteArrayList<YIMMessage>()
        YIM.listenerManager.register_message { messages.addAll(it) }
        assertTrue(join())
        // Makes bob a room member before he sends, so his room message has members to reach.
        StubServer.admin("as", """{"accid":"bob","event":"joinRoom","data":{"roomID":"room1"}}""")
        sendAsBob("r1")
        assertEquals("r1", await { messages.firstOrNull() }.id)
        var left: Boolean? = null
        YIM.roomManager.leave("room1") { left = it }
        assertTrue(await { left })
        // Confirms on the server side that leaving removed room1 from alice's room list, not only
        // from SDK state.
        assertTrue(StubServer.state("alice").contains("\"rooms\":[]"))
        // Sent after leaving, so r2 must never reach the message listener; the assertion at the
        // end checks this once the later round trips have given it time to arrive.
        sendAsBob("r2")

        val kicked = CopyOnWriteArrayList<String>()
        val closed = CopyOnWriteArrayList<String>()
        YIM.listenerManager.register_room_kick { kicked.add(it) }
        YIM.listenerManager.register_room_close { closed.add(it) }
        assertTrue(join())
        StubServer.admin("kick_room", """{"roomID":"room1","accid":"alice"}""")
        assertEquals("room1", await { kicked.firstOrNull() })
        // Alice has to rejoin after the kick, because close_room is only reported to current
        // members.
        assertTrue(join())
        StubServer.admin("close_room", """{"roomID":"room1"}""")
        assertEquals("room1", await { closed.firstOrNull() })
        // Only r1 may appear here. A second entry would mean a message delivered after leave
        // reached the listener.
        assertEquals(listOf("r1"), messages.map { it.id })
    }

    @Test
    fun unknownRoomOrNoLoginAnswersFalse() {
        init()
        assertFalse(join())
        var info: Pair<Boolean, YIMRoom>? = null
        YIM.roomManager.queryInfo("room1") { ok, room -> info = ok to room }
        assertFalse(await { info }.first)

        login("alice")
        assertFalse(join("nowhere"))
        info = null
        YIM.roomManager.queryInfo("nowhere") { ok, room -> info = ok to room }
        assertFalse(await { info }.first)
        assertNull(info!!.second.id)
    }
}

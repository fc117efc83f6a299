/*
 * Drives the conversation manager through the SDK facade against StubServer and checks the
 * recent-conversation list: its order, pin and mute flags, unread counts, deletion, and what login
 * fetches from the server. Most tests call init and login, inject messages through
 * StubServer.admin, and read the list back through recent. Small helpers turn callback APIs into
 * blocking results: done captures a Boolean outcome, and unread maps each conversation ID to its
 * unread count. elsewhere keeps alice connected from a separate raw session, so messages reach the
 * server while the SDK is not logged in.
 */
package com.privibex

import com.privibex.core._YIMCore
import com.privibex.manager.__YIMMessageManager
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_ConversationType.P2P
import com.privibex.model.YIMEnum_MessageState
import com.privibex.model.YIMMessage
import com.privibex.model._YIMEnum_ConversationUnRead.Minus
import com.privibex.model._YIMEnum_ConversationUnRead.Nothing
import com.privibex.model._YIMEnum_ConversationUnRead.Plus
import com.privibex.model._YIMEnum_ConversationUnRead.Zero
import com.privibex.model._YIMSDK
import com.privibex.utils._YIMTable_Message
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class ConversationTest : SdkTest() {

    /**
     * Injects a message from `from` to `to` through the admin channel, acting as `from`. type is
     * the wire conversationType; these tests pair "0" with one-to-one IDs and "1" with team IDs
     * such as team1.
     */
    private fun send(from: String, to: String, id: String, type: String = "0") = StubServer.admin("as", """{"accid":"$from",
        "event":"sendMessage","data":{"message":{"id":"$id","content":"hi","from":"$from","to":"$to","conversationType":"$type",
        "messageType":"0","messageState":"1","time":0,"isRevoke":"0"}}}""")

    // Alice is online only on another device while block runs, so nothing is queued for the SDK.
    private fun elsewhere(block: () -> Unit) {
        // Waiting for zero sessions first makes the raw connection below the only one, and the
        // second wait confirms it is counted before block runs.
        await { StubServer.state("alice").takeIf { it.contains(""""sessions":0""") } }
        val other = connectRaw("alice")
        await { StubServer.state("alice").takeIf { it.contains(""""sessions":1""") } }
        block()
        // Returns only after the server reports no sessions again, so a following init and login
        // start from a known count.
        other.disconnect()
        await { StubServer.state("alice").takeIf { it.contains(""""sessions":0""") } }
    }

    private fun recent(): List<YIMConversation> {
        // list stays null until queryRecentConversation's callback sets it, so await only gets a
        // value once the query has answered.
        var list: List<YIMConversation>? = null
        YIM.conversationManager.queryRecentConversation { list = it }
        return await { list }
    }

    /**
     * associate keeps the last value for a repeated key, so a conversation ID listed twice would
     * report its later unread count.
     */
    private fun unread() = recent().associate { it.conversationID to it.unRead }

    /**
     * Adapts an API that reports through a (Boolean) -> Unit callback into a blocking Boolean, by
     * storing the answer in ok and waiting until it is set.
     */
    private fun done(call: ((Boolean) -> Unit) -> Unit): Boolean {
        var ok: Boolean? = null
        call { ok = it }
        return await { ok }
    }

    @Test
    fun recentListTopsUnreadAndDelete() {
        // Muting carol on the server before login should show up later as isDisturb on carol's
        // row.
        StubServer.admin("as", """{"accid":"alice","event":"disturb","data":{"conversationID":"carol","conversationType":"0"}}""")
        init()
        login("alice")
        send("bob", "alice", "m1")
        // Waiting for bob's row first means the ordering check below sees both conversations.
        await { recent().takeIf { it.isNotEmpty() } }
        // Sending to carol makes it the newest row, so the list reads carol then bob. Carol's
        // unread stays 0 because alice sent that message, while bob's one incoming message counts
        // 1.
        assertTrue(done { YIM.messageManager.sendTextMessage(P2P, "carol", "yo", callback_finish = { ok, _, _, _ -> it(ok) }) })
        assertEquals(listOf("carol", "bob"), recent().map { it.conversationID })
        assertEquals(listOf(true, false), recent().map { it.isDisturb })
        assertEquals(mapOf("carol" to 0, "bob" to 1), unread())

        // Pinning bob puts it ahead of the newer carol row; the await retries until the reorder is
        // visible.
        assertTrue(done { YIM.conversationManager.topping(P2P, "bob", it) })
        await { recent().takeIf { it[0].conversationID == "bob" } }
        assertEquals(listOf(true, false), recent().map { it.isTop })
        assertTrue(done { YIM.conversationManager.unTopping(P2P, "bob", it) })
        // After unTopping, order falls back to time, so carol leads again and bob is no longer
        // pinned.
        await { recent().takeIf { it[0].conversationID == "carol" && !it[1].isTop } }

        // With the flag set to true, the cleared count also reaches the server's stored state, as
        // the assertion after the next line checks.
        assertTrue(done { YIM.conversationManager.clearUnreadCount(P2P, "bob", true, it) })
        assertEquals(0, unread()["bob"])
        assertTrue(StubServer.state("alice").contains(""""conversationID":"bob","conversationType":"0","unReadCount":"0""""))

        val deleted = CopyOnWriteArrayList<YIMConversation>()
        YIM.listenerManager.register_recentConversation_delete { deleted.addAll(it) }
        // Deleting carol with true fires the delete listener with carol's row and also removes
        // carol from the server state.
        assertTrue(done { YIM.conversationManager.delete(P2P, "carol", true, it) })
        assertEquals(listOf("carol"), await { deleted.takeIf { it.isNotEmpty() } }.map { it.conversationID })
        assertEquals(listOf("bob"), recent().map { it.conversationID })
        assertFalse(StubServer.state("alice").contains(""""conversationID":"carol""""))

        YIM.userManager.logout()
        // After logout the callback is expected to deliver null, so list starts non-null and the
        // await finishes only once the callback has reset it.
        var list: List<YIMConversation>? = listOf()
        YIM.conversationManager.queryRecentConversation { list = it }
        await { true.takeIf { list == null } }
    }

    @Test
    fun loginSyncsHistoryOfConversationsNotStored() {
        // Three messages reach the server while the SDK is away: two from bob to alice and one
        // from carol to team1. Login must sync all three and insert exactly two conversations,
        // with bob at 2 unread and team1 at 1.
        elsewhere { send("bob", "alice", "m1"); send("bob", "alice", "m2"); send("carol", "team1", "m3", "1") }
        init()
        val synced = CopyOnWriteArrayList<YIMMessage>()
        val inserted = CopyOnWriteArrayList<YIMConversation>()
        YIM.listenerManager.register_message_sync { synced.addAll(it) }
        YIM.listenerManager.register_recentConversation_insert { inserted.addAll(it) }
        login("alice")
        await { inserted.takeIf { it.size == 2 } }
        assertEquals(listOf("m1", "m2", "m3"), synced.map { it.id }.sorted())
        assertEquals(mapOf("team1" to 1, "bob" to 2), unread())
    }

    @Test
    fun pinnedRowsKeepTimeOrderAndLocalClearLeavesTheServer() {
        init()
        login("alice")
        send("bob", "alice", "m1"); send("carol", "team1", "m2", "1"); send("alice", "carol", "m3")
        await { recent().takeIf { it.size == 3 } }
        // With both IDs pinned, team1 and bob come before carol, and team1, the newer of the two,
        // leads, so pinned rows keep their time order.
        _YIMSDK.conversationTops = listOf("bob", "team1")
        assertEquals(listOf("team1", "bob", "carol"), recent().map { it.conversationID })
        // A local clear removes carol's row from the list, but the server still holds the
        // conversation.
        YIM.messageManager.clearLocalMessage(P2P, "carol")
        assertEquals(listOf("team1", "bob"), recent().map { it.conversationID })
        assertTrue(StubServer.state("alice").contains(""""conversationID":"carol""""))
    }

    @Test
    fun updateLastMessageChangesUnreadAsAskedAndClearAllReachesTheServer() {
        init()
        login("alice")
        send("bob", "alice", "m1"); send("carol", "team1", "m2", "1")
        await { recent().takeIf { it.size == 2 } }
        // Starting from bob's 1 unread: Plus gives 2, Minus 1, Nothing keeps 1, Zero gives 0, and
        // Minus at 0 stays 0 instead of going negative.
        val counts = listOf(Plus, Minus, Nothing, Zero, Minus).map {
            assertTrue(_YIMCore.conversationManager._updateLastMessage(P2P, "bob", it))
            unread()["bob"]
        }
        assertEquals(listOf(2, 1, 1, 0, 0), counts)
        // A conversation that does not exist yields false, with the unread argument left at its
        // default.
        assertFalse(_YIMCore.conversationManager._updateLastMessage(P2P, "nobody"))

        // With true, every row is zeroed locally and no unread count of 1 remains in the server
        // state.
        assertTrue(done { YIM.conversationManager.clearAllUnreadCount(true, it) })
        assertEquals(mapOf("team1" to 0, "bob" to 0), unread())
        assertFalse(StubServer.state("alice").contains(""""unReadCount":"1""""))
    }

    @Test
    fun loginFailsSendingMessagesAndFetchesOnlyConversationsNotStored() {
        init()
        login("alice")
        send("bob", "alice", "m1")
        await { recent().takeIf { it.isNotEmpty() } }
        // Writes a message in Sending state straight into the local message box, without the
        // network, so the next login can be seen to mark it Fail.
        __YIMMessageManager.getInstance().openBox(_YIMSDK.db, _YIMTable_Message::class.java)!!.put(_YIMTable_Message(YIMMessage().apply {
            id = "s1"; from = "alice"; to = "bob"; conversationType = P2P; messageState = YIMEnum_MessageState.Sending; time = 1
        }))
        YIM.userManager.logout()
        // m2 and m3 arrive while the SDK is logged out. bob's conversation is already stored, so
        // the check below shows that m2 never reaches local storage.
        elsewhere { send("bob", "alice", "m2"); send("carol", "team1", "m3", "1") }
        login("alice")
        await { unread().takeIf { it.size == 2 } }
        var ids: List<String>? = null
        // Asking for m1, m2 and the planted s1 returns only m1 and s1.
        YIM.messageManager.queryLocalMessagesByIDs(P2P, "bob", listOf("m1", "m2", "s1")) { ids = it?.map { m -> m.id } }
        assertEquals(listOf("m1", "s1"), await { ids }.sorted())
        var state: YIMEnum_MessageState? = null
        YIM.messageManager.queryLocalMessageByID(P2P, "bob", "s1") { state = it?.messageState }
        assertEquals(YIMEnum_MessageState.Fail, await { state })
    }
}

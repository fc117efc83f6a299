/*
 * Exercises the message manager end to end against StubServer. It covers text and custom sends,
 * receiving and syncing, local and server queries, deletion, updates, read receipts and revokes,
 * and the answers given while logged out. start registers three conversation listeners that append
 * readable strings to events before alice logs in, so tests can assert which insert or update
 * notifications fired and with what unread count. history reads back what StubServer stores for a
 * conversation as one account sees it, and row builds the payload injected for a sendMessage
 * event.
 */
package com.privibex

import com.google.gson.Gson
import com.privibex.model.YIMConversation
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMEnum_ConversationType.ChatRoom
import com.privibex.model.YIMEnum_ConversationType.P2P
import com.privibex.model.YIMEnum_ConversationType.Team
import com.privibex.model.YIMEnum_MessageState
import com.privibex.model.YIMEnum_QueryDirection
import com.privibex.model.YIMMessage
import com.privibex.model._YIMSDK
import com.privibex.utils.EmitListener
import com.privibex.utils._YIMTable_Message
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.jvm.internal.Ref

class MessageTest : SdkTest() {
    /**
     * Entries look like "recent", "insert bob:0" or "update bob:1", where the number is the unread
     * count formatted by ids.
     */
    private val events = CopyOnWriteArrayList<String>()

    private fun start() {
        init()
        YIM.listenerManager.register_recentConversation { events.add("recent") }
        YIM.listenerManager.register_recentConversation_insert { l -> events.add("insert " + ids(l)) }
        YIM.listenerManager.register_recentConversation_update { l -> events.add("update " + ids(l)) }
        login("alice")
    }

    /**
     * Formats each conversation as ID:unread, joined with ", ", for example "bob:0, team1:1".
     */
    private fun ids(list: List<YIMConversation>) = list.joinToString { it.conversationID + ":" + it.unRead }

    /** Sends through the SDK; returns "ok code" or "fail msg" from callback_finish, and the message. */
    private fun send(type: YIMEnum_ConversationType, to: String, content: String): Pair<String, YIMMessage> {
        var started: YIMMessage? = null
        var result: Pair<String, YIMMessage>? = null
        // The start callback must have fired with the very instance later passed to the finish
        // callback. result is set only in the finish callback, so the await ends once sending has
        // succeeded or failed.
        YIM.messageManager.sendTextMessage(type, to, content, null, { started = it }) { ok, m, code, msg ->
            assertTrue(started === m)
            result = (if (ok) "ok $code" else "fail $msg") to m
        }
        return await { result }
    }

    /**
     * Sends an admin event as accid and parses the reply, whose data.messages array history reads.
     */
    private fun server(accid: String, event: String, data: String): JSONObject =
        JSONObject(StubServer.admin("as", """{"accid":"$accid","event":"$event","data":$data}"""))

    /**
     * Messages stored on the server for conversation id as accid sees them; type is the wire
     * conversation type ("0" one-to-one, "1" team in these tests).
     */
    private fun history(accid: String, type: String, id: String) =
        server(accid, "queryMessages", """{"conversationType":"$type","conversationID":"$id"}""")
            .getJSONObject("data").getJSONArray("messages")

    /**
     * The from field is x, but the receiving test shows the accid passed to server arriving as the
     * sender.
     */
    private fun row(id: String, to: String, content: String, type: String = "0") =
        """{"message":{"id":"$id","content":"$content","from":"x","to":"$to","conversationType":"$type","messageType":"0","messageState":"1","time":0,"isRevoke":"0"}}"""

    /**
     * With no time anchor and direction Old, the query test shows that the newest limit messages
     * come back oldest first.
     */
    private fun local(type: YIMEnum_ConversationType, id: String, time: Date? = null, onlyMine: Boolean = false,
                      limit: Int = 20, direction: YIMEnum_QueryDirection = YIMEnum_QueryDirection.Old): List<YIMMessage> {
        var list: List<YIMMessage>? = null
        YIM.messageManager.queryLocalMessages(type, id, time, onlyMine, limit, direction) { list = it }
        return await { list }
    }

    private fun conversations(): List<YIMConversation> {
        var list: List<YIMConversation>? = null
        YIM.conversationManager.queryRecentConversation { list = it }
        return await { list }
    }

    @Test
    fun sendTextReachesRecipientAndStoresConversation() {
        start()
        val (first, message) = send(P2P, "bob", "hello")
        assertEquals("ok 200", first)
        assertEquals(YIMEnum_MessageState.Success_UnRead, message.messageState)
        val row = history("bob", "0", "alice").getJSONObject(0)
        assertEquals(message.id, row.getString("id"))
        assertEquals(row.getLong("time"), message.time)
        // The stored row, serialised by toJsonWithoutTid, still carries the time taken from the
        // server row.
        assertTrue(_YIMSDK.utils.toJsonWithoutTid(_YIMTable_Message(message)).contains("\"time\":${message.time}"))
        // toInfo carries the recipient's profile, which the server holds with the name Bob.
        assertEquals("Bob", message.toInfo!!.name)
        assertEquals(listOf("hello"), local(P2P, "bob").map { it.content })
        // The first send inserts bob with unread 0, since alice's own message does not count. The
        // second send only updates the row.
        await { events.takeIf { it.containsAll(listOf("recent", "insert bob:0")) } }
        events.clear()
        send(P2P, "bob", "again")
        assertEquals(setOf("update bob:0"), events.filter { "bob" in it }.toSet())
        assertEquals(listOf("hello", "again"), local(P2P, "bob").map { it.content })

        // Team and chat room sends also succeed; the team message is read back through carol's
        // account.
        assertEquals("ok 200", send(Team, "team1", "to team").first)
        assertEquals("to team", history("carol", "1", "team1").getJSONObject(0).getString("content"))
        assertEquals("ok 200", send(ChatRoom, "room1", "to room").first)
    }

    @Test
    fun contentOver4096FailsAndOnlyInsertStoresWithoutSending() {
        start()
        // 4096 characters still send. One more character fails before reaching the server, so
        // server history keeps one message while local storage also keeps the failed one.
        assertEquals("ok 200", send(P2P, "bob", "x".repeat(4096)).first)
        val (result, message) = send(P2P, "bob", "x".repeat(4097))
        assertEquals("fail content size over than 4096", result)
        assertEquals(YIMEnum_MessageState.Fail, message.messageState)
        assertEquals(YIMEnum_MessageState.Fail, local(P2P, "bob").last().messageState)
        assertEquals(1, history("bob", "0", "alice").length())

        var finished = false
        // onlyInsert stores the message locally in Sending state, never sends it, and never calls
        // the finish callback.
        YIM.messageManager.sendCustomMessage(P2P, "bob", "{}", onlyInsert = true) { _, _, _, _ -> finished = true }
        val stored = await { local(P2P, "bob").takeIf { it.size == 3 } }.last()
        assertEquals("{}" to YIMEnum_MessageState.Sending, stored.content to stored.messageState)
        assertEquals(1, history("bob", "0", "alice").length())
        assertFalse(finished)
    }

    @Test
    fun receiveMessageFromOtherAndSyncFromOwnOtherSession() {
        start()
        val received = CopyOnWriteArrayList<String>()
        YIM.listenerManager.register_message { l -> l.forEach { received.add("message ${it.from}:${it.content}") } }
        YIM.listenerManager.register_message_sync { l -> l.forEach { received.add("sync ${it.from}:${it.content}") } }
        // bob's message to alice arrives as a normal message, and alice's own message from another
        // session arrives as a sync. Both land in the bob conversation: the first inserts it with
        // unread 1, and the second updates it without raising the count.
        server("bob", "sendMessage", row("m1", "alice", "hi alice"))
        server("alice", "sendMessage", row("m2", "bob", "from my other device"))
        await { received.takeIf { it.size == 2 } }
        assertEquals(listOf("message bob:hi alice", "sync alice:from my other device"), received)
        assertEquals(listOf("insert bob:1", "update bob:1"), events.filter { "bob" in it })
        assertEquals(listOf("m1", "m2"), local(P2P, "bob").map { it.id })
        assertEquals("bob:1", ids(conversations()))
    }

    @Test
    fun queryLocalByTimeDirectionOwnerLimitAndIds() {
        start()
        // b is the middle of three sent messages, and its time anchors the time queries below.
        val b = listOf("a", "b", "c").map { send(P2P, "bob", it).second }[1]
        server("bob", "sendMessage", row("d", "alice", "d"))
        await { local(P2P, "bob").takeIf { it.size == 4 } }
        fun contents(list: List<YIMMessage>?) = list!!.joinToString("") { it.content!! }
        assertEquals("abcd", contents(local(P2P, "bob")))
        assertEquals("abc", contents(local(P2P, "bob", onlyMine = true)))
        // With limit 2, the newest two messages come back, still oldest first.
        assertEquals("cd", contents(local(P2P, "bob", limit = 2)))
        // Anchored at b's time, Old excludes b itself and returns only a, while New returns c and
        // d.
        assertEquals("a", contents(local(P2P, "bob", Date(b.time))))
        assertEquals("cd", contents(local(P2P, "bob", Date(b.time), direction = YIMEnum_QueryDirection.New)))

        var byId: YIMMessage? = null
        YIM.messageManager.queryLocalMessageByID(P2P, "bob", "d") { byId = it }
        assertEquals("d", await { byId }.content)
        var byIds: List<YIMMessage>? = null
        // The unknown ID is skipped, and results come back as b then d, not in the order the IDs
        // were given.
        YIM.messageManager.queryLocalMessagesByIDs(P2P, "bob", listOf("d", b.id, "none")) { byIds = it }
        assertEquals("bd", contents(await { byIds }))
    }

    @Test
    fun queryServerMessagesNewestFirst() {
        start()
        listOf("a", "b").forEach { send(P2P, "bob", it) }
        server("bob", "sendMessage", row("c", "alice", "c"))
        var result: Pair<Boolean, List<YIMMessage>>? = null
        // Server results come newest first, unlike the local queries, and the message bob sent
        // carries him as sender.
        YIM.messageManager.queryServerMessages(P2P, "bob") { ok, list -> result = ok to list }
        val (ok, list) = await { result }
        assertTrue(ok)
        assertEquals(listOf("c", "b", "a"), list.map { it.content })
        assertEquals("bob", list[0].from)
    }

    @Test
    fun deleteRecomputesOrRemovesConversationAndClearsLocalAndServer() {
        start()
        val deleted = CopyOnWriteArrayList<String>()
        YIM.listenerManager.register_recentConversation_delete { l -> deleted.add(ids(l)) }
        val (a, b, c) = listOf("a", "b", "c").map { send(P2P, "bob", it).second }
        // Deleting the newest message makes b the conversation's last message. Deleting the rest
        // leaves no messages, which removes the row and fires delete with bob:0.
        YIM.messageManager.deleteLocalMessage(P2P, "bob", c.id)
        assertEquals("b", conversations().single().lastMessage.content)
        YIM.messageManager.deleteLocalMessages(P2P, "bob", listOf(a.id, b.id))
        assertEquals(listOf<YIMMessage>(), local(P2P, "bob"))
        assertEquals(listOf<YIMConversation>(), conversations())
        assertEquals(listOf("bob:0"), await { deleted.takeIf { it.isNotEmpty() } })

        send(P2P, "bob", "d")
        send(Team, "team1", "e")
        // The clear removes bob's messages and row but leaves team1.
        YIM.messageManager.clearLocalMessage(P2P, "bob")
        assertEquals(listOf<YIMMessage>(), local(P2P, "bob"))
        assertEquals(listOf("team1"), conversations().map { it.conversationID })

        var cleared: Boolean? = null
        // Clearing server messages affects only alice's side: her history with bob becomes empty,
        // while bob still sees all four messages, a to d.
        YIM.messageManager.clearServerMessages(P2P, "bob") { cleared = it }
        assertTrue(await { cleared })
        assertEquals(0, history("alice", "0", "bob").length())
        assertEquals(4, history("bob", "0", "alice").length())
    }

    @Test
    fun updateMessageOverwritesStoredMessageAndRefreshesConversation() {
        start()
        val message = send(P2P, "bob", "a").second
        events.clear()
        // A localExt saved through updateMessage must show in both the stored message and the
        // conversation's lastMessage, and an update notification with unread 0 must follow.
        message.localExt = mapOf("played" to true)
        YIM.messageManager.updateMessage(message)
        val stored = local(P2P, "bob").single()
        assertEquals(mapOf("played" to true), stored.localExt)
        assertEquals(mapOf("played" to true), conversations().single().lastMessage.localExt)
        await { events.takeIf { it.contains("update bob:0") } }
    }

    @Test
    fun receiptMarksReadOnBothSides() {
        start()
        val receipts = CopyOnWriteArrayList<String>()
        YIM.listenerManager.register_status_msg_receipt { receipts.add(it) }
        server("bob", "sendMessage", row("m1", "alice", "read me"))
        await { local(P2P, "bob").takeIf { it.isNotEmpty() } }
        var read: Boolean? = null
        // alice's receipt sets the server row's messageState to "3" and the local copy to
        // Success_Read.
        YIM.messageManager.sendMessageReceipt(P2P, "bob") { read = it }
        assertTrue(await { read })
        assertEquals("3", history("bob", "0", "alice").getJSONObject(0).getString("messageState"))
        assertEquals(YIMEnum_MessageState.Success_Read, local(P2P, "bob").single().messageState)

        val mine = send(P2P, "bob", "mine").second
        // A receipt from bob gives the receipt listener the ID bob and marks alice's own message
        // read locally.
        server("bob", "sendMessageReceipt", """{"conversationType":"0","conversationID":"alice"}""")
        assertEquals(listOf("bob"), await { receipts.takeIf { it.isNotEmpty() } })
        assertEquals(YIMEnum_MessageState.Success_Read, local(P2P, "bob").single { it.id == mine.id }.messageState)
    }

    @Test
    fun revokeMarksMessageOnBothSides() {
        start()
        val revoked = CopyOnWriteArrayList<String>()
        YIM.listenerManager.register_revoke { revoked.add(it.conversationID + ":" + it.messageID) }
        val (mine, other) = listOf("a", "b").map { send(P2P, "bob", it).second }
        var ok: Boolean? = null
        // alice can revoke her own message a: the call succeeds, the server row gets isRevoke "1",
        // and the first local message is flagged.
        YIM.messageManager.sendMessageRevoke(P2P, "bob", mine.id) { ok = it }
        assertTrue(await { ok })
        assertEquals("1", history("bob", "0", "alice").getJSONObject(1).getString("isRevoke"))
        assertTrue(local(P2P, "bob")[0].isRevoke)

        server("bob", "sendMessage", row("m1", "alice", "c"))
        await { local(P2P, "bob").takeIf { it.size == 3 } }
        // Revokes pushed from bob and from alice's other session both reach the listener under
        // conversation bob, leaving all three messages revoked.
        server("bob", "sendMessageRevoke", """{"conversationType":"0","conversationID":"alice","messageID":"m1"}""")
        server("alice", "sendMessageRevoke", """{"conversationType":"0","conversationID":"bob","messageID":"${other.id}"}""")
        await { revoked.takeIf { it.size == 2 } }
        assertEquals(listOf("bob:m1", "bob:${other.id}"), revoked)
        assertEquals(listOf(true, true, true), local(P2P, "bob").map { it.isRevoke })
    }

    @Test
    fun loggedOutCallsAnswerWithoutARequest() {
        init()
        val results = CopyOnWriteArrayList<Any>()
        // Without login, every call still answers. The send fails with "Please login first", the
        // local query returns an empty list, the server query answers false with an empty list,
        // and the three Boolean calls answer false, which the set collapses into one entry.
        YIM.messageManager.sendTextMessage(P2P, "bob", "a") { ok, _, _, msg -> results.add("$ok $msg") }
        YIM.messageManager.queryLocalMessages(P2P, "bob") { results.add(it) }
        YIM.messageManager.queryServerMessages(P2P, "bob") { ok, list -> results.add("$ok $list") }
        YIM.messageManager.sendMessageReceipt(P2P, "bob") { results.add(it) }
        YIM.messageManager.sendMessageRevoke(P2P, "bob", "m1") { results.add(it) }
        YIM.messageManager.clearServerMessages(P2P, "bob") { results.add(it) }
        await { results.takeIf { it.size == 6 } }
        assertEquals(setOf("false Please login first", listOf<YIMMessage>(), "false []", false), results.toSet())
    }

    @Test
    fun acknowledgementsWithoutDataOrMsgStillAnswer() {
        val answers = CopyOnWriteArrayList<String>()
        for (ack in listOf("""{"code":200,"msg":"ok"}""", """{"code":200}""")) {
            // Calls the acknowledgement handler directly. A 200 reply with msg succeeds with null
            // data, while a 200 reply without msg is reported as a failure with code 0 and a
            // message whose text before the first colon is Exception.
            EmitListener(Ref.BooleanRef(), "e") { ok, data, code, msg -> answers.add("$ok $code $data ${msg.substringBefore(':')}") }.call(JSONObject(ack))
        }
        assertEquals(listOf("true 200 null ok", "false 0 null Exception"), answers)
    }

    @Test
    fun repeatsAreDroppedAndOnlyOthersUnreadMessagesCount() {
        start()
        val received = CopyOnWriteArrayList<String>()
        YIM.listenerManager.register_message { l -> l.forEach { received.add(it.id) } }
        var time = 1
        // Feeds a message event straight to _YIMSDK.server.onServer, with time rising by one per
        // call.
        fun push(id: String, from: String, to: String, type: String = "0", state: String = "2") =
            _YIMSDK.server.onServer("message", Gson().fromJson("""{"messages":[{"id":"$id","from":"$from","to":"$to",
                "conversationType":"$type","messageType":"0","messageState":"$state","time":${time++},"isRevoke":"0"}]}""",
                Map::class.java) as Map<String, Any?>)
        // Repeats of a are dropped from both the listener and storage. b arrives in state "3" and
        // c is alice's own, so bob stays at 1 unread. team1 counts 1, and the chat room message is
        // delivered but creates no conversation.
        push("a", "bob", "alice")
        push("a", "bob", "alice")
        push("b", "bob", "alice", state = "3")
        push("a", "bob", "alice")
        push("c", "alice", "bob")
        push("t", "bob", "team1", "1")
        push("r", "bob", "room1", "2")
        assertEquals(listOf("a", "b", "c", "t", "r"), received)
        assertEquals(listOf("a", "b", "c"), local(P2P, "bob").map { it.id })
        assertEquals(setOf("bob:1", "team1:1"), conversations().map { ids(listOf(it)) }.toSet())
    }

    @Test
    fun teamReceiptMarksReadAndOnlyTheSenderRevokes() {
        start()
        val receipts = CopyOnWriteArrayList<String>()
        YIM.listenerManager.register_status_msg_receipt { receipts.add(it) }
        // bob's team receipt marks alice's team message read.
        send(Team, "team1", "a")
        server("bob", "sendMessageReceipt", """{"conversationType":"1","conversationID":"team1"}""")
        assertEquals(listOf("team1"), await { receipts.takeIf { it.isNotEmpty() } })
        assertEquals(YIMEnum_MessageState.Success_Read, local(Team, "team1").single().messageState)

        server("bob", "sendMessage", row("m1", "team1", "b", "1"))
        await { local(Team, "team1").takeIf { it.size == 2 } }
        var ok: Boolean? = null
        // alice did not send m1, so revoking it fails and the local copy stays unrevoked.
        YIM.messageManager.sendMessageRevoke(Team, "team1", "m1") { ok = it }
        assertFalse(await { ok })
        assertFalse(local(Team, "team1")[1].isRevoke)
    }
}

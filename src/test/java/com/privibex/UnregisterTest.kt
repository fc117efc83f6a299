/*
 * Registers all fourteen listeners and removes each one again, then drives an event of every kind
 * to show that none of them fires. Status, conversation, message, sync, broadcast, notification,
 * push, revoke, receipt and room events come from admin calls on the stub server. A room query and
 * a conversation delete are used as round trips before the final check. A login from another
 * device then forces the kick status. A final looper idle runs anything still posted before the
 * assertion.
 */
package com.privibex

import android.os.Looper
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model._YIMSDK
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

class UnregisterTest : SdkTest() {

    /**
     * Sends a message of conversationType "0" between two users through the server, so both the
     * incoming and outgoing paths are exercised.
     */
    private fun send(from: String, to: String, id: String) = StubServer.admin("as", """{"accid":"$from","event":"sendMessage","data":{"message":
        {"id":"$id","content":"hi","from":"$from","to":"$to","conversationType":"0","messageType":"0","messageState":"1","time":1,"isRevoke":"0"}}}""")

    @Test
    fun everyUnregisterStopsItsListener() {
        init()
        val called = CopyOnWriteArrayList<String>()
        YIM.listenerManager.run {
            register_status_online { called.add("status_online") }
            register_recentConversation { called.add("recentConversation") }
            register_recentConversation_insert { called.add("insert") }
            register_recentConversation_delete { called.add("delete") }
            register_recentConversation_update { called.add("update") }
            register_message { called.add("message") }
            register_message_sync { called.add("message_sync") }
            register_broadcast { called.add("broadcast") }
            register_notification { called.add("notification") }
            register_push { called.add("push") }
            register_revoke { called.add("revoke") }
            register_status_msg_receipt { called.add("receipt") }
            register_room_kick { called.add("room_kick") }
            register_room_close { called.add("room_close") }
            // Every register above must have its unRegister here; a listener left registered would
            // show up in called.
            unRegister_status_online(); unRegister_recentConversation(); unRegister_recentConversation_insert()
            unRegister_recentConversation_delete(); unRegister_recentConversation_update(); unRegister_message()
            unRegister_message_sync(); unRegister_broadcast(); unRegister_notification(); unRegister_push()
            unRegister_revoke(); unRegister_status_msg_receipt(); unRegister_room_kick(); unRegister_room_close()
        }
        login("alice")
        var joined: Boolean? = null
        YIM.roomManager.join("room1") { joined = it }
        // Joining room1 is needed so the close and kick pushes below are addressed to alice at
        // all.
        await { joined }
        send("bob", "alice", "m1")
        send("alice", "bob", "m2")
        StubServer.admin("as", """{"accid":"bob","event":"sendMessageReceipt","data":{"conversationType":"0","conversationID":"alice"}}""")
        StubServer.admin("as", """{"accid":"bob","event":"sendMessageRevoke","data":{"conversationType":"0","conversationID":"alice","messageID":"m1"}}""")
        StubServer.admin("broadcast", """{"message":{"id":"b1"}}""")
        StubServer.admin("notification", """{"to":"alice","message":{"id":"n1"}}""")
        StubServer.admin("push", """{"to":"alice","message":{"id":"p1"}}""")
        StubServer.admin("close_room", """{"roomID":"room1"}""")
        StubServer.admin("kick_room", """{"roomID":"room1","accid":"alice"}""")
        var answered: Boolean? = null // its answer comes after every push above
        YIM.roomManager.queryInfo("room1") { ok, _ -> answered = ok }
        await { answered }
        var deleted: Boolean? = null
        YIM.conversationManager.delete(YIMEnum_ConversationType.P2P, "bob") { deleted = it }
        // Deleting the conversation with bob gives the conversation listeners their own trigger
        // and one more round trip before the check.
        await { deleted }

        val other = connectRaw("alice")
        // Waits until the SDK has dropped its user after the other device's login, so any status
        // listener would already have been called.
        await { (_YIMSDK.currentUser == null).takeIf { it } }
        other.disconnect()
        // Runs callbacks posted after the last await, so a late listener call cannot slip past the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf<String>(), called)
    }
}

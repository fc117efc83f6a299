/*
 * Checks that broadcast, notification and push messages injected through StubServer each reach
 * their own listener with their fields intact. It also checks that an update_user event replaces
 * the current user's info. The listeners are registered before login, and the updated profile is
 * then seen in the fromInfo of the next message alice sends.
 */
package com.privibex

import com.privibex.model.YIMBroadcastMessage
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMMessage
import com.privibex.model.YIMNotificationMessage
import com.privibex.model.YIMPushMessage
import com.privibex.model._YIMSDK
import org.junit.Assert.assertEquals
import org.junit.Test

class NoticeTest : SdkTest() {

    @Test
    fun noticesReachTheirListenersAndUpdateUserReplacesTheInfo() {
        init()
        var broadcast: YIMBroadcastMessage? = null
        var notification: YIMNotificationMessage? = null
        var push: YIMPushMessage? = null
        YIM.listenerManager.register_broadcast { broadcast = it }
        YIM.listenerManager.register_notification { notification = it }
        YIM.listenerManager.register_push { push = it }
        login("alice")
        // The broadcast has no to field, while the notification and push events are addressed to
        // alice.
        StubServer.admin("broadcast", """{"message":{"id":"b1","from":"admin","content":"to all","time":1}}""")
        StubServer.admin("notification", """{"to":"alice","message":{"id":"n1","from":"bob","content":"event","time":2}}""")
        StubServer.admin("push", """{"to":"alice","message":{"id":"p1","from":"bob","title":"T","content":"C","extras":{"k":"v"},"time":3}}""")
        await { broadcast }.run { assertEquals(listOf("b1", "admin", "to all", 1L), listOf(id, from, content, time)) }
        await { notification }.run { assertEquals(listOf("n1", "bob", "event", 2L), listOf(id, from, content, time)) }
        await { push }.run { assertEquals(listOf("p1", "bob", "T", "C", mapOf("k" to "v"), 3L), listOf(id, from, title, content, extras, time)) }

        // Waiting for the new name in currentUserInfo makes sure the update is applied before
        // sending, so fromInfo carries the new name, avatar and ext.
        StubServer.admin("update_user", """{"accid":"alice","user":{"id":"alice","name":"Alice B","avatar":"a.png","ext":"x"}}""")
        await { _YIMSDK.currentUserInfo?.takeIf { it.name == "Alice B" } }
        var sent: YIMMessage? = null
        YIM.messageManager.sendTextMessage(YIMEnum_ConversationType.P2P, "bob", "hi") { ok, message, _, _ -> if (ok) sent = message }
        await { sent }.fromInfo!!.run { assertEquals(listOf("alice", "Alice B", "a.png", "x"), listOf(id, name, avatar, ext)) }
    }
}

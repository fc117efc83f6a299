/*
 * The example: a host app's part only, under Robolectric. It starts the stub chat server, inits
 * the SDK with server_im pointing at it, builds the started service, logs in as alice, registers
 * listeners, sends bob a text message, lists the recent conversations and logs out, printing each
 * step's result and each listener event. Run: mvn -q test -Pexample
 */
package com.privibex

import android.os.Looper
import com.privibex.model.YIMEnum_ConversationType
import com.privibex.model.YIMOption
import com.privibex.utils.YIMSingleService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatExample {
    private var done = false

    // The host app's main looper, where the SDK posts its callbacks.
    private fun runMainLooperUntilDone() {
        while (!done) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        done = false
    }

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        println("stub server: ${StubServer.url}")
        YIM.init(app, YIMOption("example-app", StubServer.url))
        Robolectric.buildService(YIMSingleService::class.java, shadowOf(app).nextStartedService).create()

        YIM.listenerManager.register_status_online { println("event status_online: ${it.code} ${it.msg}") }
        YIM.listenerManager.register_message { list -> list.forEach { println("event message: ${it.from}: ${it.content}") } }
        YIM.listenerManager.register_recentConversation { println("event recentConversation") }
        YIM.listenerManager.register_recentConversation_insert { list -> println("event recentConversation_insert: ${list.map { it.conversationID }}") }
        YIM.listenerManager.register_recentConversation_update { list -> println("event recentConversation_update: ${list.map { it.conversationID }}") }

        YIM.userManager.login("alice", "alice-token") {
            println("login: ${it.code} ${it.msg}")
            done = true
        }
        runMainLooperUntilDone()

        YIM.messageManager.sendTextMessage(YIMEnum_ConversationType.P2P, "bob", "Hello Bob",
            callback_start = { println("send start: ${it.id} ${it.messageState}") },
            callback_finish = { ok, message, code, msg ->
                println("send finish: $ok ${message.messageState} $code $msg")
                done = true
            })
        runMainLooperUntilDone()

        YIM.conversationManager.queryRecentConversation { list ->
            list?.forEach { println("conversation ${it.conversationID}: ${it.lastMessage.content}, unread ${it.unRead}") }
            done = true
        }
        runMainLooperUntilDone()

        YIM.userManager.logout()
        println("logout: isLogin ${YIM.userManager.isLogin()}")
    }
}

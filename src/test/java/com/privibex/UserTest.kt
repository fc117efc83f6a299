/*
 * Checks user lookup and the person-to-person do-not-disturb list through the stub server, logged
 * in and not. A recent conversation refresh after disturb and after unDisturb confirms the change
 * took effect. The server's stored state and getDisturbs then show where it was recorded.
 */
package com.privibex

import com.privibex.model.YIMUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class UserTest : SdkTest() {

    @Test
    fun queryInfoAndDisturbGoThroughTheServer() {
        init()
        login("alice")
        var info: Pair<Boolean, YIMUser>? = null
        YIM.userManager.queryInfo("bob") { ok, user -> info = ok to user }
        assertTrue(await { info }.first)
        assertEquals("Bob", info!!.second.name)

        // Only the number of refreshes matters here, so each call records Unit.
        val refreshes = CopyOnWriteArrayList<Unit>()
        YIM.listenerManager.register_recentConversation { refreshes.add(Unit) }
        var done: Boolean? = null
        YIM.userManager.disturb("bob") { done = it }
        assertTrue(await { done })
        await { refreshes.firstOrNull() }
        // The server stores bob under disturbs_p2p, which shows the disturb went through the
        // server, not only local state.
        assertTrue(StubServer.state("alice").contains("\"disturbs_p2p\":[\"bob\"]"))
        var disturbs: List<String>? = null
        YIM.userManager.getDisturbs { disturbs = it }
        assertEquals(listOf("bob"), await { disturbs })

        done = null
        YIM.userManager.unDisturb("bob") { done = it }
        assertTrue(await { done })
        // Waits for the second refresh, caused by unDisturb, before asking for the list again.
        await { refreshes.takeIf { it.size == 2 } }
        disturbs = null
        YIM.userManager.getDisturbs { disturbs = it }
        assertEquals(listOf<String>(), await { disturbs })
    }

    @Test
    fun unknownUserOrNoLoginAnswersFalseAndAnEmptyUser() {
        init()
        var info: Pair<Boolean, YIMUser>? = null
        YIM.userManager.queryInfo("bob") { ok, user -> info = ok to user }
        assertFalse(await { info }.first)
        var done: Boolean? = null
        YIM.userManager.disturb("bob") { done = it }
        // Without a login disturb answers false, the same way the lookup above does.
        assertFalse(await { done })

        login("alice")
        info = null
        YIM.userManager.queryInfo("nobody") { ok, user -> info = ok to user }
        assertFalse(await { info }.first)
        // An unknown user still comes back as a YIMUser object, with a null id.
        assertNull(info!!.second.id)
    }
}

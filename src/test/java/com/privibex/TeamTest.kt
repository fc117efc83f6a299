/*
 * Checks team lookup and the team do-not-disturb list through the stub server, logged in and not.
 * Setting or clearing disturb is checked three ways: the callback answer, a recent conversation
 * update, and the server's stored state. getDisturbs then confirms the list the SDK reports.
 * Lookups without a login or for an unknown team answer false.
 */
package com.privibex

import com.privibex.model.YIMConversation
import com.privibex.model.YIMTeam
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.concurrent.CopyOnWriteArrayList

class TeamTest : SdkTest() {

    @Test
    fun queryInfoAndDisturbGoThroughTheServer() {
        init()
        login("alice")
        var info: Pair<Boolean, YIMTeam>? = null
        YIM.teamManager.queryInfo("team1") { ok, team -> info = ok to team }
        assertTrue(await { info }.first)
        assertEquals("Team One", info!!.second.name)

        val updates = CopyOnWriteArrayList<List<YIMConversation>>()
        YIM.listenerManager.register_recentConversation_update { updates.add(it) }
        var done: Boolean? = null
        YIM.teamManager.disturb("team1") { done = it }
        assertTrue(await { done })
        // Waits for the conversation update that follows disturb before reading server state, so
        // the check does not run ahead of the change.
        await { updates.firstOrNull() }
        assertTrue(StubServer.state("alice").contains("\"disturbs_team\":[\"team1\"]"))
        var disturbs: List<String>? = null
        YIM.teamManager.getDisturbs { disturbs = it }
        assertEquals(listOf("team1"), await { disturbs })

        done = null
        YIM.teamManager.unDisturb("team1") { done = it }
        assertTrue(await { done })
        // A second update batch marks the unDisturb, so getDisturbs runs only after it.
        await { updates.takeIf { it.size == 2 } }
        disturbs = null
        YIM.teamManager.getDisturbs { disturbs = it }
        assertEquals(listOf<String>(), await { disturbs })
    }

    @Test
    fun unknownTeamOrNoLoginAnswersFalseAndAnEmptyTeam() {
        init()
        var info: Pair<Boolean, YIMTeam>? = null
        YIM.teamManager.queryInfo("team1") { ok, team -> info = ok to team }
        assertFalse(await { info }.first)
        var done: Boolean? = null
        YIM.teamManager.unDisturb("team1") { done = it }
        // Without a login unDisturb answers false instead of never calling back.
        assertFalse(await { done })

        login("alice")
        info = null
        YIM.teamManager.queryInfo("nobody") { ok, team -> info = ok to team }
        assertFalse(await { info }.first)
        // An unknown team still returns a YIMTeam object, with a null id, so callers must test ok
        // rather than null.
        assertNull(info!!.second.id)
    }
}

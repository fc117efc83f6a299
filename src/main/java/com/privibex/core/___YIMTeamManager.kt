/*
 * Abstract team contract: query by team ID, fetch a string list of disturbs, and toggle disturb
 * per team.
 */
package com.privibex.core

import com.privibex.model.YIMTeam

abstract class ___YIMTeamManager {
    abstract fun queryInfo(teamID: String, callback: (Boolean, YIMTeam) -> Unit)
    abstract fun getDisturbs(callback: (List<String>) -> Unit)
    /**
     * A nullable callback lets callers skip the outcome.
     */
    abstract fun disturb(teamID: String, callback: ((Boolean) -> Unit)?)
    abstract fun unDisturb(teamID: String, callback: ((Boolean) -> Unit)?)
}

package com.privibex.model

/**
 * Info of a user, team or room, filled by Gson from the server's JSON and stored as JSON.
 */
open class YIMInfo {
    var id: String? = null
    var name: String? = null
    var avatar: String? = null
    var ext: String? = null
}

/*
 * Holds a required app key plus optional server, debug and push settings.
 */
package com.privibex.model

class YIMOption @JvmOverloads constructor(
    val appKey: String,
    var server_im: String? = null,
    var server_push: String? = null,
    var debugKey: String? = null,
    var push: Map<String, Any?>? = null
)

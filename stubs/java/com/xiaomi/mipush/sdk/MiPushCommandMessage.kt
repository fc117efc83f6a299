/*
 * Stand-in for the Xiaomi push SDK's command message (no registry serves it): the result of a
 * register command, whose first argument is the register id.
 */
package com.xiaomi.mipush.sdk

class MiPushCommandMessage(
    var command: String? = "register",
    var resultCode: Long = 0L,
    var commandArguments: List<String>? = null
)

/*
 * Timer task that calls the server's _resumeEventAfterReconnect when the timer fires.
 */
package com.privibex.utils

import java.util.TimerTask

class ResumeEventTask(private val server: _YIMServer) : TimerTask() {
    override fun run() {
        server._resumeEventAfterReconnect()
    }
}

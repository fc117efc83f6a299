/*
 * Runs as a timer task that starts a reconnect, then schedules a check 5000 ms later. If the
 * server is still reconnecting then, the check clears that flag and closes the socket.
 */
package com.privibex.utils

import com.privibex.model._YIMSDK
import java.util.TimerTask

/**
 * 重连，5秒后若仍处于重连状态则重置并清理
 */
internal class ReconnectTimerTask(private val server: _YIMServer) : TimerTask() {
    override fun run() {
        server.connect(true)
        _YIMSDK.service.startTimer(object : TimerTask() {
            override fun run() {
                if(server.reconnecting) {
                    server.reconnecting = false
                    server.closeSocket(true)
                }
            }
        }, 5000)
    }
}

/*
 * Stores itself in _YIMSDK.service from each lifecycle callback, so other code can reach the
 * running instance, and offers startTimer to schedule TimerTasks.
 */
package com.privibex.utils

import android.app.Service
import android.content.Intent
import android.content.res.Configuration
import android.os.IBinder
import com.privibex.model._YIMSDK
import java.util.Timer
import java.util.TimerTask

class YIMSingleService : Service() {

    override fun onBind(intent: Intent?): IBinder? {
        _YIMSDK.utils.logDebug("onBind")
        _YIMSDK.service = this
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        _YIMSDK.utils.logDebug("onStartCommand")
        _YIMSDK.service = this
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then stores the new instance again.
        return START_STICKY
    }

    override fun onCreate() {
        super.onCreate()
        _YIMSDK.utils.logDebug("onCreate")
        _YIMSDK.service = this
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        _YIMSDK.utils.logDebug("onRebind")
        _YIMSDK.service = this

    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        _YIMSDK.utils.logDebug("onConfigurationChanged")
        _YIMSDK.service = this
    }
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        _YIMSDK.utils.logDebug("onTaskRemoved")
        _YIMSDK.service = this
    }

    fun startTimer(task: TimerTask , delay : Long = 0 , period: Long = 0) : Timer {
        val timer = Timer()
        // A period of zero or less schedules a single run after the delay; otherwise the task
        // repeats every period ms. The returned Timer belongs to the caller, who must cancel it.
        if (period <=0) {
            timer.schedule(task,delay)
        }else{
            timer.schedule(task,delay,period)
        }
        return timer
    }
}

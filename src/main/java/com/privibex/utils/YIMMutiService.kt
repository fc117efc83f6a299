/*
 * Runs a TimerTask inside a started Android service. run stores the task, delay and period in a
 * shared map under a fresh ULID, then starts the service with that ID as the "id" extra.
 * onStartCommand reads the model back by that ID and schedules it on the service's Timer.
 * onDestroy cancels the timer and removes the entry.
 */
package com.privibex.utils

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.privibex.model._YIMSDK
import de.huxhorn.sulky.ulid.ULID
import java.util.Timer
import java.util.TimerTask

class YIMMutiService : Service() {

    class YIMServiceModel(val task: TimerTask, val delay : Long, val period: Long)
    companion object {

        @JvmStatic
        fun run(task: TimerTask , delay : Long = 0 , period: Long = 0) {
            val workID = ULID().nextULID()
            MapRegistry.getServiceModels()[workID] = YIMServiceModel(task,delay, period)
            _YIMSDK.context?.startService(Intent(_YIMSDK.context,YIMMutiService::class.java).putExtra("id",workID))
        }
    }

    override fun onBind(intent: Intent?): IBinder?  = null

    private var timer : Timer? = null
    private var serviceId : String? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A second start while running drops the previous entry and adds its task to the same
        // Timer, so onDestroy cancels every task.
        serviceId?.let { MapRegistry.getServiceModels().remove(it) }
        serviceId = intent?.getStringExtra("id")
        serviceId?.let {
            timer = timer ?: Timer()
            val model = MapRegistry.getServiceModels()[serviceId] as YIMServiceModel
            // A period of zero or below means one run after the delay; for example, delay 500 with
            // period 0 runs the task once at 500 ms.
            if (model.period <=0) {
                timer?.schedule(model.task,model.delay)
            }else{
                timer?.schedule(model.task,model.delay,model.period)
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        timer?.cancel()
        serviceId?.let{
            MapRegistry.getServiceModels().remove(serviceId)
        }
        super.onDestroy()
    }
}

/*
 * Schedules a Kotlin lambda through WorkManager. Data only carries simple values, so run keeps the
 * lambda in a shared map under a fresh ULID and passes just that key to YIMWorker. It then
 * enqueues a periodic or one-time request and returns a YIMTimer holding the request's UUID.
 */
package com.privibex.utils

import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.privibex.model._YIMSDK
import de.huxhorn.sulky.ulid.ULID
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.jvm.JvmStatic

class YIMTimer(private val workIds : List<UUID>) {

    companion object {

        @JvmStatic
        fun run(
            delayMillis: Long = 0,
            repeatIntervalMillis: Long = 0,
            delayFirstExecution: Boolean = false,
            work: () -> Unit) : YIMTimer {
            val workID = ULID().nextULID()
            MapRegistry.getTimerWorks()[workID] = work
            val inputData = Data.Builder().putString("workID",workID).build()
            // A positive repeat interval picks a periodic request. On that path delayMillis
            // applies only when delayFirstExecution is true, while the one-time path always
            // applies it; for example, run(500) runs the lambda once after 500 ms.
            return if (repeatIntervalMillis > 0) {
                val workRequest = PeriodicWorkRequestBuilder<YIMWorker>(repeatIntervalMillis, TimeUnit.MILLISECONDS).apply {
                    setInputData(inputData)
                    if (delayFirstExecution)
                        setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                }.build()
                WorkManager.getInstance(_YIMSDK.context!!).enqueue(workRequest)
                YIMTimer(listOf(workRequest.id))
            } else {
                val workRequest = OneTimeWorkRequestBuilder<YIMWorker>().apply {
                    setInputData(inputData)
                    setInitialDelay(delayMillis, TimeUnit.MILLISECONDS)
                }.build()
                WorkManager.getInstance(_YIMSDK.context!!).enqueue(workRequest)
                YIMTimer(listOf(workRequest.id))
            }
        }
    }
}

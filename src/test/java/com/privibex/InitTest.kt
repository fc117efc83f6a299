/*
 * Checks YIM.init. It must keep the option and context, take the server URL from the option, and
 * turn on debug mode when debugKey equals the config's secret key. It also starts
 * YIMSingleService, whose created instance becomes _YIMSDK.service. A second test checks that
 * YIMMutiService tasks are cancelled when the service is destroyed.
 */
package com.privibex

import com.privibex.model.YIMOption
import com.privibex.model._YIMSDK
import com.privibex.utils.MapRegistry
import com.privibex.utils.YIMMutiService
import com.privibex.utils.YIMSingleService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger

class InitTest : SdkTest() {
    @Test
    fun initKeepsOptionReplacesServerAndStartsService() {
        val option = YIMOption("app", "http://127.0.0.1:9", debugKey = _YIMSDK.config.secretKey)
        YIM.init(context, option)
        assertSame(option, _YIMSDK.option)
        assertSame(context, _YIMSDK.context)
        assertEquals("http://127.0.0.1:9", _YIMSDK.config.serverUrl())
        assertTrue(_YIMSDK.config.isDebug())

        val intent = shadowOf(context).nextStartedService
        assertEquals(YIMSingleService::class.java.name, intent.component!!.className)
        val service = Robolectric.buildService(YIMSingleService::class.java, intent).create().get()
        assertSame(service, _YIMSDK.service)

        // A second init with an empty URL keeps the earlier server, while a debugKey that does not
        // match turns debug mode off.
        YIMSdk.getInstance().init(context, YIMOption("app", "", debugKey = "wrong"))
        assertEquals("http://127.0.0.1:9", _YIMSDK.config.serverUrl())
        assertFalse(_YIMSDK.config.isDebug())
    }

    @Test
    fun serviceTasksStartedTwiceAreAllCancelledAtDestroy() {
        init()
        val ran = AtomicInteger()
        // Both tasks go through run with 300. The service then handles every queued start intent
        // and is destroyed, and after 600 ms the counter must still be 0, with no YIMServiceModel
        // left registered.
        repeat(2) { YIMMutiService.run(object : TimerTask() { override fun run() { ran.incrementAndGet() } }, 300) }
        val service = Robolectric.buildService(YIMMutiService::class.java).create()
        generateSequence { shadowOf(context).nextStartedService }.forEach { service.withIntent(it).startCommand(0, 0) }
        service.destroy()
        Thread.sleep(600)
        assertEquals(0, ran.get())
        assertTrue(MapRegistry.getServiceModels().values.none { it is YIMMutiService.YIMServiceModel })
    }
}

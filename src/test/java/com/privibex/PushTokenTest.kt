/*
 * Tests how vendor push tokens are handled. Each vendor callback on pushManager forwards its
 * result to the listener registered for it and reports the token to the server, which StubServer
 * keeps under a tokens object per account. reported reads that stored report and yields it only
 * once a given vendor key appears. The other tests check that refused reports are retried and that
 * push settings from the init option are used and then cleared at logout.
 */
package com.privibex

import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus
import com.privibex.model._YIMSDK
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

class PushTokenTest : SdkTest() {

    /** The stub's stored report of [accid] once it holds [vendor]'s token, else null. */
    private fun reported(accid: String, vendor: String) =
        JSONObject(StubServer.state(accid)).optJSONObject("tokens")?.takeIf { it.getJSONObject("tokens").has(vendor) }

    @Test
    fun vendorResultsReachTheirListenersAndTheServer() {
        init()
        login("alice")
        val told = CopyOnWriteArrayList<String>()
        YIM.pushManager.register_xiaomi_onReceiveRegisterResult { _, command -> told.add("xiaomi:" + command.commandArguments!![0]) }
        YIM.pushManager.register_meizu_onRegisterStatus { _, status -> told.add("meizu:" + status.pushId) }
        YIM.pushManager.register_huawei_onNewToken { token, _ -> told.add("huawei:$token") }
        // Calls with null arguments must reach neither the listeners nor the server, so told ends
        // up holding only the three real results.
        YIM.pushManager.xiaomi_onReceiveRegisterResult(null, null)
        YIM.pushManager.huawei_onNewToken(null, null)
        YIM.pushManager.xiaomi_onReceiveRegisterResult(context, MiPushCommandMessage(commandArguments = listOf("mi-1")))
        assertEquals("mi-1", await { reported("alice", "xiaomi") }.getJSONObject("tokens").getString("xiaomi"))
        YIM.pushManager.meizu_onRegisterStatus(context, RegisterStatus("mz-1"))
        assertEquals("mz-1", await { reported("alice", "meizu") }.getJSONObject("tokens").getString("meizu"))
        YIM.pushManager.huawei_onNewToken("hw-1", Bundle())
        val report = await { reported("alice", "huawei") }
        assertEquals("hw-1", report.getJSONObject("tokens").getString("huawei"))
        // The report also carries yPushAppKey; here it is "stub-ypush-appkey", since init was
        // given no push settings.
        assertEquals("stub-ypush-appkey", report.getString("yPushAppKey"))
        assertEquals(listOf("xiaomi:mi-1", "meizu:mz-1", "huawei:hw-1"), told)
    }

    @Test
    fun refusedReportIsRetriedEveryTwoSeconds() {
        init()
        login("alice")
        // The server refuses the next two reports. With retries two seconds apart, the accepted
        // report comes at least 4000 ms after the token. Each poll advances the main looper by 200
        // ms so the scheduled retries can run.
        StubServer.admin("refuse_tokens", """{"count":2}""")
        val start = SystemClock.uptimeMillis()
        YIM.pushManager.huawei_onNewToken("hw-1", Bundle())
        await { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); reported("alice", "huawei") }
        assertTrue(SystemClock.uptimeMillis() - start >= 4000)
    }

    @Test
    fun optionPushSettingsWinAndLogoutResetsThem() {
        init(push = mapOf("yPushAppKey" to "option-appkey", "huawei" to mapOf("APP_ID" to "1")))
        login("bob")
        YIM.pushManager.huawei_onNewToken("hw-2", Bundle())
        assertEquals("option-appkey", await { reported("bob", "huawei") }.getString("yPushAppKey"))
        YIM.userManager.logout()
        // After logout, the private appKey field of _YIMSDK.push, read by reflection, is null.
        assertNull(_YIMSDK.push.javaClass.getDeclaredField("appKey").apply { isAccessible = true }.get(_YIMSDK.push))
    }
}

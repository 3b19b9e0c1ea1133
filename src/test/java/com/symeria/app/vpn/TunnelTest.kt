/*
 * Runs the whole tunnel path: the page calls connect or connectAuto, the plugin saves the tunnel
 * and starts SingBoxVPNService, and the test then runs that started intent itself. Statuses are
 * read from ACTION_STATUS_CHANGED broadcasts, from SingBoxVPNService.currentStatus and from the
 * page's statusChanged events. The opened tun is read from ShadowVpnBuilder, and the core's
 * callbacks from the VlessTunnel log tag. Consent is granted before each test and the tunnel is
 * ended after it, because its status outlives any one service instance.
 */
package com.symeria.app.vpn

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageInfo
import com.symeria.app.Page
import host.ShadowVpnBuilder
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("vpn_prefs", 0)
    private val url = "vless://0b9f-uuid@nl.example.com:8443?security=reality&pbk=KEY&sid=ab&flow=xtls-rprx-vision#nl"
    private val url2 = "vless://1c0e-uuid@de.example.com?security=tls&sni=cdn.example.com&fp=firefox"

    @Before
    fun consentGiven() = ShadowVpnService.setPrepareResult(null)

    @After
    fun end() = Page.endTunnel()

    private fun started(): Intent = shadowOf(app).nextStartedService

    /**
     * Creates a service on the given intent and runs one start command, in place of the system
     * starting the intent the plugin sent.
     */
    private fun run(intent: Intent): SingBoxVPNService =
        Robolectric.buildService(SingBoxVPNService::class.java, intent).create().startCommand(0, 1).get()

    /**
     * Every status broadcast so far, in order, across all service instances in the test.
     */
    private fun statuses() = shadowOf(app).broadcastIntents
        .filter { it.action == SingBoxVPNService.ACTION_STATUS_CHANGED }.map { it.getStringExtra("status") }

    /**
     * Only org.example.browser is installed, so of the two requested apps org.example.gone is
     * missing, and the tun is expected to allow just the installed one.
     */
    private fun connect(page: Page = Page(), apps: String = "[\"org.example.browser\",\"org.example.gone\"]"): SingBoxVPNService {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "org.example.browser" })
        page.resolve("connect", """{"vlessUrl":"$url","serverName":"Amsterdam","allowedApps":$apps}""")
        return run(started())
    }

    @Test
    fun connectSavesTheTunnelAndStartsTheService() {
        // The blank entry " " is dropped, so the extras and the saved string hold only
        // org.example.browser.
        val ok = Page().resolve("connect", """{"vlessUrl":"$url","serverName":"Amsterdam","allowedApps":["org.example.browser"," "]}""")
        assertTrue(ok.getBoolean("ok"))
        val intent = started()
        assertEquals(SingBoxVPNService.ACTION_CONNECT, intent.action)
        assertEquals(SingBoxConfigBuilder.buildSingle(url), intent.getStringExtra("configJson"))
        assertEquals(listOf("org.example.browser"), intent.getStringArrayListExtra("allowedApps"))
        // The saved config is the exact string sent to the service, and it is the one a later tile
        // tap sends again.
        assertEquals(intent.getStringExtra("configJson"), prefs.getString("last_config_json", null))
        assertEquals("Amsterdam", prefs.getString("last_label", null))
        assertEquals("org.example.browser", prefs.getString("last_allowed_apps", null))
    }

    @Test
    fun connectAsksForConsentAndGoesOnOnlyWhenGranted() {
        // A non-null prepare result makes the plugin start that intent for its result and wait;
        // answerActivity answers it.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val page = Page()
        // Refused first, then granted on the same page: the refusal rejects the call with its
        // message, and the grant resolves it and starts the service with the allowed apps.
        for (granted in listOf(false, true)) {
            val id = page.post("connect", """{"vlessUrl":"$url","allowedApps":["org.example.browser"]}""")
            page.answerActivity(if (granted) Activity.RESULT_OK else Activity.RESULT_CANCELED)
            val answer = page.await(id)
            assertEquals(granted, answer.getBoolean("success"))
            if (!granted) assertEquals("VPN permission denied by user", answer.getJSONObject("error").getString("message"))
        }
        assertEquals(arrayListOf("org.example.browser"), started().getStringArrayListExtra("allowedApps"))
    }

    @Test
    fun connectRejectsWhatCannotBeBuilt() {
        val page = Page()
        // An empty URL, a non-vless scheme and reality without pbk are all refused before any
        // service is started.
        assertEquals("vlessUrl is required", page.reject("connect", """{"vlessUrl":""}"""))
        assertTrue(page.reject("connect", """{"vlessUrl":"trojan://a@b:1"}""").startsWith("invalid vless URI"))
        assertTrue(page.reject("connect", """{"vlessUrl":"vless://id@h:1?security=reality"}""").contains("pbk"))
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun connectAutoStartsTheUrltestConfigAndChecksEachEntry() {
        val page = Page()
        // connectAuto takes no allowedApps, so the extra is absent; the label is still saved under
        // last_label, as it is for connect.
        page.resolve("connectAuto", """{"vlessUrls":["$url","$url2"],"label":"Fastest"}""")
        val intent = started()
        assertEquals(SingBoxConfigBuilder.buildAuto(listOf(url, url2)), intent.getStringExtra("configJson"))
        assertNull(intent.getStringArrayListExtra("allowedApps"))
        assertEquals("Fastest", prefs.getString("last_label", null))
        // An empty list, an empty entry and a bad scheme each get their own message, and the last
        // two name the index of the entry.
        assertEquals("vlessUrls is required and must be non-empty", page.reject("connectAuto", """{"vlessUrls":[]}"""))
        assertEquals("vlessUrls contains empty entry at index 1", page.reject("connectAuto", """{"vlessUrls":["$url",""]}"""))
        assertTrue(page.reject("connectAuto", """{"vlessUrls":["$url","http://x"]}""").contains("at index 1"))
    }

    @Test
    fun serviceOpensTheTunForTheSavedAppsAndConnectsOnTheStartLine() {
        val service = connect()
        // One start command gives connecting and then connected.
        assertEquals(listOf("connecting", "connected"), statuses())
        val tun = ShadowVpnBuilder.established
        assertEquals(1500, tun.mtu)
        assertEquals(listOf("172.19.0.1/30"), tun.addresses)
        assertEquals(listOf("172.19.0.2"), tun.dnsServers)
        assertEquals(listOf("0.0.0.0/0"), tun.routes)
        assertEquals(listOf("org.example.browser"), tun.allowed)
        // The descriptor must stay open while connected; disconnectTearsDownOnceWhateverAsksForIt
        // checks that it is closed afterwards.
        assertTrue(tun.descriptor.fileDescriptor.valid())
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // While starting, the core calls back into the app; these log lines show it asked for the
        // default interface monitor and the interface list.
        val calls = ShadowLog.getLogsForTag("VlessTunnel").map { it.msg }
        assertTrue(calls.contains("PlatformInterface.startDefaultInterfaceMonitor: вызов из Go ядра"))
        assertTrue(calls.any { it.startsWith("PlatformInterface.getInterfaces: вернули") })
    }

    @Test
    fun withoutSavedAppsEverythingButThisAppGoesThroughTheTunnel() {
        Page().resolve("connectAuto", """{"vlessUrls":["$url","$url2"]}""")
        run(started())
        // With no saved apps, only this app is disallowed, so every other app's traffic goes
        // through the tunnel.
        assertEquals(listOf("com.symeria.app"), ShadowVpnBuilder.established.disallowed)
        assertTrue(ShadowVpnBuilder.established.allowed.isEmpty())
    }

    @Test
    fun blankConfigStopsTheService() {
        // A blank config stops the service at once, and no status is broadcast.
        val service = run(Intent(SingBoxVPNService.ACTION_CONNECT).putExtra("configJson", " "))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(statuses().isEmpty())
    }

    @Test
    fun statusChangedReachesThePageWithTheLabel() {
        val page = Page()
        // The listener is added before connecting so it receives every status event; await with
        // count 3 waits for the third one.
        val listener = page.listen("statusChanged")
        connect(page)
        page.resolve("disconnect")
        // disconnect only starts an ACTION_DISCONNECT intent; running that intent is what produces
        // disconnected.
        run(started())
        page.await(listener, 3)
        val events = page.answers(listener).map { it.getJSONObject("data") }
        assertEquals(listOf("connecting", "connected", "disconnected"), events.map { it.getString("status") })
        // Every event, disconnected included, carries the saved label, and none carries an error.
        assertTrue(events.all { it.getString("label") == "Amsterdam" && !it.has("error") })
    }

    @Test
    fun disconnectTearsDownOnceWhateverAsksForIt() {
        val page = Page()
        val service = connect(page)
        val tun = ShadowVpnBuilder.established.descriptor
        assertTrue(page.resolve("disconnect").getBoolean("ok"))
        val stop = started()
        assertEquals(SingBoxVPNService.ACTION_DISCONNECT, stop.action)
        // Stop is requested four times in a row: by intent, by revoke, by the core's stop and by
        // destroy. Exactly one disconnected status and a closed tun mean each repeated teardown
        // after the first must do nothing.
        service.onStartCommand(stop, 0, 2)
        service.onRevoke()
        service.serviceStop()
        service.onDestroy()
        assertEquals(listOf("connecting", "connected", "disconnected"), statuses())
        assertFalse(tun.fileDescriptor.valid())
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aConnectWhileRunningClosesTheOldCoreAndTun() {
        val service = connect()
        val old = ShadowVpnBuilder.established.descriptor
        // A second ACTION_CONNECT on the running service, with startId 2, must close the old tun
        // and core before opening the new tun; there is exactly one closeDefaultInterfaceMonitor
        // call, and the status ends as connected.
        service.onStartCommand(Intent(SingBoxVPNService.ACTION_CONNECT).putExtra("configJson", SingBoxConfigBuilder.buildSingle(url2)), 0, 2)
        assertFalse(old.fileDescriptor.valid())
        assertTrue(ShadowVpnBuilder.established.descriptor.fileDescriptor.valid())
        assertEquals(1, ShadowLog.getLogsForTag("VlessTunnel").count { it.msg.startsWith("PlatformInterface.closeDefaultInterfaceMonitor") })
        assertEquals("connected", SingBoxVPNService.currentStatus)
    }

    @Test
    fun revocationAndTheCoresStopEndTheTunnel() {
        // Two separate connects: revoke ends the first and the core's serviceStop ends the second,
        // giving the same three statuses twice.
        connect().onRevoke()
        assertEquals("disconnected", SingBoxVPNService.currentStatus)
        connect().serviceStop()
        assertEquals(listOf("connecting", "connected", "disconnected").let { it + it }, statuses())
    }

    @Test
    fun coreLinesStopTheTunnelOnlyWhenFatal() {
        // currentStatus is set by reflection so that the fatal line arrives while connecting, with
        // no tun open; its text becomes the error extra of the last broadcast.
        ReflectionHelpers.setStaticField(SingBoxVPNService::class.java, "currentStatus", "connecting")
        Robolectric.buildService(SingBoxVPNService::class.java).create().get().writeDebugMessage("FATAL start service: lookup failed")
        Page.idle()
        assertEquals("FATAL start service: lookup failed", shadowOf(app).broadcastIntents.last().getStringExtra("error"))
        val service = connect()
        // A plain ERROR line keeps the tunnel up. The no available network interface error stops
        // it even when wrapped in ANSI colour codes, and the broadcast error holds the text with
        // those codes stripped.
        service.writeDebugMessage("ERROR dns: lookup failed for nl.example.com")
        Page.idle()
        assertEquals("connected", SingBoxVPNService.currentStatus)
        service.writeDebugMessage("\u001B[31mERROR\u001B[0m no available network interface")
        Page.idle()
        val last = shadowOf(app).broadcastIntents.last()
        assertEquals("disconnected", last.getStringExtra("status"))
        assertEquals("ERROR no available network interface", last.getStringExtra("error"))
    }

    @Test
    fun aCoreThatCannotStartStopsTheTunnelWithItsError() {
        val config = JSONObject(SingBoxConfigBuilder.buildSingle(url))
        // Points the third route rule at an outbound that does not exist, so the core fails to
        // start and the service broadcasts disconnected with the core's message.
        config.getJSONObject("route").getJSONArray("rules").getJSONObject(2).put("outbound", "missing")
        run(Intent(SingBoxVPNService.ACTION_CONNECT).putExtra("configJson", config.toString()))
        val last = shadowOf(app).broadcastIntents.last()
        assertEquals("disconnected", last.getStringExtra("status"))
        assertEquals("outbound not found: missing", last.getStringExtra("error"))
    }

    @Test
    fun statusKeepsOneDeviceId() {
        val page = Page()
        val first = page.resolve("status")
        assertEquals("disconnected", first.getString("status"))
        // 35 is the SDK level these tests run at, which TileTest restores after changing it;
        // deviceId must be the same across status calls.
        assertEquals(35, first.getInt("androidSdkLevel"))
        assertEquals("1.0.0", first.getString("appVersion"))
        assertEquals(first.getString("deviceId"), page.resolve("status").getString("deviceId"))
    }
}

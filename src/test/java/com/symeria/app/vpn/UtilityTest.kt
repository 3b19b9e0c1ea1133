/*
 * Tests the plugin's remaining calls through a Page: the diagnostics text, the TCP ping, the
 * installed-app list, the exclusion-settings screen and the observatory stats. Packages and intent
 * resolutions are registered with Robolectric's package manager before each call, and the tunnel
 * is ended after each test.
 */
package com.symeria.app.vpn

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import com.symeria.app.Page
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class UtilityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val page = Page()

    @After
    fun end() = Page.endTunnel()

    @Test
    fun getDiagnosticsReportsTheDeviceTunnelNetworkAndTheAppsLogSinceConnecting() {
        // A log line under another tag, which must not appear in the diagnostics because they take
        // only this app's log.
        android.util.Log.i("OtherApp", "not ours")
        ShadowVpnService.setPrepareResult(null)
        // Starts the service directly with one allowed app, so the diagnostics have a connected
        // tunnel and its log lines to report.
        Robolectric.buildService(SingBoxVPNService::class.java, Intent(SingBoxVPNService.ACTION_CONNECT)
            .putExtra("configJson", SingBoxConfigBuilder.buildSingle("vless://id@nl.example.com:443"))
            .putStringArrayListExtra("allowedApps", arrayListOf("org.example.browser"))).create().startCommand(0, 1)
        val text = page.resolve("getDiagnostics").getString("text")
        // Each line is only searched for as a substring, so the values after labels such as mode=
        // or Network Active: are not pinned.
        for (line in listOf("=== Device ===", "Device ID: " + page.resolve("status").getString("deviceId"),
                "App: com.symeria.app 1.0.0", "Tunnel status: connected", "Allowed Apps: org.example.browser",
                "Private DNS Preference: mode=", "Traffic Stats (App UID since boot)", "Network Active: ", "Key Interfaces: ",
                "=== logcat (last ~100 lines) ===", "D/VlessTunnel: SingBoxVPNService: статус -> connected", "D/VlessTunnel/SingBoxCore: INFO sing-box started")) {
            assertTrue(line, text.contains(line))
        }
        assertFalse(text.contains("OtherApp"))
        // Lines logged before the tunnel connected, such as the receivers line, are left out,
        // because the log is taken from the connect onward.
        assertFalse(text.contains("receivers зарегистрированы"))
    }

    @Test
    fun pingServersMeasuresOpenPortsAndMarksClosedOnes() {
        val open = ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"))
        val closedPort = ServerSocket(0).use { it.localPort }
        // Entries with an empty tag, no host or no port are left out of the results, so only open
        // and closed come back.
        val results = page.resolve("pingServers", """{"servers":[{"tag":"open","host":"127.0.0.1","port":${open.localPort}},
            {"tag":"closed","host":"127.0.0.1","port":$closedPort},{"tag":"","host":"127.0.0.1","port":1},
            {"tag":"nohost","port":1},{"tag":"noport","host":"127.0.0.1"}]}""").getJSONArray("results")
        open.close()
        val pings = (0 until results.length()).associate { results.getJSONObject(it).let { r -> r.getString("tag") to r.getLong("pingMs") } }
        assertEquals(setOf("open", "closed"), pings.keys)
        assertTrue(pings.getValue("open") >= 0)
        // A failed connect is reported as -1, and an open port as a time of 0 ms or more.
        assertEquals(-1L, pings.getValue("closed"))
        assertEquals(0, page.resolve("pingServers", """{"servers":[]}""").getJSONArray("results").length())
    }

    /**
     * Registers a package with the given flags and permissions and a label made of the name plus "
     * label".
     */
    private fun install(name: String, flags: Int, vararg permissions: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        requestedPermissions = arrayOf(*permissions)
        applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = "$name label"; this.flags = flags }
    })

    @Test
    fun getInstalledAppsLeavesOutThisAppAndHiddenSystemApps() {
        install("org.example.browser", 0)
        // The system app that asks for INTERNET is listed with isSystem true; the updated system
        // app without it is left out, and this app is left out too.
        install("com.android.synced", ApplicationInfo.FLAG_SYSTEM, android.Manifest.permission.INTERNET)
        install("com.android.hidden", ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)
        val apps = page.resolve("getInstalledApps").getJSONArray("apps")
        val found = (0 until apps.length()).map { apps.getJSONObject(it) }.associateBy { it.getString("packageName") }
        assertEquals(setOf("org.example.browser", "com.android.synced"), found.keys)
        assertEquals("org.example.browser label", found.getValue("org.example.browser").getString("name"))
        assertFalse(found.getValue("org.example.browser").getBoolean("isSystem"))
        assertTrue(found.getValue("com.android.synced").getBoolean("isSystem"))
    }

    @Test
    fun openExclusionSettingsOpensTheSystemScreenWhenOneAnswers() {
        // With nothing to handle the exclusion settings intent, the call is rejected; once a
        // settings activity resolves the intent, the call resolves with opened and starts that
        // intent.
        assertEquals("System activity not found", page.reject("openExclusionSettings"))
        val screen = Intent("android.settings.VPN_APP_EXCLUSION_SETTINGS")
        shadowOf(app.packageManager).addResolveInfoForIntent(screen, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "VpnExclusions" }
        })
        assertTrue(page.resolve("openExclusionSettings").getBoolean("opened"))
        assertEquals(screen.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun observatoryStatsStaysEmpty() {
        // The call resolves with an empty entries list.
        assertEquals(0, page.resolve("observatoryStats").getJSONArray("entries").length())
    }
}

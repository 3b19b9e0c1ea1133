/*
 * Drives VpnTileService and the plugin's tile calls under Robolectric, with ShadowSystemUi
 * recording what the app offers and returning a preset answer. The tile reads what is saved in the
 * vpn_prefs preferences (last_config_json, last_label, last_allowed_apps) and follows
 * ACTION_STATUS_CHANGED broadcasts. Tests therefore seed those keys or send the broadcast, then
 * read qsTile. The tunnel status is process-wide, so each test ends the tunnel afterwards.
 */
package com.symeria.app.vpn

import android.app.StatusBarManager
import android.content.ComponentName
import android.content.Intent
import android.os.Build
import android.service.quicksettings.Tile
import com.symeria.app.MainActivity
import com.symeria.app.Page
import com.symeria.app.R
import host.ShadowSystemUi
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
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class TileTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("vpn_prefs", 0)
    /**
     * Built once per test instance; tapWhileOffReconnectsWithTheSavedTunnel expects this exact
     * string back in the configJson extra.
     */
    private val config = SingBoxConfigBuilder.buildSingle("vless://id@nl.example.com:443")

    @After
    fun end() = Page.endTunnel()

    /**
     * Each call creates a new service instance, so a second tile can only know what outlives the
     * first: preferences and the process-wide tunnel status.
     */
    private fun tile(): VpnTileService = Robolectric.buildService(VpnTileService::class.java).create().get()

    private fun connectTunnel() {
        // A null prepare result stands for VPN consent already given, so the service goes on
        // without asking.
        ShadowVpnService.setPrepareResult(null)
        Robolectric.buildService(SingBoxVPNService::class.java,
            Intent(SingBoxVPNService.ACTION_CONNECT).putExtra("configJson", config)).create().startCommand(0, 1)
    }

    private fun broadcast(status: String) {
        // setPackage limits delivery to this app, and idling the main looper delivers the
        // broadcast before the test reads the tile.
        app.sendBroadcast(Intent(SingBoxVPNService.ACTION_STATUS_CHANGED).setPackage(app.packageName).putExtra("status", status))
        Page.idle()
    }

    @Test
    fun requestAddTileOffersTheTileToSystemUi() {
        // The preset answer comes back unchanged as the call's result, which shows it came from
        // the system UI.
        ShadowSystemUi.answer = StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED
        assertEquals(StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED, Page().resolve("requestAddTile").getInt("result"))
        assertEquals(ComponentName(app, VpnTileService::class.java), ShadowSystemUi.component)
        assertEquals("SymeRia", ShadowSystemUi.label)
        assertEquals(R.drawable.ic_vpn_tile, ShadowSystemUi.icon.resId)
        assertEquals("ic_vpn_tile", app.resources.getResourceEntryName(ShadowSystemUi.icon.resId))
    }

    @Test
    fun requestAddTileIsUnsupportedBeforeAndroid13() {
        val page = Page()
        // SDK_INT is a static field, so it is set to 32 and restored to 35 in finally; without the
        // restore, later tests in the same run would see the older level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 32)
        try {
            val answer = page.resolve("requestAddTile")
            // -1 together with unsupported true is what the plugin resolves on this level instead
            // of asking.
            assertEquals(-1, answer.getInt("result"))
            assertTrue(answer.getBoolean("unsupported"))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun isTileAddedFollowsTheTileServiceFlag() {
        val page = Page()
        val tile = tile()
        // The added flag follows the latest of onTileAdded, onTileRemoved and onStartListening,
        // and onStartListening counts as added.
        assertFalse(page.resolve("isTileAdded").getBoolean("added"))
        tile.onTileAdded()
        assertTrue(page.resolve("isTileAdded").getBoolean("added"))
        tile.onTileRemoved()
        assertFalse(page.resolve("isTileAdded").getBoolean("added"))
        tile.onStartListening()
        assertTrue(page.resolve("isTileAdded").getBoolean("added"))
    }

    @Test
    fun tileShowsTheTunnelStateFromBroadcastsAndOnOpening() {
        prefs.edit().putString("last_label", "Amsterdam").commit()
        val tile = tile()
        tile.onStartListening()
        // With no broadcast and no tunnel, the tile is inactive and shows the disconnected
        // subtitle, even though last_label is saved.
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("Отключено", tile.qsTile.subtitle)
        // connecting already shows as active, with a progress label in place of the server name.
        broadcast("connecting")
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        assertEquals("Подключение...", tile.qsTile.label)
        broadcast("connected")
        assertEquals("Amsterdam", tile.qsTile.label)
        assertEquals("Подключено • Amsterdam", tile.qsTile.subtitle)
        // After onStopListening the old tile gets no more updates, so the reopened tile must read
        // the running tunnel's state by itself when it starts listening.
        tile.onStopListening()
        connectTunnel()
        val reopened = tile()
        reopened.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, reopened.qsTile.state)
        assertEquals("Amsterdam", reopened.qsTile.label)
    }

    @Test
    fun tapWhileOnDisconnects() {
        connectTunnel()
        // Drops the service start made by connectTunnel, so nextStartedService returns only what
        // the tap starts.
        shadowOf(app).clearStartedServices()
        val tile = tile()
        tile.onClick()
        assertEquals(SingBoxVPNService.ACTION_DISCONNECT, shadowOf(app).nextStartedService.action)
        assertEquals("Отключение...", tile.qsTile.label)
    }

    @Test
    fun tapWhileOffReconnectsWithTheSavedTunnel() {
        // The allowed apps are saved as one comma-separated string and must come back as a list
        // extra, in the same order.
        prefs.edit().putString("last_config_json", config).putString("last_label", "Amsterdam")
            .putString("last_allowed_apps", "org.example.a,org.example.b").commit()
        tile().onClick()
        val intent = shadowOf(app).nextStartedService
        assertEquals(SingBoxVPNService.ACTION_CONNECT, intent.action)
        assertEquals(config, intent.getStringExtra("configJson"))
        assertEquals("Amsterdam", intent.getStringExtra("label"))
        assertEquals(arrayListOf("org.example.a", "org.example.b"), intent.getStringArrayListExtra("allowedApps"))
    }

    @Test
    fun tapWithNothingSavedOpensTheApp() {
        // With nothing saved, the tap opens MainActivity instead of starting the service.
        app.applicationInfo.targetSdkVersion = 34
        tile().onClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}

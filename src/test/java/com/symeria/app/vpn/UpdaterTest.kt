/*
 * Tests the plugin's update download and install calls against a local HTTP server, started on a
 * free port for each test instance. The server sends a fixed 300,000-byte body, answers 404 for
 * /missing.apk, breaks off /cut.apk after 1000 bytes, and holds /slow.apk until the release latch
 * opens, which keeps one download running. Downloads land in the cache folder under apk-updates,
 * with file names made from the version. Installs open the file through a content URI of the app's
 * file provider.
 */
package com.symeria.app.vpn

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import com.symeria.app.Page
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Byte i is i mod 251; sha is the uppercase hex SHA-256 of these bytes, which downloads are
     * checked against by default.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02X".format(it) }
    private val release = CountDownLatch(1)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            if (exchange.requestURI.path == "/missing.apk") exchange.sendResponseHeaders(404, -1)
            else if (exchange.requestURI.path == "/cut.apk") {
                // A length of 0 means a chunked response with no length announced; the handler
                // writes 1000 bytes and then throws instead of finishing.
                exchange.sendResponseHeaders(200, 0)
                exchange.responseBody.apply { write(apk, 0, 1000); flush() }
                throw java.io.IOException("connection lost")
            }
            else {
                // Blocks this server thread until release counts down, which either the test or
                // the teardown in stop does.
                if (exchange.requestURI.path == "/slow.apk") release.await()
                exchange.sendResponseHeaders(200, apk.size.toLong())
                exchange.responseBody.write(apk)
            }
            exchange.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val page = Page()

    @After
    fun stop() {
        // Opens the latch first, so a held /slow.apk handler is not left waiting when the server
        // stops.
        release.countDown()
        server.stop(0)
    }

    private fun download(path: String, version: String, sha256: String = sha) =
        page.post("downloadUpdate", """{"url":"$base$path","expectedSha256":"$sha256","version":"$version"}""")

    @Test
    fun downloadUpdateSavesTheCheckedApkAndReportsProgress() {
        val progress = page.listen("updateDownloadProgress")
        val answer = page.await(download("/app.apk", "2.0 beta")).getJSONObject("data")
        // The space in the version "2.0 beta" becomes an underscore in the file name.
        val file = File(app.cacheDir, "apk-updates/symeria-2.0_beta.apk")
        assertTrue(answer.getBoolean("ok"))
        assertEquals(file.absolutePath, answer.getString("path"))
        assertArrayEquals(apk, file.readBytes())
        val events = page.answers(progress).map { it.getJSONObject("data") }
        assertEquals(100, events.last().getInt("progress"))
        assertEquals(apk.size.toLong(), events.last().getLong("bytesDownloaded"))
        // More than one event means progress is reported during the download and not only at the
        // end; the last event reports 100 and the full byte count.
        assertTrue(events.size > 1)
    }

    @Test
    fun downloadUpdateReportsItsErrors() {
        assertEquals("url is required", page.reject("downloadUpdate", "{}"))
        // Download failures reject the posted call with these codes: http_ plus the status,
        // sha256_mismatch, and download_failed followed by a detail.
        assertEquals("http_404", page.await(download("/missing.apk", "1")).getJSONObject("error").getString("message"))
        assertEquals("sha256_mismatch", page.await(download("/app.apk", "1", "00")).getJSONObject("error").getString("message"))
        // A hash mismatch leaves no file for that version.
        assertFalse(File(app.cacheDir, "apk-updates/symeria-1.apk").exists())
        assertTrue(page.await(download("/cut.apk", "5")).getJSONObject("error").getString("message").startsWith("download_failed"))
        // The cut download leaves nothing that getDownloadedUpdate would find.
        assertTrue(page.resolve("getDownloadedUpdate", """{"version":"5"}""").isNull("path"))
        // The slow download holds the only download slot, so a second start is refused at once;
        // releasing the latch lets the first download finish.
        val slow = download("/slow.apk", "3")
        assertEquals("download_already_in_progress", page.await(download("/app.apk", "4")).getJSONObject("error").getString("message"))
        release.countDown()
        assertTrue(page.await(slow).getBoolean("success"))
    }

    @Test
    fun getDownloadedUpdateFindsOnlyADownloadedVersion() {
        page.await(download("/app.apk", "2.1"))
        assertEquals(File(app.cacheDir, "apk-updates/symeria-2.1.apk").absolutePath,
            page.resolve("getDownloadedUpdate", """{"version":"2.1"}""").getString("path"))
        assertTrue(page.resolve("getDownloadedUpdate", """{"version":"2.2"}""").isNull("path"))
    }

    private fun installerOpened(path: String) {
        // nextStartedActivity removes and returns the oldest recorded start, so each
        // installerOpened call checks a separate start.
        val installer = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content://com.symeria.app.fileprovider/apk_updates/${File(path).name}", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun installUpdateAsksForInstallPermissionThenOpensTheInstallerOnAContentUri() {
        val path = page.await(download("/app.apk", "6")).getJSONObject("data").getString("path")
        // With install permission off, the plugin opens the unknown-sources settings screen for
        // this package. It then decides by whether the permission holds when that screen returns,
        // not by the result code, which is OK in both rounds.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        for (granted in listOf(false, true)) {
            val id = page.post("installUpdate", """{"path":"$path"}""")
            val asked = page.answerActivity(Activity.RESULT_OK) { shadowOf(app.packageManager).setCanRequestPackageInstalls(granted) }
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, asked.action)
            assertEquals("package:com.symeria.app", asked.dataString)
            val answer = page.await(id)
            assertEquals(granted, answer.getBoolean("success"))
            if (!granted) assertEquals("install_permission_denied", answer.getJSONObject("error").getString("message"))
        }
        // Only the granted round opened the installer; the next call, made with permission already
        // held, opens it straight away.
        installerOpened(path)
        assertTrue(page.resolve("installUpdate", """{"path":"$path"}""").getBoolean("ok"))
        installerOpened(path)
    }

    @Test
    fun installUpdateRefusesAMissingFile() {
        assertEquals("path is required", page.reject("installUpdate", "{}"))
        // A missing file is refused with file_not_found.
        assertEquals("file_not_found", page.reject("installUpdate", """{"path":"${app.cacheDir}/none.apk"}"""))
    }
}

/*
 * Checks that launching the activity gives a bridge whose plugin answers status as disconnected.
 * It also checks that core setup then runs with the activity's files and cache folders, polling up
 * to five seconds because setup may finish after the launch.
 */
package com.symeria.app

import io.nekohasekai.libbox.Libbox
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launchBuildsBridgeWithPluginThatAnswersAndSetsUpCore() {
        val page = Page()
        assertEquals("disconnected", page.resolve("status").getString("status"))
        val deadline = System.currentTimeMillis() + 5_000
        while (Libbox.setupOptions()?.basePath != page.activity.filesDir.path) {
            check(System.currentTimeMillis() < deadline) { "Libbox.setup did not run" }
            Thread.sleep(5)
        }
        assertEquals(page.activity.cacheDir.path, Libbox.setupOptions().tempPath)
    }
}

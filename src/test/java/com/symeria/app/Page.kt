package com.symeria.app

import android.content.Intent
import android.os.Looper
import com.getcapacitor.MessageHandler
import com.symeria.app.vpn.SingBoxVPNService
import host.ShadowDeviceWebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** Plays the web page: launches MainActivity, posts calls through androidBridge, reads the answers. */
class Page {
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.bridge.webView
    private val scripts = Shadow.extract<ShadowDeviceWebView>(webView).scripts
    private var lastId = 0

    fun post(method: String, options: String = "{}"): String {
        val id = (++lastId).toString()
        val handler = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        handler.postMessage("""{"type":"message","callbackId":"$id","pluginId":"VlessTunnel","methodName":"$method","options":$options}""")
        return id
    }

    /** Every answer that the page got for the call [id], in order. */
    fun answers(id: String): List<JSONObject> = scripts.toList()
        .filter { it.startsWith("window.Capacitor.fromNative(") }
        .map { JSONObject(it.removePrefix("window.Capacitor.fromNative(").removeSuffix(")")) }
        .filter { it.getString("callbackId") == id }

    /** Waits for the [count]th answer to [id]; the plugin runs on its own thread. */
    fun await(id: String, count: Int = 1): JSONObject {
        waitFor("an answer to call $id") { answers(id).size >= count }
        return answers(id)[count - 1]
    }

    /** Waits for the screen that a plugin call starts for its result, and answers it. */
    fun answerActivity(resultCode: Int, meanwhile: () -> Unit = {}): Intent {
        var asked: Intent? = null
        waitFor("activity started for its result") { asked = shadowOf(activity).nextStartedActivityForResult?.intent; asked != null }
        meanwhile()
        shadowOf(activity).receiveResult(asked, resultCode, null)
        return asked!!
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "no $what" }
            idle()
            Thread.sleep(5)
        }
    }

    fun call(method: String, options: String = "{}"): JSONObject = await(post(method, options))

    /** The data of a resolved call, or fails with the rejection. */
    fun resolve(method: String, options: String = "{}"): JSONObject {
        val answer = call(method, options)
        check(answer.getBoolean("success")) { "rejected: $answer" }
        return answer.getJSONObject("data")
    }

    /** The message of a rejected call. */
    fun reject(method: String, options: String = "{}"): String {
        val answer = call(method, options)
        check(!answer.getBoolean("success")) { "resolved: $answer" }
        return answer.getJSONObject("error").getString("message")
    }

    fun listen(event: String): String = post("addListener", """{"eventName":"$event"}""")

    companion object {
        fun idle() = shadowOf(Looper.getMainLooper()).idle()

        /** The tunnel's status is process-wide: each test ends it as the system would. */
        fun endTunnel() {
            Robolectric.buildService(SingBoxVPNService::class.java).create().destroy()
            idle()
        }
    }
}

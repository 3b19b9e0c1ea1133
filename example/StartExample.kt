import android.os.Looper
import com.getcapacitor.MessageHandler
import com.symeria.app.MainActivity
import host.ShadowDeviceWebView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/**
 * Starts the app as Android does (Robolectric is its Android here) and plays the web page's part:
 * posts one call to the VlessTunnel plugin through androidBridge and prints the bridge's answer.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.bridge.webView
        val bridge = shadowOf(webView).getJavascriptInterface("androidBridge") as MessageHandler
        bridge.postMessage("""{"type":"message","callbackId":"1","pluginId":"VlessTunnel","methodName":"status","options":{}}""")
        val scripts = Shadow.extract<ShadowDeviceWebView>(webView).scripts
        val deadline = System.currentTimeMillis() + 10_000
        while (scripts.none { it.contains("\"callbackId\":\"1\"") } && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        println(scripts.firstOrNull { it.contains("\"callbackId\":\"1\"") } ?: "no answer from the bridge")
    }
}

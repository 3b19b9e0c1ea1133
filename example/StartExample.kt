import com.symeria.app.Page
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android does (Robolectric is its Android here) and plays the web page's part:
 * posts one call to the VlessTunnel plugin through androidBridge and prints the bridge's answer.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        println("window.Capacitor.fromNative(" + Page().call("status") + ")")
    }
}

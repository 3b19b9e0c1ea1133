// Stand-in for the device's WebView provider, which Robolectric lacks: a WebView package for
// Capacitor's version check, and a record of every script that the app runs in the page.
package host;

import android.content.pm.PackageInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowDeviceWebView extends ShadowWebView {
    public final List<String> scripts = Collections.synchronizedList(new ArrayList<>());

    @Implementation
    protected static PackageInfo getCurrentWebViewPackage() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.android.webview";
        info.versionName = "130.0.6723.0";
        return info;
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        super.evaluateJavascript(script, callback);
    }
}

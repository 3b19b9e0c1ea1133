/*
 * Capacitor host activity that registers the tunnel plugin with the web bridge at startup and logs
 * the step under the tunnel tag.
 */
package com.symeria.app;

import android.os.Bundle;
import android.util.Log;

import com.getcapacitor.BridgeActivity;
import com.symeria.app.vpn.VlessTunnelPlugin;

public class MainActivity extends BridgeActivity {

  private static final String TAG = "VlessTunnel";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "MainActivity.onCreate: регистрируем VlessTunnelPlugin");
    // Registration must come before super.onCreate, which builds the Capacitor bridge; a plugin
    // registered afterwards would not be loaded.
    registerPlugin(VlessTunnelPlugin.class);
    super.onCreate(savedInstanceState);
  }
}

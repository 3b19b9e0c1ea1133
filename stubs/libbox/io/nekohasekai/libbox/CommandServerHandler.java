// Stand-in for sing-box's libbox (a Go core behind JNI, built for Android devices only): see README.
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceReload() throws Exception;

    void serviceStop() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean isEnabled) throws Exception;
}

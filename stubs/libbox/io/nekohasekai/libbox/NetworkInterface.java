// Stand-in for sing-box's libbox (a Go core behind JNI, built for Android devices only): see README.
package io.nekohasekai.libbox;

public class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public int flags;
    public int type;
    public StringIterator addresses;
    public StringIterator dnsServer;
    public boolean metered;
}

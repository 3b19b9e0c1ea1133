// Stand-in for sing-box's libbox (a Go core behind JNI, built for Android devices only): see README.
package io.nekohasekai.libbox;

import java.util.Iterator;

public class TunOptions {
    public int mtu;
    public boolean autoRoute;
    public StringValue dnsServerAddress;
    public Iterator<AddressPrefix> inet4Address;
}

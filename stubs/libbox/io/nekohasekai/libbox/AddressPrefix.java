// Stand-in for sing-box's libbox (a Go core behind JNI, built for Android devices only): see README.
package io.nekohasekai.libbox;

/** An address with its prefix length, as in 172.19.0.1/30. */
public class AddressPrefix {
    private final String address;
    private final int prefix;

    public AddressPrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}

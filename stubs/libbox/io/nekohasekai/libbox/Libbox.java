// Stand-in for sing-box's libbox (a Go core behind JNI, built for Android devices only): see README.
package io.nekohasekai.libbox;

public final class Libbox {
    private static SetupOptions setupOptions;

    private Libbox() {}

    public static void setup(SetupOptions options) {
        setupOptions = options;
    }

    public static SetupOptions setupOptions() {
        return setupOptions;
    }
}

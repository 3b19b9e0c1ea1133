// Stand-in for sing-box's libbox (a Go core behind JNI, built for Android devices only): see README.
package io.nekohasekai.libbox;

public interface StringIterator {
    boolean hasNext();

    String next();

    int len();
}

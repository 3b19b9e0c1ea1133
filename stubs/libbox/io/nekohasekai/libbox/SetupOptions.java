// Stand-in for sing-box's libbox (a Go core behind JNI, built for Android devices only): see README.
package io.nekohasekai.libbox;

public class SetupOptions {
    public String basePath;
    public String workingPath;
    public String tempPath;
    public boolean fixAndroidStack;
    public long logMaxLines;
    public boolean debug;
}

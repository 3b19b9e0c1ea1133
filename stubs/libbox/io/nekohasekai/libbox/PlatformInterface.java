// Stand-in for sing-box's libbox (a Go core behind JNI, built for Android devices only): see README.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    void clearDNSCache();

    void writeDebugMessage(String message);

    void sendNotification(Notification notification) throws Exception;

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    ConnectionOwner findConnectionOwner(int ipProto, String srcIp, int srcPort, String destIp, int destPort) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    boolean includeAllNetworks();

    LocalDNSTransport localDNSTransport();

    WIFIState readWIFIState();

    StringIterator systemCertificates();

    boolean underNetworkExtension();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean useProcFS();
}

// Stand-in for sing-box's libbox (a Go core behind JNI, built for Android devices only): see README.
// It reads the config as the core would, opens the tun through the platform and logs the start
// line; it moves no traffic.
package io.nekohasekai.libbox;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommandServer implements InterfaceUpdateListener {
    private final PlatformInterface platform;
    private boolean started;
    private boolean monitoring;
    private String defaultInterface;

    /**
     * The handler is ignored here, while libbox calls it to reload or stop the service.
     */
    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    /**
     * The libbox server starts listening for command clients here; this stub only sets a flag that
     * startOrReloadService checks.
     */
    public void start() {
        started = true;
    }

    public void startOrReloadService(String config, OverrideOptions options) throws Exception {
        if (!started) throw new IllegalStateException("command server is not started");
        JSONObject root = new JSONObject(config);

        JSONObject tun = null;
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            if ("tun".equals(inbounds.getJSONObject(i).optString("type"))) tun = inbounds.getJSONObject(i);
        }
        if (tun == null) throw new IllegalArgumentException("config has no tun inbound");

        // Only group member and rule outbound tags are checked here, while the core validates the
        // whole config.
        Set<String> tags = new HashSet<>();
        JSONArray outbounds = root.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            tags.add(outbounds.getJSONObject(i).optString("tag"));
        }
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONArray members = outbounds.getJSONObject(i).optJSONArray("outbounds");
            for (int j = 0; members != null && j < members.length(); j++) requireTag(tags, members.getString(j));
        }
        JSONObject route = root.optJSONObject("route");
        JSONArray rules = route == null ? null : route.optJSONArray("rules");
        for (int i = 0; rules != null && i < rules.length(); i++) {
            String outbound = rules.getJSONObject(i).optString("outbound", null);
            if (outbound != null) requireTag(tags, outbound);
        }

        TunOptions tunOptions = new TunOptions();
        tunOptions.mtu = tun.optInt("mtu", 9000);
        tunOptions.autoRoute = tun.optBoolean("auto_route");
        List<AddressPrefix> inet4 = new ArrayList<>();
        JSONArray addresses = tun.optJSONArray("address");
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            String[] parts = addresses.getString(i).split("/");
            byte[] raw = InetAddress.getByName(parts[0]).getAddress();
            if (raw.length != 4) continue;
            inet4.add(new AddressPrefix(parts[0], Integer.parseInt(parts[1])));
            if (tunOptions.dnsServerAddress == null) {
                raw[3]++;
                tunOptions.dnsServerAddress = new StringValue();
                tunOptions.dnsServerAddress.value = InetAddress.getByAddress(raw).getHostAddress();
            }
        }
        tunOptions.inet4Address = inet4.iterator();

        if (route != null && route.optBoolean("auto_detect_interface")) {
            platform.startDefaultInterfaceMonitor(this);
            monitoring = true;
            NetworkInterfaceIterator interfaces = platform.getInterfaces();
            while (interfaces.hasNext()) interfaces.next();
        }
        int fd = platform.openTun(tunOptions);
        if (fd < 0) throw new IllegalStateException("open tun: invalid file descriptor " + fd);
        platform.writeDebugMessage("INFO sing-box started (" + defaultInterface + ")");
    }

    @Override
    public void updateDefaultInterface(String name, int index, boolean metered, boolean constrained) {
        defaultInterface = name;
    }

    /**
     * The core stops the running service here; this stub only closes the interface monitor, as
     * nothing else runs.
     */
    public void closeService() throws Exception {
        if (monitoring) platform.closeDefaultInterfaceMonitor(this);
        monitoring = false;
    }

    public void close() {
        started = false;
    }

    private static void requireTag(Set<String> tags, String tag) {
        if (!tags.contains(tag)) throw new IllegalArgumentException("outbound not found: " + tag);
    }
}

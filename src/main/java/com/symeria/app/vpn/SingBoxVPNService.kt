/*
 * Runs a sing-box VPN tunnel as an Android foreground service. A connect intent saves the
 * split-tunnel app list, starts a CommandServer and hands it the JSON config. The core then calls
 * back into openTun, which builds the tun interface and returns its descriptor. Status moves from
 * connecting to connected, when the core logs its start line, and to disconnected through
 * stopTunnel. Each change is broadcast to the app and kept in the process-wide currentStatus.
 * stopTunnel is the single teardown path: disconnect intents, revocation, destruction, core stop
 * requests and fatal core log lines all go through it, and its status guard makes repeat calls
 * no-ops. A connect while a tunnel runs only closes the old core and tun before starting anew.
 */
package com.symeria.app.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import com.symeria.app.MainActivity
import com.symeria.app.R

import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import java.net.NetworkInterface
import java.util.concurrent.atomic.AtomicReference

/**
 * Sing-box VPN Service — главный сервис вашего VPN.
 *
 * Именно он:
 *  1) просит ОС создать tun-интерфейс (VpnService.Builder.establish),
 *  2) запускает ядро sing-box через CommandServer.
 *
 * Команды ACTION_CONNECT / ACTION_DISCONNECT приходят через Intent в onStartCommand,
 * статус рассылается broadcast-ом ACTION_STATUS_CHANGED.
 */
class SingBoxVPNService : VpnService(), PlatformInterface, CommandServerHandler {

    /**
     * Holds the tun descriptor that openTun opens so teardown can close it. Being atomic,
     * getAndSet(null) gives it to exactly one closer, even when core callback threads and the main
     * thread race.
     */
    private val fileDescriptor = AtomicReference<ParcelFileDescriptor?>(null)
    /**
     * Set only after the server has started. stopTunnel, or the next connect, takes it with
     * getAndSet(null), so the server is closed at most once.
     */
    private val commandServer = AtomicReference<CommandServer?>(null)

    // ================================================================
    // Lifecycle Сервиса
    // ================================================================

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "SingBoxVPNService.onStartCommand: action=${intent?.action}")
        // An intent with no action, or a null intent after a sticky restart, matches neither
        // branch: no tunnel starts and the service just returns START_STICKY.
        when (intent?.action) {
            ACTION_CONNECT -> {
                val config = intent.getStringExtra(EXTRA_CONFIG_JSON)
                val label = intent.getStringExtra(EXTRA_LABEL) ?: "VPN"
                // A missing extra gives null, which startTunnel treats as "no split tunnelling"
                // and uses to clear the saved list.
                val allowed = intent.getStringArrayListExtra("allowedApps")
                if (!config.isNullOrBlank()) startTunnel(config, label, allowed)
                else {
                    Log.e(TAG, "SingBoxVPNService: пустой configJson — не стартуем")
                    stopSelf()
                }
            }
            ACTION_DISCONNECT -> stopTunnel()
        }
        // START_STICKY: система перезапустит сервис после его уничтожения
        return START_STICKY
    }

    // ================================================================
    // Управление туннелем
    // ================================================================

    private fun startTunnel(configJson: String, label: String, allowedApps: List<String>?) {
        // Очищаем логи, чтобы не показывать старые ошибки
        clearLogcat()
        
        // Статус говорит UI, что идёт установка
        broadcastStatus(STATUS_CONNECTING)

        // Чтобы процесс не убила ОС, сразу делаем foreground-сервис
        val notif = buildNotification(label)
        // The service is already in the foreground before any step that can fail, so the catch
        // below can always call stopTunnel and remove it.
        startForeground(NOTIFICATION_ID, notif)

        try {
            // Сохраняем список приложений для openTun()
            if (allowedApps != null) {
                // Must be written before startOrReloadService, because openTun reads this key
                // while the core sets up. Example: ["a.b", "c.d"] is stored as "a.b,c.d" and split
                // back into two packages. An empty non-null list is stored as "", which openTun
                // treats the same as no list.
                getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putString("last_allowed_apps", allowedApps.joinToString(","))
                    .apply()
            } else {
                getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .remove("last_allowed_apps")
                    .apply()
            }

            // A connect while a tunnel runs (a server switch) first closes the running core and
            // its tun descriptor, as stopTunnel does.
            commandServer.getAndSet(null)?.run { closeService(); close() }
            closeFileDescriptor()

            // Создаём CommandServer
            val server = CommandServer(this, this)
            // The server is published only after start() succeeds. If start throws, it is never
            // stored, and stopTunnel finds nothing to close.
            server.start()
            commandServer.set(server)

            // Запускаем сервис с конфигом — ядро вызовет PlatformInterface.openTun(options)
            server.startOrReloadService(configJson, OverrideOptions())

        } catch (ex: Exception) {
            Log.e(TAG, "Ошибка при запуске sing-box", ex)
            // Status is still connecting here, so the guard in stopTunnel lets this teardown run
            // and reports the exception message to the UI.
            stopTunnel(ex.message ?: "Ошибка запуска")
        }
    }

    /**
     * Shared by every stop path. A null error means a normal stop, and the broadcast then carries
     * no "error" extra.
     */
    private fun stopTunnel(error: String? = null) {
        // Защита от повторной остановки
        if (currentStatus == STATUS_DISCONNECTED) return

        Log.d(TAG, "SingBoxVPNService: остановка туннеля, ошибка=$error")
        
        try {
            // Clearing the reference first means a second, overlapping call gets null and skips
            // closing the server.
            val server = commandServer.getAndSet(null)
            if (server != null) {
                // closeService() останавливает сервис ядра...
                server.closeService()
                // ...а close() закрывает сам CommandServer.
                server.close()
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Ошибка при закрытии CommandServer", ex)
        }
        
        // Closed after the core is shut down, so the core stops using the descriptor before it is
        // released.
        closeFileDescriptor()
        // Setting disconnected here arms the guard. When stopSelf later leads to onDestroy, its
        // call to stopTunnel returns at once.
        broadcastStatus(STATUS_DISCONNECTED, error)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun closeFileDescriptor() {
        // Any exception from close() is swallowed by runCatching. The reference is already null
        // either way.
        fileDescriptor.getAndSet(null)?.runCatching { close() }
    }

    override fun onDestroy() {
        // A stop still runs if the system destroys the service while a tunnel is up. If the tunnel
        // was already stopped, the status guard makes this a no-op.
        stopTunnel()
        super.onDestroy()
    }

    override fun onRevoke() {
        Log.w(TAG, "SingBoxVPNService: разрешение VPN отозвано")
        // The user or another VPN app has taken the VPN slot. The core and the tun descriptor are
        // torn down the same way as a normal disconnect.
        stopTunnel()
        super.onRevoke()
    }

    // ================================================================
    // Успешная / ошибочная обратная связь с Ui
    // ================================================================

    private fun broadcastStatus(status: String, error: String? = null) {
        // Updated before sending, so a receiver that reads currentStatus while handling the
        // broadcast sees the new value.
        currentStatus = status
        Log.d(TAG, "SingBoxVPNService: статус -> $status, error=$error")
        sendBroadcast(
            Intent(ACTION_STATUS_CHANGED).apply {
                // EXPORTED broadcast без пакета виден любому приложению.
                // Для защиты сигнала мы ставим явный пакет-получатель.
                setPackage(packageName)
                putExtra(EXTRA_STATUS, status)
                if (error != null) putExtra("error", error)
            }
        )
    }

    // ================================================================
    // Уведомление foreground-сервиса
    // ================================================================

    private fun buildNotification(label: String): Notification {
        // Notification channels exist only from API 26. Creating a channel that already exists
        // does not duplicate it, so calling this on every connect is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = getSystemService(NotificationManager::class.java)
            val chan = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
                description = "Статус VPN-туннеля"
            }
            nm.createNotificationChannel(chan)
        }

        // Tapping the notification opens MainActivity. FLAG_IMMUTABLE is required for
        // PendingIntents on API 31 and above.
        val pi = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(label)
            .setContentText("VPN-туннель активен (sing-box)")
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    // ================================================================
    // PlatformInterface — колбэки, которые дёргает Go-ядро sing-box
    // ================================================================

    /**
     * sing-box просит Android-у построить tun-интерфейс.
     * MTU и адреса берутся из TunOptions.
     */
    override fun openTun(options: TunOptions): Int {
        // Returns the raw tun descriptor to the core, or -1 on failure. -1 is returned when
        // consent is missing or establish() gives null.
        Log.d(TAG, "PlatformInterface.openTun: вызов из Go ядра, MTU=${options.mtu}, autoRoute=${options.autoRoute}, dnsServer=${options.dnsServerAddress.value}")
        // A non-null intent from prepare means VPN consent has not been granted, and establish()
        // cannot be used.
        if (prepare(this) != null) {
            Log.e(TAG, "VPN-разрешение не предоставлено!")
            return -1
        }

        // Создаём tun-интерфейс
        val builder = Builder()
            .setSession("sing-box")
            // MTU берём прямо из options
            .setMtu(options.mtu)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Marks the VPN as not metered itself, so on API 29+ the system judges metering from
            // the underlying network.
            builder.setMetered(false)
        }

        // Split Tunneling
        // Список приложений берём из SharedPreferences
        val prefs = getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        // Written by startTunnel just before the core was started, so this reflects the current
        // connect request.
        val lastAllowed = prefs.getString("last_allowed_apps", null)

        // Allowed and disallowed lists cannot be mixed on one Builder, so only one branch ever
        // runs. Listed apps alone go through the tunnel; otherwise everything except this app
        // does.
        if (!lastAllowed.isNullOrEmpty()) {
            val list = lastAllowed.split(",")
            Log.d(TAG, "openTun: Split Tunneling для ${list.size} приложений")
            for (pkg in list) {
                // An unknown package throws here. Catching it per package means the other listed
                // apps are still added.
                try { builder.addAllowedApplication(pkg) }
                catch (e: Exception) { Log.e(TAG, "Не удалось добавить приложение $pkg", e) }
            }
        } else {
            // Добавляем себя в исключение
            try { builder.addDisallowedApplication(packageName) }
            catch (e: Exception) { Log.w(TAG, "addDisallowedApplication упал", e) }
        }

        // Добавляем IPv4 адреса
        val iterator = options.inet4Address
        // Only IPv4 addresses from the options are added, each as an address and prefix length
        // pair.
        while (iterator.hasNext()) {
            val prefix = iterator.next()
            builder.addAddress(prefix.address(), prefix.prefix())
        }

        // DNS and the default route are added only when the core asks for auto-routing. Without
        // it, the interface gets addresses but no routes.
        if (options.autoRoute) {
            builder.addDnsServer(options.dnsServerAddress.value)
            // Всё через tun
            builder.addRoute("0.0.0.0", 0)
        }

        // If establish() returns null, the elvis branch logs and returns -1, and no descriptor is
        // stored.
        val pfd = builder.establish()
            ?: return -1.also { Log.e(TAG, "builder.establish() вернул null") }

        // Stored so closeFileDescriptor can release the interface later. The returned int is only
        // borrowed: pfd keeps ownership of the descriptor.
        fileDescriptor.set(pfd)
        return pfd.fd
    }

    /**
     * sing-box просит protect(fd) для исходящих сокет-соединений,
     * чтобы они не запускали бесконечную рекурсию через tun.
     */
    override fun autoDetectInterfaceControl(fd: Int) {
        Log.d(TAG, "PlatformInterface.autoDetectInterfaceControl: вызов из Go ядра, fd=$fd")
        // protect excludes the socket from the VPN so the core's own traffic bypasses the tun. The
        // Boolean result is logged by protect and otherwise ignored.
        protect(fd)
    }

    override fun protect(fd: Int): Boolean {
        val res = super.protect(fd)
        Log.d(TAG, "PlatformInterface.protect: fd=$fd, результат=$res")
        return res
    }

    override fun clearDNSCache() {
        Log.d(TAG, "PlatformInterface.clearDNSCache: вызов из Go ядра")
    }

    override fun writeDebugMessage(message: String) {
        val cleanMessage = message.replace(Regex("\u001B\\[[;\\d]*m"), "")
        // Отсеиваем DEBUG/TRACE сообщения
        if (cleanMessage.contains("DEBUG") || cleanMessage.contains("TRACE")) return
        Log.d("VlessTunnel/SingBoxCore", cleanMessage)
        // The core's start line is the only thing that moves the status to connected.
        if (cleanMessage.contains("sing-box started")) broadcastStatus(STATUS_CONNECTED)
        
        // Отлавливаем фатальные ошибки ядра sing-box
        if (cleanMessage.contains("fatal", true) || 
            cleanMessage.contains("ERROR", true) ||
            cleanMessage.contains("no available network interface") ||
            cleanMessage.contains("lookup failed")) {
            
            // Если мы только подключаемся ИЛИ это ошибка интерфейса — обрываем связь
            if (currentStatus == STATUS_CONNECTING || cleanMessage.contains("no available network interface")) {
                // While connecting, any matching line stops the tunnel. After connecting, only the
                // interface error does. Example: a later "lookup failed" is filtered out above
                // only if it also contains DEBUG or TRACE; otherwise it leaves the tunnel up.
                Log.e(TAG, "Критическая ошибка ядра sing-box: $cleanMessage")
                // Вызываем stopTunnel в главном потоке, так как мы в колбэке из Go
                Handler(Looper.getMainLooper()).post {
                    // Queued to the main looper, so several matching lines may queue several
                    // stops. Only the first one gets past the status guard.
                    stopTunnel(cleanMessage)
                }
            }
        }
    }

    override fun sendNotification(notification: io.nekohasekai.libbox.Notification) {
        Log.d(TAG, "PlatformInterface.sendNotification: вызов из Go ядра, title=${notification.title}, body=${notification.body}, openURL=${notification.openURL}")
    }
    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        Log.d(TAG, "PlatformInterface.closeDefaultInterfaceMonitor: вызов из Go ядра")
    }
    override fun findConnectionOwner(ipProto: Int, srcIp: String, srcPort: Int, destIp: String, destPort: Int): ConnectionOwner {
        // Returns an empty owner for every connection, so no process lookup is done.
        return ConnectionOwner()
    }

    /**
     * Reports the device's interfaces to the core. If enumeration throws as a whole, an empty list
     * is returned instead.
     */
    override fun getInterfaces(): NetworkInterfaceIterator {
        Log.d(TAG, "PlatformInterface.getInterfaces: вызов из Go ядра")
        return try {
            val interfaces = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
            val enumeration = NetworkInterface.getNetworkInterfaces()
            if (enumeration != null) {
                while (enumeration.hasMoreElements()) {
                    val javaIf = enumeration.nextElement()
                    
                    val libIf = io.nekohasekai.libbox.NetworkInterface()
                    libIf.name = javaIf.name
                    libIf.index = javaIf.index
                    try {
                        // If the MTU cannot be read, 1500 is used so the interface is still
                        // reported.
                        libIf.mtu = javaIf.mtu
                    } catch (e: Exception) {
                        libIf.mtu = 1500
                    }
                    
                    var flags = 0
                    try {
                        // Each readable property sets its own bit: up 1, loopback 4,
                        // point-to-point 8, multicast 16. If a read throws, the bits set so far
                        // are kept.
                        if (javaIf.isUp) flags = flags or 1
                        if (javaIf.isLoopback) flags = flags or 4
                        if (javaIf.isPointToPoint) flags = flags or 8
                        if (javaIf.supportsMulticast()) flags = flags or 16
                    } catch (e: Exception) {
                        Log.w(TAG, "Ошибка чтения флагов для ${javaIf.name}", e)
                    }
                    libIf.flags = flags
                    
                    // Тип интерфейса: 0 — WiFi, 1 — сотовая сеть, 2 — Ethernet, 3 — прочее
                    val javaName = javaIf.name ?: ""
                    val libType = when {
                        // Classified by name prefix only. For example, "rmnet_data0" becomes type
                        // 1 and "tun0" falls through to 3.
                        javaName.startsWith("wlan") || javaName.startsWith("ap") -> 0
                        javaName.startsWith("rmnet") || javaName.startsWith("ccmni") || javaName.startsWith("ppp") || javaName.startsWith("p2p") -> 1
                        javaName.startsWith("eth") -> 2
                        else -> 3
                    }
                    libIf.type = libType
                    
                    val addressList = mutableListOf<String>()
                    try {
                        for (ifAddr in javaIf.interfaceAddresses) {
                            val addr = ifAddr.address
                            if (addr != null) {
                                val hostAddr = addr.hostAddress ?: continue
                                // Drops an IPv6 scope suffix. For example, "fe80::1%wlan0" with
                                // prefix 64 becomes "fe80::1/64".
                                val cleanAddr = hostAddr.split("%")[0]
                                val prefix = ifAddr.networkPrefixLength.toInt()
                                addressList.add("$cleanAddr/$prefix")
                            }
                        }
                    } catch (e: Exception) {
                        Log.w(TAG, "Ошибка чтения адресов для ${javaIf.name}", e)
                    }
                    
                    libIf.addresses = StringIteratorImpl(addressList)
                    
                    // Пустой список DNS-серверов
                    libIf.dnsServer = StringIteratorImpl(emptyList())
                    
                    // Сотовый интерфейс считаем лимитным
                    libIf.metered = (libType == 1)
                    
                    Log.d(TAG, "PlatformInterface.getInterfaces: доб. интерфейс ${libIf.name}, index=${libIf.index}, up=${javaIf.isUp}, loopback=${javaIf.isLoopback}, type=$libType, addresses=$addressList")
                    interfaces.add(libIf)
                }
            }
            Log.d(TAG, "PlatformInterface.getInterfaces: вернули ${interfaces.size} интерфейсов")
            NetworkInterfaceIteratorImpl(interfaces)
        } catch (e: Exception) {
            Log.e(TAG, "PlatformInterface.getInterfaces упал", e)
            NetworkInterfaceIteratorImpl(emptyList())
        }
    }
    /**
     * This method, localDNSTransport, readWIFIState, systemCertificates, underNetworkExtension,
     * usePlatformAutoDetectInterfaceControl and useProcFS each return a fixed value and only log
     * the call.
     */
    override fun includeAllNetworks(): Boolean {
        Log.d(TAG, "PlatformInterface.includeAllNetworks: вызов из Go ядра")
        return false
    }
    override fun localDNSTransport(): LocalDNSTransport? {
        Log.d(TAG, "PlatformInterface.localDNSTransport: вызов из Go ядра")
        return null
    }
    override fun readWIFIState(): WIFIState? {
        Log.d(TAG, "PlatformInterface.readWIFIState: вызов из Go ядра")
        return null
    }
    /**
     * The default interface is reported once, at start. No network callback is registered, so
     * later network changes are not sent to the listener.
     */
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener?) {
        Log.d(TAG, "PlatformInterface.startDefaultInterfaceMonitor: вызов из Go ядра")
        // Сообщаем ядру текущий интерфейс по умолчанию
        try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val lp = cm.getLinkProperties(cm.activeNetwork)
            // With no active network or link properties, the name falls back to "wlan0". Its index
            // is 0 if no interface by that name exists.
            val name = lp?.interfaceName ?: "wlan0"
            val ni = NetworkInterface.getByName(name)
            val index = ni?.index ?: 0
            val metered = cm.isActiveNetworkMetered
            Log.d(TAG, "startDefaultInterfaceMonitor: отправляем в Go: name=$name, index=$index, metered=$metered")
            listener?.updateDefaultInterface(name, index, metered, false)
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка в startDefaultInterfaceMonitor", e)
            // On any failure the core still gets a default interface: "wlan0", index 0, not
            // metered.
            listener?.updateDefaultInterface("wlan0", 0, false, false)
        }
    }

    override fun systemCertificates(): StringIterator? {
        Log.d(TAG, "PlatformInterface.systemCertificates: вызов из Go ядра")
        return null
    }
    override fun underNetworkExtension(): Boolean {
        Log.d(TAG, "PlatformInterface.underNetworkExtension: вызов из Go ядра")
        return false
    }
    override fun usePlatformAutoDetectInterfaceControl(): Boolean {
        Log.d(TAG, "PlatformInterface.usePlatformAutoDetectInterfaceControl: вызов из Go ядра")
        return false
    }
    override fun useProcFS(): Boolean {
        Log.d(TAG, "PlatformInterface.useProcFS: вызов из Go ядра")
        return false
    }
    override fun serviceReload() {
        Log.d(TAG, "CommandServerHandler.serviceReload")
    }
    override fun serviceStop() {
        Log.d(TAG, "CommandServerHandler.serviceStop")
        // A stop requested through the CommandServer goes through the same teardown as a user
        // disconnect.
        stopTunnel()
    }
    override fun getSystemProxyStatus(): SystemProxyStatus {
        return SystemProxyStatus()
    }
    override fun setSystemProxyEnabled(isEnabled: Boolean) {
        Log.d(TAG, "setSystemProxyEnabled: $isEnabled")
    }

    /**
     * Очищает logcat.
     */
    private fun clearLogcat() {
        try {
            // Runs "logcat -c" in a child process and waits for it, so this blocks the calling
            // thread. Failures are only logged.
            val process = ProcessBuilder("logcat", "-c").start()
            process.waitFor()
            Log.d(TAG, "logcat cleared successfully")
        } catch (e: Exception) {
            Log.e(TAG, "failed to clear logcat: ${e.message}", e)
        }
    }

    companion object {
        private const val TAG = "VlessTunnel"

        const val ACTION_CONNECT = "com.symeria.app.vpn.action.CONNECT"
        const val ACTION_DISCONNECT = "com.symeria.app.vpn.action.DISCONNECT"
        const val ACTION_STATUS_CHANGED = "com.symeria.app.vpn.action.STATUS_CHANGED"

        const val EXTRA_CONFIG_JSON = "configJson"
        const val EXTRA_LABEL = "label"
        const val EXTRA_STATUS = "status"

        const val STATUS_CONNECTING = "connecting"
        const val STATUS_CONNECTED = "connected"
        const val STATUS_DISCONNECTED = "disconnected"

        @Volatile
        var currentStatus: String = STATUS_DISCONNECTED
            /**
             * Shared by the whole process and written only through broadcastStatus. It starts as
             * disconnected, so a stop before any connect does nothing.
             */
            private set

        private const val CHANNEL_ID = "vpn_tunnel"
        private const val CHANNEL_NAME = "VPN-туннель"
        private const val NOTIFICATION_ID = 4242
    }
}

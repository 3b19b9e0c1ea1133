/*
 * Exposes the native VPN tunnel service and an in-app APK updater to the JavaScript layer. Connect
 * calls turn VLESS URIs into a config JSON, obtain VPN consent if needed, save the last config,
 * label and app list in the "vpn_prefs" preferences, and start the service with a CONNECT intent.
 * Status broadcasts from the service come back through the receiver registered in load() and are
 * re-emitted as "statusChanged" events. The updater downloads one APK at a time into a cache
 * subdirectory, can check its SHA-256, then opens the system installer. Both permission detours
 * store their parameters in the call's data and resume in an @ActivityCallback method.
 */
package com.symeria.app.vpn

import android.app.Activity
import android.app.StatusBarManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.Icon
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat

import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import com.symeria.app.R

import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions

import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.NetworkInterface
import java.net.URL
import java.security.MessageDigest
import java.util.Collections
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

/**
 * Capacitor-плагин, экспонирующий SingBoxVPNService в JS через плагин "VlessTunnel".
 *
 * Flow для connect/connectAuto:
 * 1. JS вызывает connect(vlessUrl, serverName, allowedApps)
 * 2. Плагин проверяет VpnService.prepare(context)
 *    - Если null → разрешение уже выдано, сразу запускаем сервис
 *    - Если Intent → открываем системный диалог через startActivityForResult и
 *      запускаем сервис в обработчике результата
 * 3. В SingBoxVPNService отправляется ACTION_CONNECT с конфигом, меткой и списком приложений
 */
@CapacitorPlugin(name = "VlessTunnel")
class VlessTunnelPlugin : Plugin() {

    companion object {
        private const val TAG = "VlessTunnel"

        /**
         * Subdirectory of cacheDir shared by downloadUpdate and getDownloadedUpdate.
         * downloadUpdate empties it before each download, so after a successful download it holds
         * only that APK, and after a failed one it is empty.
         */
        private const val UPDATE_DIR_NAME = "apk-updates"

        /**
         * Теги для выборки logcat: свои теги + AndroidRuntime для трейсов крашей,
         * всё остальное подавлено.
         */
        private const val LOGCAT_FILTER =
            "VlessTunnel:V " +
                "VlessTunnel/SingBoxCore:V " +
                "VlessTunnel/T2S:V " +
                "tun2socks:V " +
                "AndroidRuntime:E " +
                "*:S"
    }

    /**
     * Read and cleared only by statusReceiver. A "connected" broadcast resolves it and a
     * "disconnected" broadcast rejects it. It is nulled in both cases, so a stored call is settled
     * at most once.
     */
    @Volatile
    private var pendingConnectCall: PluginCall? = null

    /** Вызов подключения, ждущий диалог VpnService.prepare(). */
    private var pendingPermissionCall: PluginCall? = null

    /**
     * The receiver is registered before Libbox setup starts. load() returns without joining the
     * setup thread, and a setup failure is only logged, so plugin calls are accepted whether or
     * not setup has finished or succeeded.
     */
    override fun load() {
        super.load()
        Log.d(TAG, "load(): регистрируем receivers")

        // The action must match the one the service broadcasts. On API 33+ registerReceiverCompat
        // registers it as not exported, so only this app can deliver it.
        registerReceiverCompat(statusReceiver, IntentFilter("com.symeria.app.vpn.action.STATUS_CHANGED"))

        Log.d(TAG, "receivers зарегистрированы")

        // Инициализируем Libbox в фоновом потоке при старте плагина.
        Thread(
            {
                try {
                    initializeLibbox()
                    Log.d(TAG, "Libbox успешно инициализирован")
                } catch (e: Exception) {
                    Log.e(TAG, "Ошибка инициализации Libbox", e)
                }
            },
            "libbox-init-thread",
        ).start()
    }

    /**
     * mkdirs() returns false without error when the directories already exist, so repeated setup
     * is harmless. The base and working paths both point at filesDir, and temporary files go to
     * cacheDir.
     */
    private fun initializeLibbox() {
        val baseDir = context.filesDir
        baseDir.mkdirs()
        val cacheDir = context.cacheDir
        cacheDir.mkdirs()

        // fixAndroidStack включается на API 24–25 и на API 28+.
        val needsFixAndroidStack = Build.VERSION.SDK_INT in Build.VERSION_CODES.N..Build.VERSION_CODES.N_MR1 ||
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

        val opts = SetupOptions().apply {
            this.basePath = baseDir.path
            this.workingPath = baseDir.path
            this.tempPath = cacheDir.path
            this.fixAndroidStack = needsFixAndroidStack
            this.logMaxLines = 3000
            this.debug = true
        }
        Libbox.setup(opts)
    }

    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast without a "status" extra is ignored entirely, so no event is emitted and
            // the pending call is not touched.
            val status = intent?.getStringExtra("status") ?: return
            val errorMsg = intent.getStringExtra("error")

            // The label comes from what launchService last saved. It falls back to "VPN" when
            // nothing was saved, and it is null if the receiver gets no context.
            val label = context?.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
                ?.getString("last_label", "VPN")
            Log.d(TAG, "broadcast statusChanged -> $status, label=$label, error=$errorMsg")

            val data = JSObject().apply {
                put("status", status)
                put("label", label)
                if (errorMsg != null) put("error", errorMsg)
            }
            // Every status string is forwarded to JS. Only "connected" and "disconnected" below
            // settle the pending call; other values such as intermediate states leave it waiting.
            notifyListeners("statusChanged", data)

            // Для метода connect() отправляем результат в pendingConnectCall
            if (status == "connected") {
                pendingConnectCall?.let {
                    val res = JSObject().apply { put("ok", true) }
                    it.resolve(res)
                }
                pendingConnectCall = null
            } else if (status == "disconnected") {
                pendingConnectCall?.let {
                    // The service's own error text takes priority. The generic fallback message is
                    // used only when the broadcast carries no "error" extra.
                    it.reject(errorMsg ?: "Не удалось запустить VPN-ядро. Проверьте logcat.")
                }
                pendingConnectCall = null
            }
        }
    }

    /**
     * Кросс-версионная обёртка над registerReceiver. На API 33+ receiver
     * регистрируется как не экспортируемый.
     */
    private fun registerReceiverCompat(receiver: BroadcastReceiver, filter: IntentFilter) {
        // Registration failures are logged and not rethrown, so load() continues. The filter must
        // contain at least one action, because the log message reads getAction(0).
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(receiver, filter)
            }
        } catch (e: Exception) {
            Log.e(TAG, "registerReceiver упал для ${filter.getAction(0)}", e)
        }
    }

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered,
     * for example when registration failed in load(). That exception is swallowed so
     * super.handleOnDestroy() still runs.
     */
    override fun handleOnDestroy() {
        try {
            context.unregisterReceiver(statusReceiver)
        } catch (_: Exception) {}
        Log.d(TAG, "receivers сняты при handleOnDestroy")
        super.handleOnDestroy()
    }
    // ── Подключение (Single) ─────────────────────────────────────────────────

    /** JS: connect({ vlessUrl, serverName?, allowedApps? }) → { ok } */
    @PluginMethod
    fun connect(call: PluginCall) {
        // Blank entries in allowedApps are dropped, not rejected. For example ["a.b", "", "c.d"]
        // becomes [a.b, c.d]. An absent array gives an empty list.
        val vlessUrl = call.getString("vlessUrl")
        // serverName doubles as the label that is saved and shown in status events.
        val serverName = call.getString("serverName") ?: "VPN"
        val allowedAppsJson = call.getArray("allowedApps")
        val allowedApps = mutableListOf<String>()
        if (allowedAppsJson != null) {
            for (i in 0 until allowedAppsJson.length()) {
                val pkg = allowedAppsJson.optString(i, "")
                if (pkg.isNotBlank()) allowedApps.add(pkg)
            }
        }

        Log.d(TAG, "connect(): serverName=$serverName, vlessUrl.length=${vlessUrl?.length}, allowedAppsCount=${allowedApps.size}")

        if (vlessUrl.isNullOrBlank()) {
            Log.e(TAG, "connect(): vlessUrl пустой")
            call.reject("vlessUrl is required")
            return
        }

        // buildSingle throws on a malformed URI. The exception message is passed back to JS in the
        // rejection.
        val configJson = try {
            SingBoxConfigBuilder.buildSingle(vlessUrl)
        } catch (e: Exception) {
            Log.e(TAG, "connect(): не удалось собрать config", e)
            call.reject("invalid vless URI: ${e.message}", e)
            return
        }

        startServiceWithPermission(call, configJson, serverName, allowedApps)
    }

    /** JS: connectAuto({ vlessUrls, label? }) → { ok } */
    @PluginMethod
    fun connectAuto(call: PluginCall) {
        // label defaults to "Auto". Unlike connect(), no per-app list is accepted, so the tunnel
        // applies to all apps.
        val vlessUrlsArray = call.getArray("vlessUrls")
        val label = call.getString("label") ?: "Auto"

        Log.d(TAG, "connectAuto(): label=$label, urlsCount=${vlessUrlsArray?.length()}")

        if (vlessUrlsArray == null || vlessUrlsArray.length() == 0) {
            call.reject("vlessUrls is required and must be non-empty")
            return
        }

        val vlessUrls = mutableListOf<String>()
        // Unlike connect(), a blank entry rejects the whole call instead of being skipped. For
        // example ["u1", " "] is rejected with index 1.
        for (i in 0 until vlessUrlsArray.length()) {
            val url = vlessUrlsArray.optString(i, "")
            if (url.isBlank()) {
                call.reject("vlessUrls contains empty entry at index $i")
                return
            }
            vlessUrls.add(url)
        }

        val configJson = try {
            SingBoxConfigBuilder.buildAuto(vlessUrls)
        } catch (e: Exception) {
            Log.e(TAG, "connectAuto(): не удалось собрать config", e)
            call.reject("invalid vless URI: ${e.message}", e)
            return
        }

        // Passing null makes launchService remove last_allowed_apps and omit the allowedApps
        // extra.
        startServiceWithPermission(call, configJson, label, null)
    }

    /**
     * A random UUID is generated on the first call and persisted, so later calls return the same
     * value until the app's data is cleared. status() and getDiagnostics() both call this, so
     * either one can be the call that creates it.
     */
    private fun getOrCreateDeviceId(): String {
        val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        var id = prefs.getString("device_id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", id).apply()
        }
        return id
    }

    /**
     * JS: getDiagnostics() → { text }
     * Собирает сведения об устройстве, приложении, сети и последние ~100 строк logcat.
     */
    @PluginMethod
    fun getDiagnostics(call: PluginCall) {
        // Each section below sits in its own try block. A failure appends an error line, or
        // nothing, and collection continues. The whole method runs synchronously on the calling
        // thread, including the logcat process.
        val sb = StringBuilder()

        val deviceId = getOrCreateDeviceId()
        val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)

        // 1) Info about device, OS, and app
        sb.appendLine("=== Device ===")
        sb.appendLine("Device ID: $deviceId")
        sb.appendLine("Manufacturer: ${Build.MANUFACTURER}")
        sb.appendLine("Model: ${Build.MODEL}")
        sb.appendLine("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        sb.appendLine("ABI: ${Build.SUPPORTED_ABIS.joinToString()}")
        
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // getLongVersionCode combines the major and minor version codes on newer APIs and
            // reads versionCode on older ones.
            sb.appendLine("App: ${context.packageName} ${pInfo.versionName} (vc=${PackageInfoCompat.getLongVersionCode(pInfo)})")
        } catch (_: Exception) {}

        // Read directly from the service's static state at the moment of the call, not from the
        // last broadcast.
        sb.appendLine("Tunnel status: ${SingBoxVPNService.currentStatus}")
        
        // Apps routed through the VPN tunnel in the last connection, if saved in shared preferences
        try {
            // launchService saves this value comma-joined and removes it when a connect had no app
            // list. An empty list saved by connect() prints as an empty value rather than "None".
            val lastAllowedApps = prefs.getString("last_allowed_apps", null)
            sb.appendLine("Allowed Apps: ${lastAllowedApps ?: "None (All apps route through VPN)"}")
        } catch (_: Exception) {}

        // 2) Private DNS (Private DNS mode check)
        try {
            // These are raw global settings keys. Missing values are printed as "not set" or
            // "none" instead of failing.
            val privateDnsMode = Settings.Global.getString(context.contentResolver, "private_dns_mode")
            val privateDnsSpecifier = Settings.Global.getString(context.contentResolver, "private_dns_specifier")
            sb.appendLine("Private DNS Preference: mode=${privateDnsMode ?: "not set"}, specifier=${privateDnsSpecifier ?: "none"}")
            
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // LinkProperties.isPrivateDnsActive and privateDnsServerName exist only from API 28,
            // so runtime DNS state is skipped on older versions.
            if (connectivityManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // With no active network, the link properties are null and the line reports
                // active=false, server=none.
                val linkProperties = connectivityManager.getLinkProperties(connectivityManager.activeNetwork)
                val isPrivateDnsActive = linkProperties?.isPrivateDnsActive ?: false
                val privateDnsServerName = linkProperties?.privateDnsServerName
                sb.appendLine("Private DNS Runtime: active=$isPrivateDnsActive, server=${privateDnsServerName ?: "none"}")
            }
        } catch (e: Exception) {
            sb.appendLine("Private DNS: Failed to read (${e.message})")
        }

        // 3) Traffic Stats (UID-level)
        try {
            val uid = android.os.Process.myUid()
            // These counters are cumulative since boot for this app's UID. For example, 1572864
            // bytes prints as 1.500 MB.
            val rxBytes = TrafficStats.getUidRxBytes(uid)
            val txBytes = TrafficStats.getUidTxBytes(uid)
            sb.appendLine(String.format("Traffic Stats (App UID since boot): RX = %.3f MB (%d B), TX = %.3f MB (%d B)", 
                rxBytes / (1024.0 * 1024.0), rxBytes, 
                txBytes / (1024.0 * 1024.0), txBytes))
        } catch (e: Exception) {
            sb.appendLine("Traffic Stats: Failed to read (${e.message})")
        }

        // 4) Network Active State & Internet requirements
        try {
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager != null) {
                val network = connectivityManager.activeNetwork
                val caps = connectivityManager.getNetworkCapabilities(network)
                sb.appendLine("Network Active: ${network?.toString() ?: "None"}")
                if (caps != null) {
                    sb.appendLine("Network Capabilities: Internet=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}, Validated=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}, WiFi=${caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)}, Cellular=${caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)}")
                }
            }
        } catch (e: Exception) {
            sb.appendLine("Network Cap: Failed to read (${e.message})")
        }

        // 5) Network Interfaces info
        try {
            // getNetworkInterfaces may return null when there are no interfaces, in which case
            // this section prints nothing.
            val interfaces = NetworkInterface.getNetworkInterfaces()
            if (interfaces != null) {
                val activeInterfaces = mutableListOf<String>()
                for (netInt in Collections.list(interfaces)) {
                    val name = netInt.name
                    // Only tunnel, point-to-point, Wi-Fi and cellular interfaces that are up
                    if (name.contains("tun") || name.contains("ppp") || name.contains("p2p") || name.contains("wlan") || name.contains("rmnet")) {
                        if (netInt.isUp) {
                            activeInterfaces.add("${netInt.name} (loopback=${netInt.isLoopback})")
                        }
                    }
                }
                if (activeInterfaces.isEmpty()) {
                    sb.appendLine("Key Interfaces: None active")
                } else {
                    sb.appendLine("Key Interfaces: ${activeInterfaces.joinToString(", ")}")
                }
            }
        } catch (e: Exception) {
            sb.appendLine("Key Interfaces: Failed to read (${e.message})")
        }

        sb.appendLine()
        sb.appendLine("=== logcat (last ~100 lines) ===")
        try {
            // "-d" dumps the buffer and exits instead of streaming, and "-t 100" keeps the last
            // 100 lines. The filter string is split into separate "tag:level" arguments, and "*:S"
            // silences every other tag.
            val args = mutableListOf("logcat", "-d", "-t", "100").apply {
                addAll(LOGCAT_FILTER.split(" "))
            }
            val proc = ProcessBuilder(args).redirectErrorStream(true).start()
            // Output is fully read before waitFor(), so the process cannot block on a full pipe.
            // stderr is merged into the same stream by redirectErrorStream(true).
            val output = proc.inputStream.bufferedReader().use { it.readText() }
            sb.append(output)
            proc.waitFor()
        } catch (e: Exception) {
            sb.appendLine("logcat collection failed: ${e.message}")
        }

        Log.d(TAG, "getDiagnostics: собрано ${sb.length} bytes")
        call.resolve(JSObject().apply { put("text", sb.toString()) })
    }

    /**
     * JS: requestAddTile() → { result: Int }
     * На Android 13+ (API 33) открывает системный диалог с предложением добавить
     * плитку в быстрые настройки.
     */
    @PluginMethod
    fun requestAddTile(call: PluginCall) {
        // Below API 33 the call resolves with result -1 and an unsupported flag instead of
        // rejecting, so JS can branch without catching.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                val statusBarManager = context.getSystemService("statusbar") as StatusBarManager
                val componentName = ComponentName(context, VpnTileService::class.java)
                
                val icon = Icon.createWithResource(context, R.drawable.ic_vpn_tile)
                
                // The call is resolved later, from the system's callback on the main executor,
                // with the raw result code. The plugin method returns before the user answers.
                statusBarManager.requestAddTileService(
                    componentName,
                    context.getString(R.string.app_name),
                    icon,
                    ContextCompat.getMainExecutor(context)
                ) { resultCode ->
                    Log.d(TAG, "requestAddTile result: $resultCode")
                    val res = JSObject().apply { put("result", resultCode) }
                    call.resolve(res)
                }
            } catch (e: Exception) {
                Log.e(TAG, "requestAddTile error", e)
                call.reject("Failed to request add tile: ${e.message}", e)
            }
        } else {
            Log.d(TAG, "requestAddTile: API не поддерживается на версии < Android 13")
            call.resolve(JSObject().apply { 
                put("result", -1)
                put("unsupported", true)
            })
        }
    }

    /** JS: disconnect() → { ok } */
    @PluginMethod
    fun disconnect(call: PluginCall) {
        // The call resolves as soon as the intent is delivered, not when the tunnel is down. The
        // actual state change arrives later as a statusChanged event.
        Log.d(TAG, "disconnect()")
        val intent = Intent(context, SingBoxVPNService::class.java).apply {
            action = "com.symeria.app.vpn.action.DISCONNECT"
        }
        try {
            context.startService(intent)
            call.resolve(JSObject().apply { put("ok", true) })
        } catch (e: Exception) {
            Log.e(TAG, "disconnect упал", e)
            call.reject("disconnect failed: ${e.message}", e)
        }
    }

    /** JS: status() → { status, coreVersion, androidSdkLevel, label, deviceId, model, osVersion, appVersion } */
    @PluginMethod
    fun status(call: PluginCall) {
        val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        val label = prefs.getString("last_label", "VPN")

        // This also creates and persists the device ID if it does not exist yet.
        val deviceId = getOrCreateDeviceId()
        val appVersion = try {
            // Falls back to "0.0.0" both when versionName is null and when the package lookup
            // throws.
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0.0.0"
        } catch (e: Exception) {
            "0.0.0"
        }

        val res = JSObject().apply {
            put("status", SingBoxVPNService.currentStatus)
            put("coreVersion", "sing-box v1.13.13")
            put("androidSdkLevel", Build.VERSION.SDK_INT)
            put("label", label)
            // Diagnostic: show device and version information
            put("deviceId", deviceId)
            put("model", "${Build.MANUFACTURER} ${Build.MODEL}")
            put("osVersion", "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            put("appVersion", appVersion)
        }
        call.resolve(res)
    }

    /**
     * JS: openExclusionSettings() → { opened: true }
     * Открывает системный экран настройки приложений, исключаемых из туннеля (Android 15+).
     */
    @PluginMethod
    fun openExclusionSettings(call: PluginCall) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            try {
                val intent = Intent("android.settings.VPN_APP_EXCLUSION_SETTINGS")
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // resolveActivity checks that some activity handles the action before starting it.
                // If none does, the call is rejected instead of throwing
                // ActivityNotFoundException.
                if (intent.resolveActivity(context.packageManager) != null) {
                    context.startActivity(intent)
                    call.resolve(JSObject().apply { put("opened", true) })
                } else {
                    Log.w(TAG, "Не удалось найти Activity для android.settings.VPN_APP_EXCLUSION_SETTINGS")
                    call.reject("System activity not found")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Ошибка при открытии VPN_APP_EXCLUSION_SETTINGS", e)
                call.reject("Failed to open exclusion settings: ${e.message}", e)
            }
        } else {
            Log.d(TAG, "openExclusionSettings: не поддерживается на версии < Android 15 (SDK ${Build.VERSION.SDK_INT})")
            call.reject("Not supported on Android < 15")
        }
    }

    /**
     * JS: isTileAdded() → { added: Boolean }
     * Проверяет, добавлена ли кнопка быстрого запуска (плитка QS) пользователем
     * в шторку, по флагу "is_tile_added" в SharedPreferences.
     */
    @PluginMethod
    fun isTileAdded(call: PluginCall) {
        val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        // Only the stored flag is reported. It defaults to false when the key has never been
        // written.
        val isTileAdded = prefs.getBoolean("is_tile_added", false)
        Log.d(TAG, "isTileAdded checked -> $isTileAdded")
        call.resolve(JSObject().apply { put("added", isTileAdded) })
    }

    /**
     * JS: pingServers({ servers: [{tag, host, port}] }) → { results: [{tag, pingMs}] }
     * Измеряет TCP-пинг до каждого сервера через TcpPinger.
     * Запускается в фоновом потоке, не блокирует UI.
     */
    @PluginMethod
    fun pingServers(call: PluginCall) {
        val serversArray = call.getArray("servers")
        if (serversArray == null || serversArray.length() == 0) {
            call.resolve(JSObject().apply { put("results", JSArray()) })
            return
        }

        val targets = mutableMapOf<String, Pair<String, Int>>()
        for (i in 0 until serversArray.length()) {
            // Entries with a blank tag, a blank host or a non-positive port are skipped silently.
            // Because the map is keyed by tag, a later entry with a duplicate tag replaces the
            // earlier one.
            val obj = serversArray.getJSONObject(i)
            val tag = obj.optString("tag", "")
            val host = obj.optString("host", "")
            val port = obj.optInt("port", 0)
            if (tag.isNotBlank() && host.isNotBlank() && port > 0) {
                targets[tag] = host to port
            }
        }

        // Pinging happens on a new thread. The call is resolved from that thread, and the order of
        // results follows the map returned by pingAll.
        Thread({
            val results = TcpPinger.pingAll(targets)
            val resultsArray = JSArray()
            for ((tag, ping) in results) {
                resultsArray.put(JSObject().apply {
                    put("tag", tag)
                    put("pingMs", ping)
                })
            }
            Log.d(TAG, "pingServers: измерил ${results.size} серверов")
            call.resolve(JSObject().apply { put("results", resultsArray) })
        }, "tcp-pinger").start()
    }

    /**
     * JS: getInstalledApps() → { apps: [{ name, packageName, isSystem }] }
     * Возвращает список установленных приложений, кроме собственного
     * и системных сервисов без лаунчера и без разрешения INTERNET.
     * Runs on a background thread so heavy look-ups don't block UI operations.
     */
    @PluginMethod
    fun getInstalledApps(call: PluginCall) {
        Thread({
            try {
                val pm = context.packageManager
                // GET_PERMISSIONS is needed so that requestedPermissions is filled in for the
                // INTERNET check below. Only packages visible to this app under Android's
                // package-visibility rules are returned.
                val flags = android.content.pm.PackageManager.GET_PERMISSIONS
                
                val apps = pm.getInstalledPackages(flags)
                val appsArray = JSArray()
                for (packageInfo in apps) {
                    val packageName = packageInfo.packageName
                    
                    // Filter out our own app from the list
                    if (packageName == context.packageName) continue

                    val applicationInfo = packageInfo.applicationInfo

                    // Updated system apps also count as system apps. A null applicationInfo makes
                    // the package count as non-system.
                    val isSystem = applicationInfo != null &&
                        ((applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0 ||
                            (applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)
                    
                    val hasLauncherIntent = pm.getLaunchIntentForPackage(packageName) != null
                    val requestedPermissions = packageInfo.requestedPermissions
                    val hasInternetPermission = requestedPermissions != null && requestedPermissions.contains(android.Manifest.permission.INTERNET)

                    // Skip system apps that have neither a launcher entry nor the INTERNET permission
                    if (isSystem && !hasLauncherIntent && !hasInternetPermission) continue

                    // Falls back to the package name when the application info is missing.
                    val name = applicationInfo?.loadLabel(pm)?.toString() ?: packageName

                    val obj = JSObject().apply {
                        put("name", name)
                        put("packageName", packageName)
                        put("isSystem", isSystem)
                    }
                    appsArray.put(obj)
                }
                Log.d(TAG, "getInstalledApps: нашли ${appsArray.length()} приложений")
                call.resolve(JSObject().apply { put("apps", appsArray) })
            } catch (e: Exception) {
                Log.e(TAG, "getInstalledApps упал", e)
                call.reject("Failed to get installed apps: ${e.message}", e)
            }
        }, "get-apps-thread").start()
    }

    /**
     * JS: observatoryStats() → { entries: [...] }
     *
     * Заглушка: всегда возвращает пустой список.
     */
    @PluginMethod
    fun observatoryStats(call: PluginCall) {
        call.resolve(JSObject().apply { put("entries", JSArray()) })
    }

    // ── Внутреннее ─────────────────────────────────────────────

    /** Проверяет VpnService.prepare(); при необходимости запускает системный диалог. */
    private fun startServiceWithPermission(
        call: PluginCall,
        configJson: String,
        label: String,
        allowedApps: List<String>?,
    ) {
        // prepare() returns null when this app already holds VPN consent. Otherwise it returns the
        // intent for the system consent dialog.
        val prepareIntent: Intent? = VpnService.prepare(context)
        if (prepareIntent == null) {
            // Разрешение уже дано — сразу запускаем сервис.
            launchService(call, configJson, label, allowedApps)
        } else {
            Log.d(TAG, "VpnService.prepare → требуется разрешение пользователя")
            // Нужно попросить пользователя подтвердить VPN-разрешение. Сохраняем параметры
            // туннеля в данных вызова, чтобы восстановить их в vpnPermissionResult.
            pendingPermissionCall = call
            // The tunnel parameters are put into the call's own data because the activity callback
            // receives only the call and the result. allowedApps is omitted when null, and
            // vpnPermissionResult then reads it back as an empty list.
            call.data.put("configJson", configJson)
            call.data.put("label", label)
            if (allowedApps != null) {
                val arr = JSArray()
                allowedApps.forEach { arr.put(it) }
                call.data.put("allowedApps", arr)
            }
            // Вызов должен оставаться живым до возврата из системного диалога.
            call.setKeepAlive(true)
            // The callback name string must match the @ActivityCallback method vpnPermissionResult
            // exactly.
            startActivityForResult(call, prepareIntent, "vpnPermissionResult")
        }
    }

    /**
     * Обработчик результата системного VPN-диалога.
     *
     * Если пользователь отказался, отклоняем исходный PluginCall.
     * Если разрешил, читаем параметры из данных вызова и запускаем сервис.
     */
    @ActivityCallback
    fun vpnPermissionResult(call: PluginCall, result: ActivityResult?) {
        // A null result, or any result code other than RESULT_OK, is treated as a refusal.
        val ok = result?.resultCode == Activity.RESULT_OK
        Log.d(TAG, "vpnPermissionResult: ok=$ok")

        if (!ok) {
            call.reject("VPN permission denied by user")
            return
        }

        // These defaults apply only when the stored keys are missing. An empty config is rejected
        // below, while a missing label becomes "VPN".
        val configJson = call.data.optString("configJson", "")
        val label = call.data.optString("label", "VPN")
        val allowedAppsArr = call.data.optJSONArray("allowedApps")
        val allowedApps = mutableListOf<String>()
        if (allowedAppsArr != null) {
            for (i in 0 until allowedAppsArr.length()) {
                allowedAppsArr.optString(i, "").let { if (it.isNotBlank()) allowedApps.add(it) }
            }
        }

        if (configJson.isBlank()) {
            call.reject("internal: configJson lost after permission dialog")
            return
        }

        // An empty list becomes null here. The service therefore gets no allowedApps extra and
        // last_allowed_apps is removed, which differs from the direct path where an empty list is
        // passed through as is.
        launchService(call, configJson, label, allowedApps.ifEmpty { null })
    }

    /** Шлёт стартовое намерение в SingBoxVPNService для нужной конфигурации. */
    private fun launchService(
        call: PluginCall,
        configJson: String,
        label: String,
        allowedApps: List<String>?,
    ) {
        // Сохраняем параметры соединения в SharedPreferences для VpnTileService
        try {
            // The preferences write uses apply(), which is asynchronous. A failure is only logged,
            // and the service is still started.
            val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
            prefs.edit().apply {
                putString("last_config_json", configJson)
                putString("last_label", label)
                if (allowedApps != null) {
                    // Package names are joined with commas. For example [a.b, c.d] is stored as
                    // "a.b,c.d", and an empty list is stored as an empty string.
                    putString("last_allowed_apps", allowedApps.joinToString(","))
                } else {
                    remove("last_allowed_apps")
                }
                apply()
            }
            Log.d(TAG, "Конфигурация сохранена в SharedPreferences для VpnTileService")
        } catch (e: Exception) {
            Log.e(TAG, "Не удалось сохранить конфигурацию в SharedPreferences", e)
        }

        val intent = Intent(context, SingBoxVPNService::class.java).apply {
            action = "com.symeria.app.vpn.action.CONNECT"
            putExtra("configJson", configJson)
            putExtra("label", label)
            if (allowedApps != null) {
                putStringArrayListExtra("allowedApps", ArrayList(allowedApps))
            }
        }
        try {
            // From API 26, startForegroundService is used, and the started service must then
            // promote itself with startForeground within the system's time limit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
            Log.d(TAG, "launchService: SingBoxVPNService запущен, label=$label, allowedAppsCount=${allowedApps?.size ?: 0}")
            // Resolution here means only that the start request was accepted. Whether the tunnel
            // comes up is reported afterwards through statusChanged events.
            call.resolve(JSObject().apply { put("ok", true) })
        } catch (e: Exception) {
            Log.e(TAG, "launchService упал", e)
            call.reject("failed to start SingBoxVPNService: ${e.message}", e)
        }
    }

    // ── In-app APK updater ────────────────────────────────────────────────
    // Скачивание, проверка и установка обновлений APK внутри приложения.

    private val updateDownloading = AtomicBoolean(false)

    /**
     * JS: downloadUpdate({ url, expectedSha256, version }) → { ok, path }
     * Стримит APK в кэш приложения, затем проверяет SHA-256 если задан.
     * Событие updateDownloadProgress эмитится при каждом изменении процента.
     */
    @PluginMethod
    fun downloadUpdate(call: PluginCall) {
        val url = call.getString("url")
        if (url.isNullOrBlank()) {
            call.reject("url is required")
            return
        }
        val expectedSha = call.getString("expectedSha256")?.trim().orEmpty()
        // Every character outside letters, digits, dot, underscore and hyphen becomes an
        // underscore. For example "1.2.3 beta/2" becomes "1.2.3_beta_2", which keeps the value
        // usable as a file name.
        val versionLabel = call.getString("version")
            ?.replace(Regex("[^0-9A-Za-z._-]"), "_")
            ?: "update"

        // compareAndSet atomically claims the flag. A second call made while a download is running
        // is rejected immediately and does not touch the directory.
        if (!updateDownloading.compareAndSet(false, true)) {
            call.reject("download_already_in_progress")
            return
        }
        // Keeps the call saved while the worker thread runs, because it is resolved or rejected
        // only at the end of that thread.
        call.setKeepAlive(true)

        Thread({
            var connection: HttpURLConnection? = null
            val dir = File(context.cacheDir, UPDATE_DIR_NAME)
            // The same name pattern is rebuilt in getDownloadedUpdate, so both methods must
            // sanitize the version identically.
            val target = File(dir, "symeria-${versionLabel}.apk")
            try {
                if (!dir.exists()) dir.mkdirs()
                // Чистим старые загрузки.
                dir.listFiles()?.forEach { it.delete() }

                Log.d(TAG, "downloadUpdate: start url=$url → ${target.absolutePath}")

                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    // The connect timeout is 30 s, and the read timeout of 120 s applies to each
                    // read, not to the whole download.
                    connectTimeout = 30_000
                    readTimeout = 120_000
                    instanceFollowRedirects = true
                    requestMethod = "GET"
                }
                connection.connect()
                val code = connection.responseCode
                // A non-2xx status is rejected as "http_" plus the code, for example "http_404".
                // The finally block still disconnects and clears the flag.
                if (code !in 200..299) {
                    call.reject("http_$code")
                    return@Thread
                }

                // contentLengthLong is -1 when the server sends no length.
                val totalBytes = connection.contentLengthLong
                var downloaded = 0L
                var lastEmittedPercent = -1

                connection.inputStream.use { input ->
                    FileOutputStream(target).use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            downloaded += read
                            // Worked example: with totalBytes 2,000,000 and 655,360 bytes read,
                            // the percent is 32. Events fire only when the integer percent
                            // changes, so there are at most 101 events. With an unknown length the
                            // percent stays 0, and only one event is emitted.
                            val percent = if (totalBytes > 0) (downloaded * 100 / totalBytes).toInt() else 0
                            if (percent != lastEmittedPercent) {
                                lastEmittedPercent = percent
                                val progress = JSObject().apply {
                                    put("progress", percent)
                                    put("bytesDownloaded", downloaded)
                                    put("totalBytes", totalBytes)
                                }
                                notifyListeners("updateDownloadProgress", progress)
                            }
                        }
                    }
                }

                // Verification runs only when a hash was supplied. sha256OfFile returns lowercase
                // hex, and the comparison ignores case, so an uppercase expected value also
                // matches.
                if (expectedSha.isNotEmpty()) {
                    val actualSha = sha256OfFile(target)
                    if (!actualSha.equals(expectedSha, ignoreCase = true)) {
                        Log.e(TAG, "downloadUpdate: sha256 mismatch expected=$expectedSha actual=$actualSha")
                        target.delete()
                        call.reject("sha256_mismatch")
                        return@Thread
                    }
                }

                Log.d(TAG, "downloadUpdate: done path=${target.absolutePath} bytes=$downloaded")
                call.resolve(JSObject().apply {
                    put("ok", true)
                    put("path", target.absolutePath)
                })
            } catch (e: Exception) {
                Log.e(TAG, "downloadUpdate упал", e)
                // A cut download leaves no partial APK that getDownloadedUpdate would offer.
                target.delete()
                call.reject("download_failed: ${e.message}", e)
            } finally {
                connection?.disconnect()
                // Reset in finally so that a rejected, mismatched or failed download never blocks
                // later downloads.
                updateDownloading.set(false)
            }
        }, "apk-update-download").start()
    }

    /**
     * JS: getDownloadedUpdate({ version }) → { path: <string|null> }
     * Возвращает локальный путь, если APK для данной версии уже скачан.
     */
    @PluginMethod
    fun getDownloadedUpdate(call: PluginCall) {
        // Uses the same sanitizing as downloadUpdate, so the same version string maps to the same
        // file name.
        val versionLabel = call.getString("version")
            ?.replace(Regex("[^0-9A-Za-z._-]"), "_")
            .orEmpty()
        if (versionLabel.isBlank()) {
            call.resolve(JSObject().apply { put("path", JSONObject.NULL) })
            return
        }
        val file = File(File(context.cacheDir, UPDATE_DIR_NAME), "symeria-${versionLabel}.apk")
        call.resolve(JSObject().apply {
            // A zero-length file counts as not downloaded, and the path is returned as JSON null.
            if (file.exists() && file.length() > 0) {
                put("path", file.absolutePath)
            } else {
                put("path", JSONObject.NULL)
            }
        })
    }

    /**
     * JS: installUpdate({ path }) → { ok }
     * Открывает системный установщик APK. На Android 8+ без разрешения на установку
     * сначала открывает экран MANAGE_UNKNOWN_APP_SOURCES для пакета этого приложения;
     * установка продолжится в installPermissionResult после возврата из настроек.
     */
    @PluginMethod
    fun installUpdate(call: PluginCall) {
        val path = call.getString("path")
        if (path.isNullOrBlank()) {
            call.reject("path is required")
            return
        }
        val file = File(path)
        if (!file.exists() || file.length() == 0L) {
            call.reject("file_not_found")
            return
        }

        // Below API 26 no per-app install permission is checked, and the installer opens directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val canInstall = context.packageManager.canRequestPackageInstalls()
            if (!canInstall) {
                Log.d(TAG, "installUpdate: нет разрешения на установку, открываем настройки")
                call.setKeepAlive(true)
                // Сохраняем путь для installPermissionResult
                call.data.put("installPath", path)
                val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                    data = Uri.parse("package:${context.packageName}")
                }
                // The callback name string must match the @ActivityCallback method
                // installPermissionResult exactly.
                startActivityForResult(call, settingsIntent, "installPermissionResult")
                return
            }
        }

        launchApkInstaller(call, file)
    }

    /**
     * The activity result code is not read. Instead the install permission is checked again, and
     * the saved path is restored from the call's data.
     */
    @ActivityCallback
    fun installPermissionResult(call: PluginCall, result: ActivityResult?) {
        val path = call.data.optString("installPath", "")
        // If the stored path is missing, an empty path is used. That file does not exist, so the
        // call ends with file_not_found.
        val file = File(path)
        // Заново проверяем разрешение после возврата из настроек.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !context.packageManager.canRequestPackageInstalls()
        ) {
            call.reject("install_permission_denied")
            return
        }
        if (!file.exists()) {
            call.reject("file_not_found")
            return
        }
        launchApkInstaller(call, file)
    }

    private fun launchApkInstaller(call: PluginCall, file: File) {
        try {
            // FileProvider.getUriForFile throws IllegalArgumentException if the authority is not a
            // declared provider or the file lies outside its configured paths. Any such error
            // becomes an install_failed rejection.
            val authority = "${context.packageName}.fileprovider"
            val uri = FileProvider.getUriForFile(context, authority, file)
            val installIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI, which it could not read
                // from this app's cache otherwise.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // Запускаем установщик из активности плагина.
            activity.startActivity(installIntent)
            Log.d(TAG, "launchApkInstaller: открыт установщик для ${file.absolutePath}")
            // Resolves once the installer screen has been opened. The outcome of the installation
            // itself is not reported back.
            call.resolve(JSObject().apply { put("ok", true) })
        } catch (e: Exception) {
            Log.e(TAG, "launchApkInstaller упал", e)
            call.reject("install_failed: ${e.message}", e)
        }
    }

    /**
     * The file is read in 64 KiB chunks, so large APKs are hashed without loading the whole file
     * into memory.
     */
    private fun sha256OfFile(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" gives two lowercase hex digits per byte, for example byte 0x0A becomes "0a". The
        // 32-byte digest therefore yields a 64-character string.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}

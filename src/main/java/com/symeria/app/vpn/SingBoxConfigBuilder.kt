package com.symeria.app.vpn

import android.util.Log
import java.net.URI
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Генератор конфигов для sing-box (libbox).
 *
 * Простой (одиночный) конфиг: VLESS/VLESS+Reality.
 *
 * Маршрутизация:
 * - DNS (порт 53) перехватывается через hijack-dns.
 * - DoT (порт 853) — reject, чтобы уйти на обычный DNS.
 * - Всё остальное — на единственный outbound тега "proxy".
 */
object SingBoxConfigBuilder {

    private const val TAG = "VlessTunnel"

    /**
     * Генерирует JSON-конфиг sing-box для одного VLESS/VLESS+Reality сервера.
     *
     * @param vlessUrl Строка вида "vless://UUID@host:port?security=reality&..."
     */
    fun buildSingle(vlessUrl: String): String {
        val proxyOutbound = parseVlessUrl(vlessUrl).apply {
            put("tag", "proxy")
        }
        val outbounds = JSONArray().apply {
            put(proxyOutbound)
            put(directOutbound())
        }
        val route = JSONObject().apply {
            put("rules", JSONArray().apply {
                // Блокируем DNS over TLS — форсим обычный DNS
                put(JSONObject().apply {
                    // Rules are checked in order. Port 853 is rejected before the port 53 hijack
                    // so DoT never reaches the proxy and clients fall back to plain DNS.
                    put("port", JSONArray(listOf(853)))
                    put("action", "reject")
                })
                // DNS-запросы на порт 53 перехватываем целиком
                put(JSONObject().apply {
                    put("port", JSONArray(listOf(53)))
                    put("action", "hijack-dns")
                })
                // Весь остальной трафик через proxy
                put(JSONObject().apply {
                    put("inbound", JSONArray(listOf("tun-in")))
                    put("outbound", "proxy")
                })
            })
            put("auto_detect_interface", true)
        }
        // В простом режиме серверных хостов для bypass'а — не больше одного.
        val serverHosts = getHostFromUrl(vlessUrl)?.let { listOf(it) } ?: emptyList()
        return assemble(outbounds, route, proxyTag = "proxy", serverHosts = serverHosts)
    }

    /**
     * Генерирует конфиг sing-box с N outbound'ами и автовыбором лучшего через `urltest`.
     * Все N VLESS-URL'ов превращаются в outbound'ы с тегами `proxy-0`, `proxy-1`, ...,
     * весь трафик идёт в балансирующий outbound `balancer` с интервалом проверки 1 минута.
     *
     * @param vlessUrls Список VLESS-URL'ов (минимум один).
     */
    fun buildAuto(vlessUrls: List<String>): String {
        require(vlessUrls.isNotEmpty()) { "vlessUrls must contain at least one URL" }

        val outbounds = JSONArray()
        val proxyTags = mutableListOf<String>()
        for ((i, url) in vlessUrls.withIndex()) {
            val tag = "proxy-$i"
            try {
                val ob = parseVlessUrl(url).apply { put("tag", tag) }
                outbounds.put(ob)
                proxyTags.add(tag)
            } catch (e: Exception) {
                Log.e(TAG, "buildAuto(): не удалось распарсить vless[$i]", e)
                // One bad URL fails the whole build. The index in the message points to the entry
                // in vlessUrls.
                throw IllegalArgumentException("invalid vless URI at index $i: ${e.message}")
            }
        }

        // urltest: каждую минуту меряет latency до test-url через прокси и
        // переключается на самый быстрый. Tolerance — разница в мс до старого
        // лучшего, ниже которой переключение не происходит (jitter).
        val urltest = JSONObject().apply {
            put("type", "urltest")
            put("tag", "balancer")
            // Only tags that parsed are listed. Any parse failure already threw, so this always
            // matches vlessUrls one to one.
            put("outbounds", JSONArray(proxyTags))
            put("url", "http://www.google.com/generate_204")
            put("interval", "1m")
            put("tolerance", 50)
        }
        outbounds.put(urltest)
        outbounds.put(directOutbound())

        val route = JSONObject().apply {
            put("rules", JSONArray().apply {
                put(JSONObject().apply {
                    put("port", JSONArray(listOf(853)))
                    put("action", "reject")
                })
                put(JSONObject().apply {
                    put("port", JSONArray(listOf(53)))
                    put("action", "hijack-dns")
                })
                put(JSONObject().apply {
                    put("inbound", JSONArray(listOf("tun-in")))
                    put("outbound", "balancer")
                })
            })
            put("auto_detect_interface", true)
        }
        // Хосты всех серверов резолвятся через dns-direct в обход туннеля.
        val serverHosts = vlessUrls.mapNotNull { getHostFromUrl(it) }
        return assemble(outbounds, route, proxyTag = "balancer", serverHosts = serverHosts)
    }

    /**
     * Общая сборка полного sing-box конфига: log, dns, inbounds (tun), outbounds, route.
     */
    private fun assemble(
        outbounds: JSONArray,
        route: JSONObject,
        proxyTag: String,
        serverHosts: List<String>,
    ): String {
        val root = JSONObject().apply {
            put("log", JSONObject().apply {
                put("level", "info")
                put("timestamp", true)
            })
            // DNS-маршруты bypass'ят туннель для самих proxy-серверов, чтобы
            // не было петли "tunnel → DNS резолвится через tunnel → ...".
            put("dns", JSONObject().apply {
                put("servers", JSONArray().apply {
                    put(JSONObject().apply {
                        put("tag", "dns-remote")
                        put("address", "tcp://8.8.8.8")
                        // General DNS goes through the proxy, either the single outbound or the
                        // balancer, so lookups leave via the tunnel.
                        put("detour", proxyTag)
                    })
                    put(JSONObject().apply {
                        put("tag", "dns-direct")
                        put("address", "8.8.8.8")
                        put("detour", "direct")
                    })
                })
                put("rules", JSONArray().apply {
                    // An empty domain list is not written, so with no hosts every query falls to
                    // dns-remote.
                    if (serverHosts.isNotEmpty()) {
                        put(JSONObject().apply {
                            put("domain", JSONArray(serverHosts))
                            put("server", "dns-direct")
                        })
                    }
                })
                put("final", "dns-remote")
            })
            put("inbounds", JSONArray().apply {
                put(JSONObject().apply {
                    put("type", "tun")
                    put("tag", "tun-in")
                    put("interface_name", "tun0")
                    // A /30 gives the tun interface a two-host subnet, enough for the local end
                    // and its peer.
                    put("address", JSONArray(listOf("172.19.0.1/30")))
                    put("mtu", 1500)
                    put("stack", "gvisor")
                    put("auto_route", true)
                })
            })
            put("outbounds", outbounds)
            put("route", route)
        }
        return root.toString()
    }

    /**
     * Извлекает host сервера из VLESS-URL. Для bypass-маршрута в DNS.
     */
    private fun getHostFromUrl(vlessUrl: String): String? = try {
        URI.create(vlessUrl).host
    } catch (e: Exception) {
        null
    }

    private fun directOutbound(): JSONObject = JSONObject().apply {
        put("type", "direct")
        put("tag", "direct")
    }

    /**
     * Парсит VLESS-строку в sing-box outbound (type=vless). Общий формат VLESS URL:
     * `vless://UUID@host:port?key=value&...#name`.
     */
    private fun parseVlessUrl(vlessUrl: String): JSONObject {
        // Only the scheme is checked here. A missing UUID or host is rejected below, and any other
        // malformed URI makes URI.create throw.
        require(vlessUrl.startsWith("vless://")) { "URI must start with vless://" }
        val uri = URI.create(vlessUrl)
        val uuid = uri.userInfo ?: throw IllegalArgumentException("vless URI missing user info (UUID)")
        val address = uri.host ?: throw IllegalArgumentException("vless URI missing host")
        val port = if (uri.port > 0) uri.port else 443
        val params = parseQuery(uri.rawQuery)
        val flow = params["flow"] ?: ""
        val security = params["security"] ?: "none"

        return JSONObject().apply {
            put("type", "vless")
            put("server", address)
            put("server_port", port)
            put("uuid", uuid)
            // An empty flow is left out instead of being written as "", so a URL without "flow"
            // yields a config with no flow key.
            if (flow.isNotEmpty()) put("flow", flow)

            // Any other security value, including the default "none", produces an outbound with no
            // tls block at all.
            if (security == "reality" || security == "tls") {
                val tls = JSONObject().apply {
                    put("enabled", true)
                    // Without "sni" the server host is sent as the TLS server name.
                    put("server_name", params["sni"] ?: address)
                    val fingerprint = params["fp"] ?: "chrome"
                    put("utls", JSONObject().apply {
                        put("enabled", true)
                        put("fingerprint", fingerprint)
                    })
                    if (security == "reality") {
                        // Reality cannot be built without the server's public key, so it fails
                        // here rather than producing a config that cannot connect.
                        val publicKey = params["pbk"]
                            ?: throw IllegalArgumentException("VLESS+Reality requires 'pbk' (public key) in query")
                        put("reality", JSONObject().apply {
                            put("enabled", true)
                            put("public_key", publicKey)
                            // A missing "sid" is written as an empty short_id rather than omitted.
                            put("short_id", params["sid"] ?: "")
                        })
                    }
                }
                put("tls", tls)
            }
        }
    }

    private fun parseQuery(rawQuery: String?): Map<String, String> {
        if (rawQuery.isNullOrBlank()) return emptyMap()
        // Pairs without '=' are dropped. Keys are used undecoded. With a repeated key, toMap keeps
        // the last value.
        return rawQuery.split('&').mapNotNull { pair ->
            val idx = pair.indexOf('=')
            if (idx < 0) return@mapNotNull null
            val key = pair.substring(0, idx)
            val value = try {
                URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
            } catch (e: Exception) {
                // If decoding fails, for example on a stray '%', the raw value is kept instead of
                // failing the whole URL.
                pair.substring(idx + 1)
            }
            key to value
        }.toMap()
    }
}

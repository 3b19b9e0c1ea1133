package com.symeria.app.vpn

import android.util.Log
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * TCP-пинг списка endpoint'ов параллельно — один connect()
 * на каждый хост, таймаут [CONNECT_TIMEOUT_MS].
 *
 * Не использует connect-failed-but-ICMP-reply как успех — это TCP round-trip,
 * включая TCP-handshake. Если сервер не отвечает — пишем -1.
 */
object TcpPinger {

    private const val TAG = "VlessTunnel"
    private const val CONNECT_TIMEOUT_MS = 2000

    /**
     * Пингует [servers] параллельно, возвращает Map<tag, latencyMs>.
     * -1 значит недоступен (таймаут/connection refused). Теги, чей future
     * упал или не успел завершиться, в результат не попадают.
     *
     * Пул потоков — фиксированный, не больше 16 потоков.
     */
    fun pingAll(servers: Map<String, Pair<String, Int>>): Map<String, Long> {
        if (servers.isEmpty()) return emptyMap()
        // Above 16 servers, extra tasks queue for a free thread, so their fixed wait can expire
        // before they connect and they drop out.
        val executor = Executors.newFixedThreadPool(
            minOf(servers.size, 16)
        )
        val pending = servers.map { (tag, hostPort) ->
            executor.submit(Callable { tag to pingOne(hostPort.first, hostPort.second) })
        }
        return pending.associate { future ->
            try {
                // The futures are awaited one after another. The 500 ms margin over the connect
                // timeout covers thread start and DNS lookup.
                future.get(CONNECT_TIMEOUT_MS.toLong() + 500L, TimeUnit.MILLISECONDS)
            } catch (e: Exception) {
                Log.w(TAG, "TcpPinger: future упал", e)
                "" to -1L
            }
        }.filterKeys { it.isNotEmpty() }.also {
            // shutdownNow runs only after all results are collected and interrupts any task still
            // connecting.
            executor.shutdownNow()
        }
    }

    /**
     * TCP handshake: возвращает миллисекунды до установления соединения. -1 — недоступен.
     * Не отправляет никаких данных — просто connect() + close().
     */
    private fun pingOne(host: String, port: Int): Long {
        // The clock starts before InetSocketAddress resolves the host, so latency includes the DNS
        // lookup as well as the handshake.
        val started = System.currentTimeMillis()
        return try {
            Socket().use { sock ->
                sock.connect(InetSocketAddress(host, port), CONNECT_TIMEOUT_MS)
                System.currentTimeMillis() - started
            }
        } catch (e: Exception) {
            // Refused, unresolvable and timed-out hosts all map to -1 and cannot be told apart.
            Log.d(TAG, "TcpPinger: $host:$port упал — ${e.message}")
            -1L
        }
    }
}

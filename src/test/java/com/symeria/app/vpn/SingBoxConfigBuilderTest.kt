/*
 * Checks the JSON that SingBoxConfigBuilder makes from vless URLs, parsed back with org.json and
 * read by position. A single URL's traffic and DNS go to the tag proxy. A list gives proxy-0,
 * proxy-1 and so on under a urltest tagged balancer, which then takes the proxy's place in the
 * route and DNS. In both cases the servers' own hosts resolve through dns-direct. The tests also
 * pin the TLS block each security value yields, how the query string is read, and the messages of
 * the IllegalArgumentException thrown for bad URLs.
 */
package com.symeria.app.vpn

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SingBoxConfigBuilderTest {
    /**
     * Takes the first outbound to be the proxy itself, so these tests read server, TLS and flow
     * from index 0.
     */
    private fun outbound(url: String) = JSONObject(SingBoxConfigBuilder.buildSingle(url)).getJSONArray("outbounds").getJSONObject(0)

    /**
     * Runs the block, requires it to throw IllegalArgumentException and returns its message; any
     * other exception, or none, fails the test.
     */
    private fun error(block: () -> Unit) = assertThrows(IllegalArgumentException::class.java, block).message!!

    @Test
    fun singleRoutesDnsAndTrafficThroughTheProxy() {
        val root = JSONObject(SingBoxConfigBuilder.buildSingle("vless://id@nl.example.com:8443?security=none"))
        val rules = root.getJSONObject("route").getJSONArray("rules")
        // Rule order matters: port 853 is rejected first, port 53 goes to DNS hijack second, and
        // only the third rule sends the rest to the proxy.
        assertEquals("reject", rules.getJSONObject(0).getString("action"))
        assertEquals(853, rules.getJSONObject(0).getJSONArray("port").getInt(0))
        assertEquals("hijack-dns", rules.getJSONObject(1).getString("action"))
        assertEquals(53, rules.getJSONObject(1).getJSONArray("port").getInt(0))
        assertEquals("proxy", rules.getJSONObject(2).getString("outbound"))
        val dns = root.getJSONObject("dns")
        assertEquals("proxy", dns.getJSONArray("servers").getJSONObject(0).getString("detour"))
        // The server's own host, nl.example.com, is looked up through dns-direct rather than
        // through the proxy detour used by the first DNS server.
        val hostRule = dns.getJSONArray("rules").getJSONObject(0)
        assertEquals("nl.example.com", hostRule.getJSONArray("domain").getString(0))
        assertEquals("dns-direct", hostRule.getString("server"))
    }

    @Test
    fun autoBalancesEveryServerAndResolvesEachHostDirectly() {
        val root = JSONObject(SingBoxConfigBuilder.buildAuto(listOf("vless://a@one.example.com:1", "vless://b@two.example.com:2")))
        val outbounds = root.getJSONArray("outbounds")
        // Outbounds come in a fixed order: one proxy-N per URL in list order, then balancer, then
        // direct, so index 2 is the urltest only when there are two URLs.
        assertEquals(listOf("proxy-0", "proxy-1", "balancer", "direct"), (0 until 4).map { outbounds.getJSONObject(it).getString("tag") })
        val urltest = outbounds.getJSONObject(2)
        assertEquals("urltest", urltest.getString("type"))
        assertEquals("[\"proxy-0\",\"proxy-1\"]", urltest.getJSONArray("outbounds").toString())
        assertEquals("balancer", root.getJSONObject("route").getJSONArray("rules").getJSONObject(2).getString("outbound"))
        assertEquals("balancer", root.getJSONObject("dns").getJSONArray("servers").getJSONObject(0).getString("detour"))
        // Every host from the list lands in one domain rule, in input order.
        assertEquals("[\"one.example.com\",\"two.example.com\"]", root.getJSONObject("dns").getJSONArray("rules").getJSONObject(0).getJSONArray("domain").toString())
    }

    @Test
    fun securityDecidesTheTlsBlock() {
        // With no port in the URL, server_port becomes 443; with security=reality the server name
        // falls back to the host, the fingerprint to chrome, and a missing sid to an empty
        // short_id.
        val reality = outbound("vless://id@h.example.com?security=reality&pbk=KEY&flow=xtls-rprx-vision")
        assertEquals(443, reality.getInt("server_port"))
        assertEquals("xtls-rprx-vision", reality.getString("flow"))
        val tls = reality.getJSONObject("tls")
        assertEquals("h.example.com", tls.getString("server_name"))
        assertEquals("chrome", tls.getJSONObject("utls").getString("fingerprint"))
        assertEquals("KEY", tls.getJSONObject("reality").getString("public_key"))
        assertEquals("", tls.getJSONObject("reality").getString("short_id"))
        // With security=tls, sni and fp override the host and the default fingerprint, and no
        // reality block is added.
        val plainTls = outbound("vless://id@h.example.com:8443?security=tls&sni=cdn.example.com&fp=firefox&flow=").getJSONObject("tls")
        assertEquals("cdn.example.com", plainTls.getString("server_name"))
        assertEquals("firefox", plainTls.getJSONObject("utls").getString("fingerprint"))
        assertFalse(plainTls.has("reality"))
        // Without a security parameter the outbound has neither a tls block nor a flow.
        val none = outbound("vless://id@h.example.com:8443")
        assertFalse(none.has("tls"))
        assertFalse(none.has("flow"))
    }

    @Test
    fun queryPairsWithoutValueAreDroppedAndValuesDecoded() {
        // sni has no = sign, so it is dropped and the server name falls back to the host; %20 in
        // fp is decoded to a space.
        val tls = outbound("vless://id@h.example.com:1?security=tls&sni&fp=q%20q").getJSONObject("tls")
        assertEquals("h.example.com", tls.getString("server_name"))
        assertEquals("q q", tls.getJSONObject("utls").getString("fingerprint"))
    }

    @Test
    fun badUrlsAreRefusedWithTheirReason() {
        // The scheme check's message is matched exactly; the others are matched only by a key
        // word: the UUID missing before @, and the pbk that reality requires.
        assertEquals("URI must start with vless://", error { SingBoxConfigBuilder.buildSingle("vmess://id@h:1") })
        assertTrue(error { SingBoxConfigBuilder.buildSingle("vless://h.example.com:1") }.contains("UUID"))
        assertTrue(error { SingBoxConfigBuilder.buildSingle("vless://id@h:1?security=reality") }.contains("pbk"))
        // buildAuto prefixes a failure with the index of the bad URL, here the second one.
        assertTrue(error { SingBoxConfigBuilder.buildAuto(listOf("vless://id@h:1", "vless://x")) }.startsWith("invalid vless URI at index 1"))
    }
}

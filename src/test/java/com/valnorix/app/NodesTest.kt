package com.valnorix.app

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class NodesTest : AppTest() {
    @Test
    fun nodesAreProbedAndATapSelectsAndRestartsTheWantedVpn() {
        signedIn()
        // Marks a VPN as wanted, so the node tap below is expected to start the service again with
        // the chosen node.
        SessionStore.markVpn("{}")
        launch()
        waitForText("节点")
        tap("节点")
        waitForText("ms · 丢包 0%", substring = true)
        waitForText("不可达 · 丢包 100%")
        tap("本地节点 2")
        // The selected node is stored under the key "host:port".
        assertEquals("127.0.0.1:8788", SessionStore.selectedNodeKey())
        val config = JSONObject(shadowOf(app).nextStartedService.getStringExtra(KernelVpnService.EXTRA_CONFIG)!!)
        assertEquals(8788, config.getJSONArray("outbounds").getJSONObject(0).getInt("server_port"))
    }

    @Test
    fun siteDiagnosticsListsEachSiteOnTap() {
        // Points diagnostics at one live and one closed local address instead of its usual sites.
        NetworkDiagnostics.sites = listOf(
            SiteTarget("本地服务", "http://127.0.0.1:8787/app/version"),
            SiteTarget("关闭的端口", "http://127.0.0.1:8788/"),
        )
        signedIn()
        launch()
        waitForText("网络诊断")
        tap("网络诊断")
        waitForText("本地服务  可访问", substring = true)
        waitForText("关闭的端口  不可访问", substring = true)
    }

    @Test
    fun probeSiteCountsTwoAndThreeHundredsAsReachable() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Each request is answered with the status written in its path, for example /304 gives
            // 304; a length of -1 sends no body.
            createContext("/") { it.sendResponseHeaders(it.requestURI.path.drop(1).toInt(), -1); it.close() }
            start()
        }
        fun probe(path: String) = runBlocking {
            NetworkDiagnostics.probeSite(SiteTarget(path, "http://127.0.0.1:${server.address.port}/$path"))
        }
        try {
            assertEquals(true to "HTTP 204", probe("204").let { it.reachable to it.detail })
            assertEquals(true to "HTTP 304", probe("304").let { it.reachable to it.detail })
            // 404 counts as unreachable, so only 2xx and 3xx statuses pass.
            assertEquals(false to "HTTP 404", probe("404").let { it.reachable to it.detail })
        } finally {
            server.stop(0)
        }
        // A refused connection has no latency, and its detail carries the connection error's text.
        val refused = runBlocking { NetworkDiagnostics.probeSite(SiteTarget("closed", "http://127.0.0.1:8788/")) }
        assertFalse(refused.reachable)
        assertNull(refused.latencyMs)
        assertTrue(refused.detail, refused.detail.contains("refused", ignoreCase = true))
    }
}

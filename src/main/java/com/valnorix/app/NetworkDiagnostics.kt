/*
 * Probes network health off the main thread: probeNodes runs probeNode concurrently for each node,
 * timing repeated TCP connects to derive average latency and loss, while probeSite times one HTTP
 * GET and reports reachability. Node results are keyed by the host:port extension at the end.
 */
package com.valnorix.app

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

object NetworkDiagnostics {
    var sites = listOf(
        SiteTarget("YouTube", "https://www.youtube.com/generate_204"),
        SiteTarget("Google 搜索", "https://www.google.com/generate_204"),
        SiteTarget("GitHub", "https://github.com"),
        SiteTarget("Cloudflare", "https://1.1.1.1/cdn-cgi/trace")
    )

    suspend fun probeNodes(nodes: List<DemoNode>): Map<String, NodeProbe> = coroutineScope {
        // Nodes with the same host and port share a key, so toMap keeps only the last one's probe.
        nodes.map { node ->
            async(Dispatchers.IO) { node.key to probeNode(node) }
        }.awaitAll().toMap()
    }

    suspend fun probeNode(node: DemoNode, attempts: Int = 3): NodeProbe = withContext(Dispatchers.IO) {
        val samples = mutableListOf<Double>()
        repeat(attempts) {
            val startedAt = System.nanoTime()
            // A failed or timed-out connect (1800 ms limit) is swallowed and adds no sample, which
            // counts that attempt as lost.
            runCatching {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress(node.host, node.port), 1_800)
                }
                samples += (System.nanoTime() - startedAt) / 1_000_000.0
            }
        }
        // Latency averages only the successful samples and is null when none succeed; loss uses
        // integer division, so 1 failure out of 3 gives 33.
        NodeProbe(
            latencyMs = samples.takeIf { it.isNotEmpty() }?.average()?.roundToInt(),
            lossPercent = ((attempts - samples.size) * 100) / attempts
        )
    }

    suspend fun probeSite(site: SiteTarget): SiteProbe = withContext(Dispatchers.IO) {
        val startedAt = System.nanoTime()
        runCatching {
            val connection = URL(site.url).openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = true
                connection.connectTimeout = 6_000
                connection.readTimeout = 6_000
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "Valnorix/1.0")
                // Reading responseCode sends the request, so the measured time includes connecting
                // and any followed redirects.
                val code = connection.responseCode
                // Any 2xx or 3xx code counts as reachable.
                SiteProbe(
                    code in 200..399,
                    latencyMs = ((System.nanoTime() - startedAt) / 1_000_000.0).roundToInt(),
                    detail = "HTTP $code"
                )
            } finally {
                connection.disconnect()
            }
        }.getOrElse { error ->
            SiteProbe(false, null, error.message?.take(32) ?: "连接失败")
        }
    }
}

val DemoNode.key: String
    get() = "$host:$port"

// Stand-in for libbox, the sing-box core's Android binding, of which no package is served: only the
// members this app calls. A service parses its config, opens the TUN of a `tun` inbound through the
// platform and follows the default interface when the route asks for it. It proxies nothing.
package io.nekohasekai.libbox

import java.io.File
import java.net.InetAddress
import org.json.JSONArray
import org.json.JSONObject

object Libbox {
    /** The stand-in has no Go runtime whose stderr or locale these would set; it keeps its folders. */
    fun setup(options: SetupOptions) {
        File(options.workingPath).mkdirs()
    }

    fun setLocale(locale: String) {}

    fun redirectStderr(path: String) {
        File(path).createNewFile()
    }

    fun newService(config: String, platform: PlatformInterface) = BoxService(config, platform)
}

class SetupOptions {
    var basePath = ""
    var workingPath = ""
    var tempPath = ""
    var fixAndroidStack = false
}

class BoxService internal constructor(private val config: String, private val platform: PlatformInterface) {
    private var monitor: InterfaceUpdateListener? = null

    /** Bad JSON throws, as a config the core refuses. */
    fun start() {
        val root = JSONObject(config)
        val inbounds = root.optJSONArray("inbounds") ?: JSONArray()
        for (i in 0 until inbounds.length()) {
            val inbound = inbounds.getJSONObject(i)
            if (inbound.optString("type") == "tun") platform.openTun(TunOptions(inbound))
        }
        if (root.optJSONObject("route")?.optBoolean("auto_detect_interface") == true) {
            val listener = InterfaceUpdateListener { name, index, _, _ -> platform.writeLog("default interface $name ($index)") }
            monitor = listener
            platform.startDefaultInterfaceMonitor(listener)
        }
        platform.writeLog("sing-box started, ${root.optJSONArray("outbounds")?.length() ?: 0} outbounds")
    }

    fun close() {
        monitor?.let(platform::closeDefaultInterfaceMonitor)
        monitor = null
    }
}

/** Read from a `tun` inbound: `address` and `route_address` hold prefixes such as 172.19.0.1/30. */
class TunOptions internal constructor(private val tun: JSONObject) {
    val mtu: Int get() = tun.optInt("mtu", 9000)
    val autoRoute: Boolean get() = tun.optBoolean("auto_route")
    val inet4Address get() = prefixes("address", false)
    val inet6Address get() = prefixes("address", true)
    val inet4RouteRange get() = prefixes("route_address", false)
    val inet6RouteRange get() = prefixes("route_address", true)

    /** The address after the TUN's own IPv4 address, as the core answers DNS there; none without IPv4. */
    val dnsServerAddress: StringBox
        get() {
            val own = inet4Address.takeIf { it.hasNext() }?.next() ?: throw IllegalStateException("no IPv4 address")
            val bytes = InetAddress.getByName(own.address()).address
            bytes[3]++
            return StringBox(InetAddress.getByAddress(bytes).hostAddress)
        }

    private fun prefixes(key: String, ipv6: Boolean): RoutePrefixIterator {
        val items = tun.optJSONArray(key) ?: JSONArray()
        return RoutePrefixIterator((0 until items.length()).map { items.getString(it) }
            .filter { (':' in it) == ipv6 }
            .map { RoutePrefix(it.substringBefore('/'), it.substringAfter('/').toInt()) })
    }
}

class RoutePrefix(private val ip: String, private val bits: Int) {
    fun address() = ip
    fun prefix() = bits
}

class RoutePrefixIterator(items: List<RoutePrefix>) {
    private val cursor = items.iterator()
    fun hasNext() = cursor.hasNext()
    fun next() = cursor.next()
}

class StringBox(val value: String)

interface StringIterator {
    fun hasNext(): Boolean
    fun next(): String
    fun len(): Int
}

interface NetworkInterfaceIterator {
    fun hasNext(): Boolean
    fun next(): NetworkInterface
}

class NetworkInterface {
    var name = ""
    var index = 0
    var mtu = 0
    var type = 0
    var dnsServer: StringIterator? = null
    var addresses: StringIterator? = null
    var metered = false
    private var flags = 0
    fun setFlags(value: Int) {
        flags = value
    }
    fun getFlags() = flags
}

fun interface InterfaceUpdateListener {
    fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean)
}

class WIFIState
class Notification

interface PlatformInterface {
    fun usePlatformAutoDetectInterfaceControl(): Boolean
    fun autoDetectInterfaceControl(fd: Int)
    fun openTun(options: TunOptions): Int
    fun writeLog(message: String)
    fun useProcFS(): Boolean
    fun findConnectionOwner(ipProtocol: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int): Int
    fun packageNameByUid(uid: Int): String
    fun uidByPackageName(packageName: String): Int
    fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
    fun getInterfaces(): NetworkInterfaceIterator
    fun underNetworkExtension(): Boolean
    fun includeAllNetworks(): Boolean
    fun readWIFIState(): WIFIState?
    fun clearDNSCache()
    fun sendNotification(notification: Notification)
}

/*
 * Connects the libbox core to Android. TUN creation, socket protection and logging are passed to
 * KernelVpnService, while connection owners, package and UID lookups, default-interface tracking
 * and interface listing come from ConnectivityManager, PackageManager and java.net. The
 * default-interface monitor keeps one registered callback in networkCallback: start registers it
 * and pushes the current active network once, and close unregisters it and clears the field.
 * getInterfaces matches ConnectivityManager networks to java.net interfaces by name and returns
 * them through the StringArray and InterfaceArray iterators. Several optional hooks return fixed
 * values or do nothing.
 */
package com.valnorix.app

import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.system.OsConstants
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketException
import java.util.Collections

/**
 * sing-box 平台实现：TUN 建立复用 VpnService.Builder，流量保护、进程归属、默认网卡监听
 * 使用 ConnectivityManager + java.net API
 */
class SingBoxPlatform(private val service: KernelVpnService) : PlatformInterface {

    /**
     * The getter calls getSystemService on every access and caches nothing.
     */
    private val connectivity get() = service.getSystemService(ConnectivityManager::class.java)
    /**
     * Holds the callback registered by startDefaultInterfaceMonitor so that
     * closeDefaultInterfaceMonitor can unregister it; it is null while no monitor is active.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun usePlatformAutoDetectInterfaceControl(): Boolean = true
    /**
     * Passes each socket descriptor that libbox reports to the service's protect call.
     */
    override fun autoDetectInterfaceControl(fd: Int) { service.protect(fd) }
    override fun openTun(options: TunOptions): Int = service.openTun(options)

    override fun writeLog(message: String) { service.appendLog(message) }

    /**
     * procfs lookup is requested only below Android 10 (Q), which matches findConnectionOwner
     * returning -1 on those versions.
     */
    override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

    override fun findConnectionOwner(
        ipProtocol: Int,
        sourceAddress: String,
        sourcePort: Int,
        destinationAddress: String,
        destinationPort: Int
    ): Int {
        // getConnectionOwnerUid exists only from Q onward, so older versions report -1 as an
        // unknown owner.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return -1
        // Any exception while building the socket addresses or during the lookup yields -1 instead
        // of propagating.
        return try {
            connectivity.getConnectionOwnerUid(
                ipProtocol,
                InetSocketAddress(sourceAddress, sourcePort),
                InetSocketAddress(destinationAddress, destinationPort)
            )
        } catch (e: Exception) {
            -1
        }
    }

    override fun packageNameByUid(uid: Int): String {
        // A shared UID can map to several packages, but only the first is returned; an unknown UID
        // gives an empty string.
        return service.packageManager.getPackagesForUid(uid)?.firstOrNull().orEmpty()
    }

    override fun uidByPackageName(packageName: String): Int {
        // An unknown package name throws NameNotFoundException, which becomes -1.
        return try {
            // API 33 (TIRAMISU) adds the ApplicationInfoFlags overload; older versions use the
            // deprecated int-flags call with the same zero flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                service.packageManager.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(0)
                ).uid
            } else {
                @Suppress("DEPRECATION")
                service.packageManager.getApplicationInfo(packageName, 0).uid
            }
        } catch (e: PackageManager.NameNotFoundException) {
            -1
        }
    }

    // ── 默认网卡监听：用 ConnectivityManager 回调喂给 sing-box 的 InterfaceUpdateListener ──
    override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // onAvailable and onCapabilitiesChanged read the link properties again through notify,
        // while onLinkPropertiesChanged uses the properties it is given; a network with no
        // interface name is skipped.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) { notify(listener, network) }
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                notify(listener, network)
            }
            override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                val name = lp.interfaceName ?: return
                listener.updateDefaultInterface(name, interfaceIndex(name), false, false)
            }
            override fun onLost(network: Network) {
                // Loss of the default network is reported as an empty name with index -1.
                listener.updateDefaultInterface("", -1, false, false)
            }
        }
        networkCallback = cb
        // The callback follows the system default network; afterwards the current active network,
        // if any, is sent once so the listener starts with a state.
        connectivity.registerDefaultNetworkCallback(cb)
        // 首次发一次当前状态
        connectivity.activeNetwork?.let { notify(listener, it) }
    }

    override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
        // Unregister errors are ignored, and the field is cleared in every case.
        networkCallback?.let {
            try {
                connectivity.unregisterNetworkCallback(it)
            } catch (e: Exception) {
                // best-effort：注销失败时忽略
            }
        }
        networkCallback = null
    }

    // ── 网卡清单：java.net 枚举物理网卡，ConnectivityManager 补传输类型，合成 libbox 结构 ──
    @Throws(SocketException::class)
    override fun getInterfaces(): NetworkInterfaceIterator {
        // A null enumeration becomes an empty list, so no network matches and the result is empty.
        val sysInterfaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) } ?: emptyList()
        val result = mutableListOf<io.nekohasekai.libbox.NetworkInterface>()
        // A network is reported only when it has link properties, capabilities and a java.net
        // interface with the same name; all others are skipped.
        for (net in connectivity.allNetworks) {
            val lp = connectivity.getLinkProperties(net) ?: continue
            val caps = connectivity.getNetworkCapabilities(net) ?: continue
            val sys = sysInterfaces.firstOrNull { it.name == lp.interfaceName } ?: continue
            val ni = io.nekohasekai.libbox.NetworkInterface()
            ni.name = lp.interfaceName
            ni.index = sys.index
            // If reading the MTU fails, mtu keeps its default value.
            try { ni.mtu = sys.mtu } catch (_: Exception) {}
            // The first matching transport wins, so a network with both Wi-Fi and cellular
            // transports gets 0.
            ni.type = when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
                else -> 3
            }
            // Zone suffixes are removed and blank hosts are dropped, so "fe80::1%wlan0" becomes
            // "fe80::1".
            ni.dnsServer = StringArray(lp.dnsServers.mapNotNull { stripZone(it.hostAddress) }.iterator())
            ni.addresses = StringArray(
                sys.interfaceAddresses.mapNotNull {
                        val host = stripZone(it.address.hostAddress) ?: return@mapNotNull null
                        // 排除链路本地地址 fe80::/169.254.
                        if (host.startsWith("fe80:", ignoreCase = true) ||
                            host.startsWith("169.254.")
                        ) return@mapNotNull null
                        "$host/${it.networkPrefixLength.toInt()}"
                    }
                    .iterator()
            )
            var flags = 0
            // UP and RUNNING come from the INTERNET capability, not from the kernel interface
            // state; LOOPBACK comes from java.net.
            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) flags = flags or (OsConstants.IFF_UP or OsConstants.IFF_RUNNING)
            if (sys.isLoopback) flags = flags or OsConstants.IFF_LOOPBACK
            ni.setFlags(flags)
            // A network without the NOT_METERED capability counts as metered.
            ni.metered = !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
            result += ni
        }
        return InterfaceArray(result.iterator())
    }

    /**
     * These hooks return fixed answers or are no-ops, so there is no Wi-Fi state, DNS cache
     * clearing or notification delivery.
     */
    override fun underNetworkExtension(): Boolean = false
    override fun includeAllNetworks(): Boolean = false
    override fun readWIFIState(): WIFIState? = null
    override fun clearDNSCache() {}
    override fun sendNotification(notification: Notification) {}

    // ── helpers ──
    private fun notify(listener: InterfaceUpdateListener, network: Network) {
        val lp = connectivity.getLinkProperties(network) ?: return
        val name = lp.interfaceName ?: return
        listener.updateDefaultInterface(name, interfaceIndex(name), false, false)
    }

    /**
     * Returns 0 when the interface is not found or the lookup throws; only onLost reports -1.
     */
    private fun interfaceIndex(name: String): Int = try {
        NetworkInterface.getByName(name)?.index ?: 0
    } catch (e: Exception) {
        0
    }

    private fun stripZone(host: String?): String? {
        if (host.isNullOrBlank()) return null
        return host.substringBefore('%')
    }
}

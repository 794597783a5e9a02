/*
 * Runs KernelVpnService through Robolectric's service controller. It covers the Home page's
 * consent, connect and disconnect flow, mode changes, retrying after a failed start, the
 * underlying network dropping or switching, sticky restarts, task removal and revocation, and the
 * SingBoxPlatform lookups. The service's state and detail text are read from the companion's
 * flows, and the TUN setup from ShadowVpnBuilder.established. host plays the system's part and
 * delivers every start intent to one service per test. destroyService destroys that service, stops
 * the VPN and clears the companion's shared log after each test.
 */
package com.valnorix.app

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Looper
import android.system.OsConstants
import io.nekohasekai.libbox.InterfaceUpdateListener
import java.net.InetAddress
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

class VpnTest : AppTest() {
    /**
     * Stays null until host first builds the service; later host calls reuse it.
     */
    private var service: ServiceController<KernelVpnService>? = null
    /**
     * Two distinct networks, so a second one can appear and vanish while Wi-Fi stays up.
     */
    private val wifi: Network = ShadowNetwork.newInstance(101)
    private val cellular: Network = ShadowNetwork.newInstance(102)
    /**
     * The one connectivity callback the service registers in onCreate, captured by host.
     */
    private lateinit var underlying: ConnectivityManager.NetworkCallback
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)
    private val state get() = KernelVpnService.state.value
    private val detail get() = KernelVpnService.detail.value
    private val config = singBoxConfig(DemoNode("节点", "127.0.0.1", 8787, "id", "localhost", "grpc", "grpc", "vless"), AccelerationMode.GLOBAL)

    /**
     * Runs what is queued on the main looper, such as state changes and retries the service posts
     * there.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The host's part: creates the service once, on Wi-Fi, and hands it the start command. */
    private fun host(intent: Intent = shadowOf(app).nextStartedService): KernelVpnService {
        // A null prepare result makes VpnService.prepare report that consent is already given.
        ShadowVpnService.setPrepareResult(null)
        val controller = service ?: Robolectric.buildService(KernelVpnService::class.java, intent).create().also {
            service = it
            // single() fails the test unless onCreate registered exactly one callback; Wi-Fi is
            // then reported as available, as a device would be.
            underlying = shadowOf(connectivity).networkCallbacks.single()
            underlying.onAvailable(wifi)
        }
        // Delivers the intent as start id 1 and then runs the work it queued.
        controller.withIntent(intent).startCommand(0, 1)
        idle()
        return controller.get()
    }

    @After
    fun destroyService() {
        service?.destroy()
        KernelVpnService.stop(app)
        KernelVpnService.logs.clear()
    }

    @Test
    fun homeAsksConsentConnectsAndStops() {
        signedIn()
        val scenario = launch()
        waitForText("连接")
        tap("连接")
        scenario.onActivity { activity ->
            val consent = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, Intent())
        }
        host()
        assertEquals(VpnConnectionState.CONNECTED, state)
        // The TUN gets the address, DNS server and default route in this order.
        assertEquals(listOf("address 172.19.0.1/30", "dns 172.19.0.2", "route 0.0.0.0/0"), ShadowVpnBuilder.established)
        // The timer reads 00:00:0x within the first seconds, hence the substring match.
        waitForText("已连接 00:00:0", substring = true)
        waitForText("↓ 0 B/s", substring = true)
        waitForText("connected")
        tap("断开连接")
        waitForText("连接")
        // The disconnect tap sends another intent, which the same service handles.
        host()
        assertEquals(VpnConnectionState.DISCONNECTED, state)
        assertFalse(SessionStore.vpnDesired())
    }

    @Test
    fun noNodesShowsMessageAndStartsNothing() {
        SessionStore.saveProfile(signedIn().copy(nodes = emptyList()))
        launch()
        waitForText("连接")
        tap("连接")
        waitForText("暂无可用节点")
        // No nodes means no service intent is sent at all.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun modeIsSavedAndRestartsTheWantedVpn() {
        signedIn()
        SessionStore.saveSelectedNode("127.0.0.1:8788")
        // A wanted VPN on node 8788 makes each mode tap restart the service with a rebuilt config.
        SessionStore.markVpn(config)
        launch()
        waitForText("安全模式")
        tap("安全模式")
        assertEquals(AccelerationMode.SAFE, SessionStore.accelerationMode())
        val safe = JSONObject(shadowOf(app).nextStartedService.getStringExtra(KernelVpnService.EXTRA_CONFIG)!!)
        assertEquals(8788, safe.getJSONArray("outbounds").getJSONObject(0).getInt("server_port"))
        // SAFE mode puts a first route rule for private addresses; GLOBAL mode has no rules key at
        // all.
        assertTrue(safe.getJSONObject("route").getJSONArray("rules").getJSONObject(0).getBoolean("ip_is_private"))
        tap("全局模式")
        val global = JSONObject(shadowOf(app).nextStartedService.getStringExtra(KernelVpnService.EXTRA_CONFIG)!!)
        assertFalse(global.getJSONObject("route").has("rules"))
    }

    @Test
    fun failedStartRetriesWithGrowingDelay() {
        // A config that does not parse fails the start, and each retry doubles the announced
        // delay: 2 s, then 4 s.
        KernelVpnService.start(app, "not json")
        host()
        assertEquals(VpnConnectionState.RECONNECTING, state)
        assertEquals("连接中断，2 秒后重试", detail)
        // Waits past the first 2-second delay, then runs the main looper so the retry runs, fails
        // again and announces 4 s.
        Thread.sleep(2_500)
        idle()
        assertEquals("连接中断，4 秒后重试", detail)
    }

    @Test
    fun networkLossWaitsAndSwitchReconnects() {
        KernelVpnService.start(app, config)
        host()
        // Losing the only network makes the service wait instead of retrying.
        underlying.onLost(wifi)
        assertEquals(VpnConnectionState.RECONNECTING, state)
        assertEquals("网络已断开，等待恢复", detail)
        underlying.onAvailable(wifi)
        idle()
        assertEquals(VpnConnectionState.CONNECTED, state)
        // Cellular appearing and vanishing while Wi-Fi is still up leaves the connection alone.
        underlying.onAvailable(cellular)
        underlying.onLost(cellular)
        underlying.onAvailable(cellular)
        assertEquals(VpnConnectionState.CONNECTED, state)
        // Losing Wi-Fi while cellular is available counts as a switch, and the service is
        // CONNECTED again once the 2 seconds have passed and the looper has run.
        underlying.onLost(wifi)
        assertEquals("网络已切换，正在重连", detail)
        Thread.sleep(2_000)
        idle()
        assertEquals(VpnConnectionState.CONNECTED, state)
    }

    @Test
    fun repeatStartStickyRestartTaskRemovalAndRevoke() {
        KernelVpnService.start(app, config)
        val vpn = host()
        val lines = KernelVpnService.logs.size
        // A second start with the same config adds no log lines, so the running connection is
        // kept.
        host(Intent(app, KernelVpnService::class.java).setAction(KernelVpnService.ACTION_START).putExtra(KernelVpnService.EXTRA_CONFIG, config))
        assertEquals(lines, KernelVpnService.logs.size)
        // A null intent is a system restart of a sticky service; while the VPN is wanted it
        // returns START_STICKY and starts connecting again, which adds log lines.
        assertEquals(Service.START_STICKY, vpn.onStartCommand(null, 0, 3))
        idle()
        assertTrue(KernelVpnService.logs.size > lines)
        // Removing the task sends a fresh ACTION_START intent.
        vpn.onTaskRemoved(null)
        assertEquals(KernelVpnService.ACTION_START, shadowOf(app).nextStartedService.action)
        vpn.onRevoke()
        assertEquals(VpnConnectionState.DISCONNECTED, state)
        assertFalse(SessionStore.vpnDesired())
        // After revocation the VPN is no longer wanted, so a system restart answers
        // START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, vpn.onStartCommand(null, 0, 4))
    }

    @Test
    fun platformLookupsInterfacesAndMonitor() {
        // An intent with no action or config, used only to get a created service to build the
        // platform on.
        val platform = SingBoxPlatform(host(Intent(app, KernelVpnService::class.java)))
        // An unknown uid gives an empty name, and an unknown package gives -1.
        assertEquals("", platform.packageNameByUid(99_999))
        assertEquals(-1, platform.uidByPackageName("no.such.app"))
        assertEquals(app.applicationInfo.uid, platform.uidByPackageName(app.packageName))

        val network = connectivity.allNetworks.first()
        val link = LinkProperties().apply {
            interfaceName = "lo"
            // A scoped link-local DNS address, expected back below in full form without its %1
            // scope.
            addDnsServer(InetAddress.getByName("fe80::1%1"))
        }
        shadowOf(connectivity).setLinkProperties(network, link)
        shadowOf(connectivity).setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        val interfaces = platform.getInterfaces()
        val lo = interfaces.next()
        assertFalse(interfaces.hasNext())
        assertEquals(0, lo.type)
        // The expected flags are up, running and loopback, matching the interface named lo.
        assertEquals(OsConstants.IFF_UP or OsConstants.IFF_RUNNING or OsConstants.IFF_LOOPBACK, lo.getFlags())
        assertEquals("fe80:0:0:0:0:0:0:1", lo.dnsServer!!.next())
        // Metered because the capabilities set above lack NET_CAPABILITY_NOT_METERED.
        assertTrue(lo.metered)
        // Drains the address iterator into a list until it reports no more.
        val addresses = generateSequence { lo.addresses!!.takeIf { it.hasNext() }?.next() }.toList()
        assertTrue(addresses.toString(), "127.0.0.1/8" in addresses)

        val updates = mutableListOf<String>()
        val listener = InterfaceUpdateListener { name, _, _, _ -> updates += name }
        val before = shadowOf(connectivity).networkCallbacks.toSet()
        platform.startDefaultInterfaceMonitor(listener)
        // The monitor's callback is the only one added since the snapshot.
        val monitor = (shadowOf(connectivity).networkCallbacks - before).single()
        monitor.onLinkPropertiesChanged(network, link)
        monitor.onLost(network)
        // A link change reports the interface name, and losing the network reports an empty name.
        assertEquals(listOf("lo", ""), updates.takeLast(2))
        platform.closeDefaultInterfaceMonitor(listener)
        // Closing the monitor unregisters its callback, leaving the earlier set unchanged.
        assertEquals(before, shadowOf(connectivity).networkCallbacks)
    }
}

/*
 * Runs a foreground VPN service that keeps a libbox BoxService up across failures, network changes
 * and process restarts, driven by a JSON config. Starts and stops arrive as intents, from the
 * companion's start/stop or a system restart. Every start goes through startVpn onto the main
 * thread, where startVpnOnMain closes the old box and builds a new one. openTun builds the tunnel
 * and keeps its descriptor for closeBox. A generation counter, bumped by every start, stop,
 * switch, loss and destroy, makes delayed retries and reconnects drop out once superseded, while
 * SessionStore persists whether the VPN is wanted and its config.
 */
package com.valnorix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.TrafficStats
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log

import androidx.core.app.NotificationCompat

import io.nekohasekai.libbox.BoxService
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.TunOptions

import java.net.InetSocketAddress
import java.net.Socket
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONObject

class KernelVpnService : VpnService() {
	private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
	private var boxService: BoxService? = null
	private var vpnFd: ParcelFileDescriptor? = null

	/**
	 * Captured by each delayed job and start. A mismatch later means a newer start, stop, switch,
	 * network loss or destroy happened, so the job does nothing.
	 */
	private var generation = 0
	/**
	 * Consecutive failed starts, capped at 5 by scheduleRetry. It sets the backoff exponent and
	 * makes the next start report RECONNECTING, and is reset on success, stop and network changes.
	 */
	private var failures = 0
	private var retryJob: Job? = null
	private var trafficJob: Job? = null
	private var healthJob: Job? = null
	private var healthMisses = 0
	/**
	 * Config of the latest start attempt; onStartCommand compares it with an incoming one to skip
	 * restarting an identical running config.
	 */
	private var runningConfig: String? = null
	private var networkCallback: ConnectivityManager.NetworkCallback? = null
	private val main = Handler(Looper.getMainLooper())
	/**
	 * Non-VPN internet networks currently up. The set is synchronized because callbacks change it
	 * on main while retry coroutines read it on Dispatchers.Default.
	 */
	private val underlyingNetworks: MutableSet<Network> =
		Collections.synchronizedSet(mutableSetOf())
	/**
	 * Network the tunnel is treated as riding on; only a change of this one triggers a reconnect.
	 */
	private var activeUnderlying: Network? = null

	override fun onCreate() {
		super.onCreate()
		createChannel()
		// Network callbacks stay registered from creation to onDestroy whether or not the VPN is
		// wanted, so the network set is current when a start comes.
		registerUnderlyingNetwork()
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		val desired = SessionStore.vpnDesired()
		// startForeground runs before any branch, stop branches included, since the service may
		// have been launched with startForegroundService, which requires it.
		startForeground(
			NOTIFICATION_ID,
			notification(if (desired) "正在恢复连接" else "飞豆加速器")
		)
		return when (intent?.action) {
			ACTION_START -> {
				// A missing or blank extra falls back to the persisted config, as for restarts
				// through onTaskRemoved.
				val config = intent.getStringExtra(EXTRA_CONFIG).orEmpty().ifBlank {
					SessionStore.vpnConfig()
				}
				if (config.isBlank()) {
					stopVpn("empty-config")
					START_NOT_STICKY
				} else {
					SessionStore.markVpn(config)
					// A repeated START with the running config while connected keeps the tunnel
					// instead of rebuilding it.
					if (_state.value == VpnConnectionState.CONNECTED &&
						runningConfig == config &&
						boxService != null
					) {
						return START_STICKY
					}
					startVpn(config)
					START_STICKY
				}
			}
			ACTION_STOP -> {
				stopVpn("user-stop")
				START_NOT_STICKY
			}
			else -> {
				// A null or unknown action, as in a sticky restart, resumes only if SessionStore
				// still wants the VPN and holds a config.
				val saved = SessionStore.vpnConfig()
				if (desired && saved.isNotBlank()) {
					SessionStore.logEvent("service-restart")
					startVpn(saved)
					START_STICKY
				} else {
					stopVpn("idle-stop")
					START_NOT_STICKY
				}
			}
		}
	}

	override fun onDestroy() {
		// Bumping the generation makes pending retry or switch jobs return. SessionStore is left
		// untouched, so a later restart can resume.
		generation++
		retryJob?.cancel()
		healthJob?.cancel()
		unregisterUnderlyingNetwork()
		closeBox()
		super.onDestroy()
	}

	override fun onRevoke() {
		SessionStore.logEvent("vpn-revoked")
		// stopVpn clears the wanted flag, so neither a retry nor a sticky restart brings the
		// tunnel back.
		stopVpn("vpn-revoked")
	}

	override fun onTaskRemoved(rootIntent: Intent?) {
		if (SessionStore.vpnDesired()) {
			SessionStore.logEvent("task-removed-restart")
			// The intent carries no config extra, so onStartCommand falls back to the saved
			// config.
			val intent = Intent(this, KernelVpnService::class.java).setAction(ACTION_START)
			startForegroundService(intent)
		}
		super.onTaskRemoved(rootIntent)
	}

	internal fun startVpn(config: String) {
		// Posting to main serializes starts with network callbacks and stops; callers on coroutine
		// threads rely on this.
		main.post { startVpnOnMain(config) }
	}

	private fun startVpnOnMain(config: String) {
		// A post queued before a stop arrives after it, so the wish is checked again. A revoked
		// permission ends here without scheduling a retry.
		if (!SessionStore.vpnDesired()) return
		if (VpnService.prepare(this) != null) {
			_state.value = VpnConnectionState.ERROR
			_detail.value = "VPN 权限已失效，请重新开启"
			updateNotification("需要重新授权")
			return
		}
		generation++
		val startGeneration = generation
		retryJob?.cancel()
		runningConfig = config

		// A first start shows CONNECTING; after one failure (failures = 1) or during a pending
		// reconnect it shows RECONNECTING.
		val reconnecting = failures > 0 || _state.value == VpnConnectionState.RECONNECTING
		_state.value = if (reconnecting) {
			VpnConnectionState.RECONNECTING
		} else {
			VpnConnectionState.CONNECTING
		}
		if (reconnecting) _detail.value = "正在重新连接"
		updateNotification(if (reconnecting) "正在重新连接" else "连接中")

		appendLog("starting sing-box")
		// Releases any previous box and tun descriptor before libbox creates the new service.
		closeBox()
		try {
			boxService = Libbox.newService(config, SingBoxPlatform(this))
			boxService?.start()
			// If the generation moved or the wish was cleared while starting, the fresh box is
			// torn down instead of reported as connected.
			if (startGeneration != generation || !SessionStore.vpnDesired()) {
				closeBox()
				return
			}
			// The time is saved only when SessionStore holds zero, so reconnects keep the earlier
			// connect time.
			if (SessionStore.connectedAt() == 0L) {
				SessionStore.saveConnectedAt(SystemClock.elapsedRealtime())
			}
			connectedAtElapsedRealtime = SessionStore.connectedAt()
			_state.value = VpnConnectionState.CONNECTED
			_detail.value = ""
			failures = 0
			healthMisses = 0
			startTrafficSampling()
			startHealthCheck(config)
			appendLog("connected")
			SessionStore.logEvent("connected")
			updateNotification("已连接")
		} catch (error: Exception) {
			Log.e(App.TAG, "start failed", error)
			appendLog("start failed: ${error.message}")
			closeBox()
			// Only a still-current attempt retries; a superseded one leaves scheduling to whoever
			// superseded it.
			if (startGeneration == generation) {
				scheduleRetry(error.message ?: "start-failed")
			}
		}
	}

	private fun scheduleRetry(reason: String) {
		// The health check calls this from Dispatchers.Default, so it reposts itself to main.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			main.post { scheduleRetry(reason) }
			return
		}
		if (!SessionStore.vpnDesired()) {
			_state.value = VpnConnectionState.ERROR
			return
		}
		if (VpnService.prepare(this) != null) {
			_state.value = VpnConnectionState.ERROR
			_detail.value = "VPN 权限已失效，请重新开启"
			updateNotification("需要重新授权")
			return
		}
		// Backoff by failure count: 1→2 s, 2→4 s, 3→8 s, 4→16 s, 5→32 s capped to 30 s. Since
		// failures is clamped to 4 before adding one, it stays at 5 and delays stay at 30 s.
		failures = failures.coerceAtMost(4) + 1
		val exponent = (failures - 1).coerceAtMost(4)
		val delayMs = (2_000L shl exponent).coerceAtMost(30_000L)
		_state.value = VpnConnectionState.RECONNECTING
		_detail.value = "连接中断，${delayMs / 1000} 秒后重试"
		updateNotification("正在重新连接")
		SessionStore.logEvent("retry $reason in ${delayMs}ms")

		val scheduledGeneration = generation
		retryJob?.cancel()
		retryJob = serviceScope.launch {
			delay(delayMs)
			if (scheduledGeneration != generation || !SessionStore.vpnDesired()) return@launch
			// Without a network nothing is rescheduled. After the last network is lost
			// activeUnderlying is null, so the next onAvailable starts the VPN.
			if (hasUnderlyingNetwork()) {
				val config = SessionStore.vpnConfig()
				if (config.isNotBlank()) startVpn(config)
			} else {
				_detail.value = "等待网络恢复"
				updateNotification("等待网络恢复")
				SessionStore.logEvent("wait-network $reason")
			}
		}
	}

	private fun stopVpn(event: String) {
		// Clearing SessionStore before closing makes queued posts, retries and sticky restarts
		// find the VPN unwanted; stopSelf then leads to onDestroy.
		generation++
		retryJob?.cancel()
		SessionStore.clearVpn()
		closeBox()
		connectedAtElapsedRealtime = 0
		_traffic.value = VpnTraffic()
		_detail.value = ""
		failures = 0
		healthMisses = 0
		_state.value = VpnConnectionState.DISCONNECTED
		appendLog("disconnected")
		SessionStore.logEvent(event)
		stopForeground(STOP_FOREGROUND_REMOVE)
		stopSelf()
	}

	private fun registerUnderlyingNetwork() {
		val cm = getSystemService(ConnectivityManager::class.java)
		// NOT_VPN keeps the tunnel itself, or any other VPN, out of the underlying set.
		val request = NetworkRequest.Builder()
			.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
			.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
			.build()
		val callback = object : ConnectivityManager.NetworkCallback() {
			override fun onAvailable(network: Network) {
				underlyingNetworks.add(network)
				val previous = activeUnderlying
				// A network that comes up while the active one stays up is only added to the set.
				if (previous != null && previous != network && previous in underlyingNetworks) return
				activeUnderlying = network
				// Bookkeeping above runs even when the VPN is unwanted; only reconnect decisions
				// stop here. A repeat callback for the active network matches neither branch
				// below.
				if (!SessionStore.vpnDesired()) return
				// 底网切换时重连；首次出现底网且尚未连接时启动
				if (previous != null && previous != network) {
					onNetworkSwitch()
				} else if (previous == null && _state.value != VpnConnectionState.CONNECTED &&
					_state.value != VpnConnectionState.CONNECTING
				) {
					SessionStore.logEvent("network-available")
					failures = 0
					SessionStore.vpnConfig().let { if (it.isNotBlank()) startVpn(it) }
				}
			}

			override fun onLost(network: Network) {
				underlyingNetworks.remove(network)
				// When the active network goes, an arbitrary remaining network from the set takes
				// its place.
				val wasActive = activeUnderlying == network
				if (wasActive) {
					activeUnderlying = underlyingNetworks.firstOrNull()
				}
				if (!SessionStore.vpnDesired()) return
				if (underlyingNetworks.isNotEmpty()) {
					// Losing a spare network leaves the tunnel on the active one alone.
					if (wasActive && (_state.value == VpnConnectionState.CONNECTED ||
						_state.value == VpnConnectionState.CONNECTING)
					) {
						onNetworkSwitch()
					}
				} else if (_state.value == VpnConnectionState.CONNECTED ||
					_state.value == VpnConnectionState.CONNECTING
				) {
					// The last network is gone. Bumping the generation voids pending retry and
					// switch jobs, and the box is closed while the service waits for onAvailable.
					generation++
					closeBox()
					_state.value = VpnConnectionState.RECONNECTING
					_detail.value = "网络已断开，等待恢复"
					updateNotification("网络已断开，等待恢复")
					SessionStore.logEvent("network-lost")
				}
			}
		}
		// Callbacks run on the main thread, where starts and stops run too.
		cm.registerNetworkCallback(request, callback, main)
		networkCallback = callback
	}

	private fun onNetworkSwitch() {
		if (!SessionStore.vpnDesired()) return
		// DISCONNECTED or ERROR is left alone, so a network change never revives a stopped or
		// unauthorized service.
		if (_state.value == VpnConnectionState.DISCONNECTED ||
			_state.value == VpnConnectionState.ERROR
		) {
			return
		}
		SessionStore.logEvent("network-switch")
		_state.value = VpnConnectionState.RECONNECTING
		_detail.value = "网络已切换，正在重连"
		updateNotification("网络已切换，正在重连")
		// Rapid switches each bump the generation, so only the last one within 1.5 s restarts. The
		// old box is closed at once rather than after the delay.
		val switchGeneration = ++generation
		closeBox()
		retryJob?.cancel()
		retryJob = serviceScope.launch {
			delay(1500)
			// 延迟后确认仍有底网再重连
			if (switchGeneration != generation || !SessionStore.vpnDesired() || !hasUnderlyingNetwork()) {
				return@launch
			}
			SessionStore.vpnConfig().let {
				if (it.isNotBlank()) {
					failures = 0
					startVpn(it)
				}
			}
		}
	}

	private fun unregisterUnderlyingNetwork() {
		val cb = networkCallback ?: return
		// Unregistering a callback the system no longer holds throws, which runCatching absorbs.
		runCatching {
			getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(cb)
		}
		networkCallback = null
	}

	internal fun hasUnderlyingNetwork(): Boolean {
		return underlyingNetworks.isNotEmpty()
	}

	/**
	 * The first probe is 20 s after connecting, then every 20 s, counting misses only while
	 * CONNECTED. Two consecutive misses (for example at 20 s and 40 s) schedule a retry and end
	 * this loop; the next successful start launches a new one.
	 */
	private fun startHealthCheck(config: String) {
		healthJob?.cancel()
		healthJob = serviceScope.launch {
			delay(20_000)
			while (true) {
				if (_state.value == VpnConnectionState.CONNECTED) {
					if (probeUpstream(config)) {
						healthMisses = 0
					} else {
						healthMisses++
						appendLog("upstream probe failed $healthMisses")
						if (healthMisses >= 2) {
							healthMisses = 0
							SessionStore.logEvent("upstream-unreachable")
							scheduleRetry("upstream-unreachable")
							return@launch
						}
					}
				}
				delay(20_000)
			}
		}
	}

	/**
	 * Takes server and server_port from the first outbound. Unparsable config, a missing outbound,
	 * a blank host or a nonpositive port count as healthy, as does a socket protect refuses. Only
	 * a failed or timed-out 2.5 s connect counts as a miss. protect keeps the probe socket off the
	 * tunnel.
	 */
	private fun probeUpstream(config: String): Boolean {
		val outbound = runCatching {
			JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
		}.getOrNull() ?: return true
		val host = outbound.optString("server")
		val port = outbound.optInt("server_port")
		if (host.isBlank() || port <= 0) return true
		return runCatching {
			Socket().use { socket ->
				if (!protect(socket)) return true
				socket.connect(InetSocketAddress(host, port), 2_500)
				true
			}
		}.getOrDefault(false)
	}

	/**
	 * Each close swallows its own exception so a failing box close still closes the descriptor.
	 * Fields are nulled, so a second call only cancels null jobs.
	 */
	private fun closeBox() {
		trafficJob?.cancel()
		trafficJob = null
		healthJob?.cancel()
		healthJob = null
		try {
			boxService?.close()
		} catch (_: Exception) {
		}
		try {
			vpnFd?.close()
		} catch (_: Exception) {
		}
		boxService = null
		vpnFd = null
	}

	/**
	 * Builds the tunnel from libbox's TunOptions and returns the raw descriptor while keeping the
	 * ParcelFileDescriptor for closeBox.
	 */
	fun openTun(options: TunOptions): Int {
		if (VpnService.prepare(this) != null) {
			throw IllegalStateException("vpn permission missing")
		}
		val builder = Builder()
			.setSession("飞豆加速器")
			.setMtu(options.mtu)

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			builder.setMetered(false)
		}

		var hasIpv4 = false
		val inet4 = options.inet4Address
		while (inet4.hasNext()) {
			val prefix = inet4.next()
			builder.addAddress(prefix.address(), prefix.prefix())
			hasIpv4 = true
		}
		val inet6 = options.inet6Address
		while (inet6.hasNext()) {
			val prefix = inet6.next()
			builder.addAddress(prefix.address(), prefix.prefix())
		}
		if (!hasIpv4) {
			// With no IPv4 address in the options, a fixed /30 is added so the tunnel always has
			// one.
			builder.addAddress("172.19.0.1", 30)
		}

		// Without autoRoute no DNS server or routes are added at all.
		if (options.autoRoute) {
			try {
				builder.addDnsServer(options.dnsServerAddress.value)
			} catch (_: Exception) {
				// A fixed resolver is used when reading the DNS address throws.
				builder.addDnsServer("8.8.8.8")
			}

			val ipv4Routes = options.inet4RouteRange
			if (ipv4Routes.hasNext()) {
				while (ipv4Routes.hasNext()) {
					val route = ipv4Routes.next()
					builder.addRoute(route.address(), route.prefix())
				}
			} else {
				// No IPv4 ranges means a default route for all IPv4; IPv6 gets routes only when
				// ranges are given.
				builder.addRoute("0.0.0.0", 0)
			}
			val ipv6Routes = options.inet6RouteRange
			if (ipv6Routes.hasNext()) {
				while (ipv6Routes.hasNext()) {
					val route = ipv6Routes.next()
					builder.addRoute(route.address(), route.prefix())
				}
			}
		}

		val fd = builder.establish()
			?: throw IllegalStateException("establish tun failed")
		vpnFd = fd
		appendLog("tun fd=${fd.fd}")
		return fd.fd
	}

	fun appendLog(message: String) {
		Log.i(App.TAG, message)
		logs.add(message)
		// Keeps only the latest 200 messages. The listener runs on the caller's thread, which may
		// be main or a coroutine thread.
		if (logs.size > 200) logs.removeAt(0)
		listener?.invoke(message)
	}

	private fun startTrafficSampling() {
		trafficJob?.cancel()
		trafficJob = serviceScope.launch {
			val uid = android.os.Process.myUid()
			// TrafficStats returns a negative value when unsupported, so counters start at zero
			// instead.
			var lastRx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0)
			var lastTx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0)
			while (true) {
				delay(1000)
				// Clamping to the previous value keeps deltas non-negative. Example: lastRx 10_000
				// and rx 13_000 publish 3_000 bytes for that second.
				val rx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(lastRx)
				val tx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(lastTx)
				_traffic.value = VpnTraffic(
					rx - lastRx,
					tx - lastTx,
				)
				lastRx = rx
				lastTx = tx
			}
		}
	}

	private fun createChannel() {
		val manager = getSystemService(NotificationManager::class.java)
		manager.createNotificationChannel(
			NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW)
		)
	}

	private fun updateNotification(text: String) {
		getSystemService(NotificationManager::class.java)
			.notify(NOTIFICATION_ID, notification(text))
	}

	/**
	 * Tapping the ongoing notification opens MainActivity.
	 */
	private fun notification(text: String): Notification = run {
		val intent = PendingIntent.getActivity(
			this,
			0,
			Intent(this, MainActivity::class.java),
			PendingIntent.FLAG_IMMUTABLE,
		)
		NotificationCompat.Builder(this, CHANNEL_ID)
			.setContentTitle("飞豆加速器")
			.setContentText(text)
			.setSmallIcon(android.R.drawable.ic_lock_lock)
			.setContentIntent(intent)
			.setOngoing(true)
			.build()
	}

	/**
	 * Process-wide state shared by the running service instance and the UI; it outlives any one
	 * service instance.
	 */
	companion object {
		const val ACTION_START = "com.valnorix.app.START"
		const val ACTION_STOP = "com.valnorix.app.STOP"
		const val EXTRA_CONFIG = "config"
		private const val CHANNEL_ID = "valnorix_vpn"
		private const val NOTIFICATION_ID = 21

		// 进程级共享状态
		private val _state = MutableStateFlow(VpnConnectionState.DISCONNECTED)
		val state: StateFlow<VpnConnectionState> = _state.asStateFlow()
		private val _detail = MutableStateFlow("")
		val detail: StateFlow<String> = _detail.asStateFlow()
		private val _traffic = MutableStateFlow(VpnTraffic())
		val traffic: StateFlow<VpnTraffic> = _traffic.asStateFlow()
		val logs = CopyOnWriteArrayList<String>()
		var listener: ((String) -> Unit)? = null
		@Volatile var connectedAtElapsedRealtime: Long = 0L
			private set

		/**
		 * Marks the VPN as wanted before the service starts, so a restart resumes, and shows
		 * CONNECTING at once unless the running config is started again, which stays CONNECTED.
		 */
		fun start(context: Context, config: String) {
			if (_state.value != VpnConnectionState.CONNECTED || SessionStore.vpnConfig() != config) {
				_state.value = VpnConnectionState.CONNECTING
				_detail.value = ""
			}
			SessionStore.markVpn(config)
			val intent = Intent(context, KernelVpnService::class.java)
				.setAction(ACTION_START)
				.putExtra(EXTRA_CONFIG, config)
			context.startForegroundService(intent)
		}

		/**
		 * Flows are reset right away so the UI shows DISCONNECTED before the service handles
		 * ACTION_STOP. The service still calls startForeground, then removes it in stopVpn.
		 */
		fun stop(context: Context) {
			SessionStore.clearVpn()
			connectedAtElapsedRealtime = 0
			_detail.value = ""
			_state.value = VpnConnectionState.DISCONNECTED
			_traffic.value = VpnTraffic()
			context.startService(Intent(context, KernelVpnService::class.java).setAction(ACTION_STOP))
		}
	}
}

/*
 * Runs the app's Compose UI in one activity. Screen moves between the Splash, Login, Register,
 * Forgot and Main pages, and MainPage switches three tabs plus an in-app web page. Splash restores
 * the session off the main thread and routes by the result. The auth pages share one set of
 * remembered field states, so an email typed on one page is still there on another. Home starts
 * and stops KernelVpnService through withVpnConsent and shows its state flows; changing mode or
 * node goes through restartIfWanted, which restarts only when SessionStore marks the VPN as
 * wanted.
 */
package com.valnorix.app

import android.net.VpnService
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Holds the pending start action while the system consent screen is open. withVpnConsent sets
     * it and the result callback consumes it.
     */
    private var onConsent: (() -> Unit)? = null
    /**
     * Registered as a property initializer so it exists before the activity starts, as the
     * Activity Result API requires.
     */
    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // Only an accepted consent runs the stored start; a refusal or a back press does nothing.
        if (it.resultCode == RESULT_OK) onConsent?.invoke()
        // Cleared on every result, so the lambda is not held after the consent screen closes.
        onConsent = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Dark theme built from the shared colors in Ui.kt; everything Screen draws sits
            // inside it.
            MaterialTheme(colorScheme = darkColorScheme(primary = Cyan, background = Bg, surface = Bg)) { Screen() }
        }
        // Checks for an update only on a fresh start. After a recreation, such as rotation, the
        // bundle is non-null and the check is skipped.
        if (savedInstanceState == null) AppUpdater.check(this)
    }

    /** Asks for VPN consent first when the system wants it; start runs once it is given. */
    private fun withVpnConsent(start: () -> Unit) {
        // prepare returns null when the app already holds VPN consent, so start runs at once.
        // Otherwise the returned intent opens the system dialog and start waits in onConsent.
        val intent = VpnService.prepare(this) ?: return start()
        onConsent = start
        consent.launch(intent)
    }

    /** The selected node, else the first, in the saved mode; null without nodes. */
    private fun vpnConfig(session: UserSession): String? {
        // Picks the node whose key matches the saved selection, else the first node. With nodes
        // [A, B] and B saved it uses B; with an unknown or missing key it uses A; with no nodes it
        // returns null.
        val node = session.nodes.firstOrNull { it.key == SessionStore.selectedNodeKey() } ?: session.nodes.firstOrNull() ?: return null
        return singBoxConfig(node, SessionStore.accelerationMode())
    }

    private fun restartIfWanted(session: UserSession) {
        // Called from the mode chips and node rows, with no consent step. It restarts with a fresh
        // config only when the VPN is marked wanted and a node exists.
        if (SessionStore.vpnDesired()) vpnConfig(session)?.let { KernelVpnService.start(this, it) }
    }

    @Composable
    private fun Screen() {
        // Starts at Splash so the restore runs before any form is shown; the when below renders by
        // this value.
        var page by remember { mutableStateOf(Page.Splash) }
        // Set by the Splash restore or by signedIn and cleared by logout; Main draws nothing while
        // it is null.
        var session by remember { mutableStateOf<UserSession?>(null) }
        // True when restore kept the stored session because the refresh request could not reach
        // the server.
        var offline by remember { mutableStateOf(false) }
        // The form fields live here rather than in each page, so switching between Login, Register
        // and Forgot keeps what was typed.
        val email = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        val visible = remember { mutableStateOf(false) }
        val invite = remember { mutableStateOf("") }
        val code = remember { mutableStateOf("") }
        val sendingCode = remember { mutableStateOf(false) }
        // Seconds left before another code may be requested; the Forgot page and the auth form
        // share it.
        val countdown = remember { mutableIntStateOf(0) }
        val message = remember { mutableStateOf("") }
        val loading = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // ANDROID_ID can be null, in which case an empty string is used; it is handed to the auth
        // form.
        val deviceId = remember { Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty() }
        val emailError = if (email.value.isNotBlank() && !validEmail(email.value)) "请输入正确的邮箱地址" else null
        // The length rule is inclusive: 7 characters show the hint, 8 through 72 pass, and 73
        // shows it again.
        val passwordError = if (password.value.isNotEmpty() && password.value.length !in 8..72) "密码需要8至72位" else null
        // Every successful sign-in clears the offline flag and opens Main.
        val signedIn: (UserSession) -> Unit = { session = it; offline = false; page = Page.Main }
        // Clears the message before changing page, so one page's error does not follow to the
        // next. Callers that want a message on the new page set it after calling open.
        val open: (Page) -> Unit = { message.value = ""; page = it }
        // Login and Register share one form, and this flag tells it which to draw.
        val register = page == Page.Register
        // Rebuilt on each recomposition from the same remembered states, so it always sees current
        // values. The toggle lambda opens whichever of Login and Register is not showing.
        val form = AuthFormItem(
            emailError, passwordError, register, scope, signedIn,
            { open(if (register) Page.Login else Page.Register) },
            email, password, visible, invite, code, sendingCode, countdown, message,
            { open(Page.Forgot) }, loading, deviceId,
        )
        // Keyed on the count, so each decrement restarts the effect. A value of 3 waits a second
        // and becomes 2, and so on until 0, where it stops.
        LaunchedEffect(countdown.intValue) {
            if (countdown.intValue > 0) {
                delay(1_000)
                countdown.intValue--
            }
        }
        Box(Modifier.fillMaxSize().background(Bg)) {
            when (page) {
                Page.Splash -> {
                    Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
                        Image(painterResource(R.drawable.valnorix_wordmark), "VALNORIX", Modifier.width(196.dp).height(73.dp))
                        Text("正在恢复登录状态…", color = Muted, fontSize = 12.sp)
                    }
                    LaunchedEffect(Unit) {
                        // restoreSession blocks on the network, so it runs on the IO dispatcher;
                        // anything it throws lands in onFailure.
                        runCatching { withContext(Dispatchers.IO) { restoreSession() } }
                            .onSuccess { restored ->
                                session = restored?.session
                                // restored is null when nothing is stored, which routes to Login
                                // with no message.
                                offline = restored?.offline == true
                                page = if (restored == null) Page.Login else Page.Main
                            }
                            .onFailure { error ->
                                if (error is SessionExpiredException) SessionStore.clear()
                                page = Page.Login
                                message.value = if (error is SessionExpiredException) "登录已过期，请重新登录" else error.message ?: "网络连接失败"
                            }
                    }
                }
                // Login and Register render the same form item, which reads register to decide
                // what to draw.
                Page.Login, Page.Register -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    item { with(form) { Content() } }
                }
                Page.Forgot -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 28.dp)) {
                    item {
                        Header("找回密码", "通过邮箱验证码重设密码")
                        Spacer(Modifier.height(24.dp))
                        Field(email.value, { email.value = it }, "邮箱地址", Icons.Default.Email)
                        if (emailError != null) InputHint(emailError)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.weight(1f)) {
                                // Keeps only digits and at most six of them, so typing
                                // "12a3456789" leaves "123456".
                                Field(code.value, { value -> code.value = value.filter { it.isDigit() }.take(6) }, "邮箱验证码", Icons.Default.Info, KeyboardType.Number)
                            }
                            // Disabled while a send is in flight or the countdown runs; the label
                            // then shows the remaining seconds.
                            TextButton(onClick = { form.sendCode() }, enabled = !sendingCode.value && countdown.intValue == 0) {
                                Text(if (sendingCode.value) "发送中" else if (countdown.intValue > 0) "${countdown.intValue}s" else "获取")
                            }
                        }
                        // The toggle lambda adds a show/hide button; visible is the same state the
                        // auth form's password field uses.
                        Field(password.value, { password.value = it }, "新密码", Icons.Default.Lock, KeyboardType.Password, visible.value, { visible.value = !visible.value })
                        if (passwordError != null) InputHint(passwordError)
                        if (message.value.isNotBlank()) Text(message.value, Modifier.padding(vertical = 10.dp), color = Color(0xFFFF7B83), fontSize = 11.sp)
                        Button(onClick = {
                            message.value = when {
                                // Validated on the trimmed text, so trailing spaces do not block
                                // the request.
                                !validEmail(email.value.trim()) -> "请输入正确的邮箱地址"
                                code.value.length != 6 -> "请输入邮件中的6位验证码"
                                password.value.length !in 8..72 -> "密码需要8至72位"
                                else -> ""
                            }
                            if (message.value.isNotEmpty()) return@Button
                            loading.value = true
                            scope.launch {
                                // Any failure, including SessionExpiredException on a 401, becomes
                                // the message below.
                                runCatching {
                                    withContext(Dispatchers.IO) {
                                        // Blocking POST on IO. The email is sent trimmed and
                                        // lowercased; the code and password go as typed.
                                        postApi(
                                            "auth/reset-password",
                                            JSONObject().put("email", email.value.trim().lowercase()).put("verification_code", code.value).put("password", password.value),
                                        )
                                    }
                                }.onSuccess {
                                    // The password is cleared while the email stays for the login
                                    // form.
                                    password.value = ""
                                    open(Page.Login)
                                    // Set after open, because open clears the message; this text
                                    // then shows on Login.
                                    message.value = "密码已重置，请使用新密码登录"
                                }.onFailure { message.value = it.message ?: "重置密码失败" }
                                // Runs after either outcome and re-enables the button.
                                loading.value = false
                            }
                        }, Modifier.fillMaxWidth().padding(top = 16.dp), enabled = !loading.value) { Text("重置密码") }
                        TextButton(onClick = { open(Page.Login) }) { Text("返回登录") }
                    }
                }
                // Main draws nothing without a session; signedIn and the restore both set one
                // before switching here.
                Page.Main -> session?.let { current ->
                    MainPage(current, offline) {
                        // Clears the in-memory session and the password; the email field keeps its
                        // value for the next login.
                        session = null
                        password.value = ""
                        open(Page.Login)
                    }
                }
            }
        }
    }

    @Composable
    private fun MainPage(session: UserSession, offline: Boolean, logout: () -> Unit) {
        var tab by remember { mutableStateOf(Tab.Home) }
        // Title and URL of an open web page; while set, the page replaces the tabs and the
        // navigation bar.
        var h5 by remember { mutableStateOf<Pair<String, String>?>(null) }
        val leaving = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        val page = h5
        if (page != null) {
            // System back closes the web page instead of leaving the activity.
            BackHandler { h5 = null }
            Column(Modifier.fillMaxSize()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { h5 = null }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = White) }
                    Text(page.first, color = White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                }
                // The URL loads only in the factory, which runs when the view is created, so
                // recomposition does not reload it.
                AndroidView({ WebView(it).apply { webViewClient = WebViewClient(); loadUrl(page.second) } }, Modifier.fillMaxSize())
            }
            // Returns early so the tabs are not composed. tab stays remembered, so closing the
            // page returns to the same tab.
            return
        }
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.weight(1f)) {
                when (tab) {
                    Tab.Home -> HomeTab(session, offline)
                    Tab.Nodes -> NodesTab(session)
                    Tab.Mine -> LazyColumn(Modifier.fillMaxSize()) {
                        // The last lambda sets h5, which opens the given title and URL in the web
                        // page above.
                        item { MineItem(session, scope, this@MainActivity, logout, leaving) { title, url -> h5 = title to url } }
                    }
                }
            }
            NavigationBar(containerColor = Color(0xFF101C33)) {
                // One item per Tab entry, in declaration order. The when must cover every entry,
                // so a new Tab needs a label and an icon here.
                Tab.entries.forEach { item ->
                    val (label, icon) = when (item) {
                        Tab.Home -> "首页" to Icons.Default.Home
                        Tab.Nodes -> "节点" to Icons.AutoMirrored.Filled.List
                        Tab.Mine -> "我的" to Icons.Default.Person
                    }
                    NavigationBarItem(tab == item, { tab = item }, { Icon(icon, null) }, label = { Text(label) })
                }
            }
        }
    }

    @Composable
    private fun HomeTab(session: UserSession, offline: Boolean) {
        // State, detail line and traffic come from the service's flows, so this tab updates as the
        // service changes them.
        val state by KernelVpnService.state.collectAsState()
        val detail by KernelVpnService.detail.collectAsState()
        val traffic by KernelVpnService.traffic.collectAsState()
        // Read once from storage; a chip click updates both this state and the stored value.
        var mode by remember { mutableStateOf(SessionStore.accelerationMode()) }
        var notice by remember { mutableStateOf("") }
        // The last five log lines, refreshed only when the service calls its listener.
        var logs by remember { mutableStateOf(KernelVpnService.logs.takeLast(5)) }
        var sites by remember { mutableStateOf<List<Pair<SiteTarget, SiteProbe>>>(emptyList()) }
        var now by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
        val scope = rememberCoroutineScope()
        DisposableEffect(Unit) {
            // The service has one listener slot. This tab takes it while shown, and onDispose
            // empties it so the service stops calling into a removed tab.
            KernelVpnService.listener = { logs = KernelVpnService.logs.takeLast(5) }
            onDispose { KernelVpnService.listener = null }
        }
        // Ticks once a second only while connected, so the uptime text advances. Leaving CONNECTED
        // restarts the effect and the loop exits.
        LaunchedEffect(state) {
            while (state == VpnConnectionState.CONNECTED) {
                now = SystemClock.elapsedRealtime()
                delay(1_000)
            }
        }
        // Connect is offered only when disconnected or failed. While connecting, reconnecting or
        // connected, the same button disconnects.
        val idle = state == VpnConnectionState.DISCONNECTED || state == VpnConnectionState.ERROR
        LazyColumn(Modifier.fillMaxSize()) {
            item {
                Header("飞豆加速器", if (offline) "离线：暂时无法连接服务器" else session.email)
                Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    val (label, color) = when (state) {
                        VpnConnectionState.DISCONNECTED -> "未连接" to Muted
                        VpnConnectionState.CONNECTING -> "连接中" to Cyan
                        VpnConnectionState.CONNECTED -> "已连接" to Good
                        VpnConnectionState.RECONNECTING -> "正在重连" to Cyan
                        VpnConnectionState.ERROR -> "连接失败" to Bad
                    }
                    Text(label, color = color, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    if (detail.isNotBlank()) Text(detail, color = Muted, fontSize = 12.sp)
                    // Zero means no connect time is recorded, so the uptime line is hidden.
                    val since = KernelVpnService.connectedAtElapsedRealtime
                    if (state == VpnConnectionState.CONNECTED && since > 0) {
                        // coerceAtLeast keeps a tick read before the connect time from going
                        // negative. For example, 3725 seconds formats as 01:02:05.
                        val seconds = (now - since).coerceAtLeast(0) / 1000
                        Text("已连接 %02d:%02d:%02d".format(seconds / 3600, seconds / 60 % 60, seconds % 60), color = White, fontSize = 14.sp)
                    }
                    Text("↓ ${rate(traffic.rx)}   ↑ ${rate(traffic.tx)}", color = Muted, fontSize = 12.sp)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = {
                        if (!idle) return@Button KernelVpnService.stop(this@MainActivity)
                        val config = vpnConfig(session)
                        notice = if (config == null) "暂无可用节点" else ""
                        if (config != null) withVpnConsent { KernelVpnService.start(this@MainActivity, config) }
                    }, Modifier.fillMaxWidth().height(52.dp)) { Text(if (idle) "连接" else "断开连接") }
                    if (notice.isNotBlank()) Text(notice, color = Bad, fontSize = 12.sp)
                }
                Section("加速模式")
                Row(Modifier.padding(horizontal = 20.dp), Arrangement.spacedBy(12.dp)) {
                    AccelerationMode.entries.forEach { item ->
                        FilterChip(mode == item, {
                            mode = item
                            SessionStore.saveAccelerationMode(item)
                            restartIfWanted(session)
                        }, { Text(if (item == AccelerationMode.GLOBAL) "全局模式" else "安全模式") })
                    }
                }
                Section("运行日志")
                logs.forEach { Text(it, Modifier.padding(horizontal = 20.dp), color = Muted, fontSize = 10.sp) }
                Section("站点诊断")
                TextButton(onClick = {
                    scope.launch { sites = NetworkDiagnostics.sites.map { it to NetworkDiagnostics.probeSite(it) } }
                }, Modifier.padding(horizontal = 8.dp)) { Text("网络诊断") }
                sites.forEach { (site, probe) ->
                    Text(
                        "${site.name}  ${if (probe.reachable) "可访问" else "不可访问"}  ${probe.latencyMs?.let { "$it ms" } ?: "-"}  ${probe.detail}",
                        Modifier.padding(horizontal = 20.dp, vertical = 3.dp),
                        color = if (probe.reachable) Good else Bad,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }

    @Composable
    private fun NodesTab(session: UserSession) {
        // Null until probing finishes, which shows every row as measuring.
        var probes by remember { mutableStateOf<Map<String, NodeProbe>?>(null) }
        // Highlights the saved node, or the first node when none is saved.
        var selected by remember { mutableStateOf(SessionStore.selectedNodeKey() ?: session.nodes.firstOrNull()?.key) }
        // Keyed on Unit, so the nodes are probed once each time this tab enters composition.
        LaunchedEffect(Unit) { probes = NetworkDiagnostics.probeNodes(session.nodes) }
        LazyColumn(Modifier.fillMaxSize()) {
            item { Header("节点", if (session.nodes.isEmpty()) "暂无可用节点" else "点击选择加速节点") }
            items(session.nodes) { node ->
                val probe = probes?.get(node.key)
                Row(
                    Modifier.fillMaxWidth().clickable {
                        // Saved before restartIfWanted, which reads the selection from storage.
                        selected = node.key
                        SessionStore.saveSelectedNode(node.key)
                        restartIfWanted(session)
                    }.padding(horizontal = 20.dp, vertical = 14.dp),
                ) {
                    Text(node.name, Modifier.weight(1f), color = if (node.key == selected) Cyan else White, fontSize = 14.sp)
                    Text(
                        when {
                            probe == null -> "测速中"
                            // No latency means the node never answered; the loss figure is shown
                            // either way.
                            probe.latencyMs == null -> "不可达 · 丢包 ${probe.lossPercent}%"
                            else -> "${probe.latencyMs} ms · 丢包 ${probe.lossPercent}%"
                        },
                        color = if (probe?.latencyMs != null) Good else Muted,
                        fontSize = 12.sp,
                    )
                }
            }
        }
    }

    /**
     * Takes bytes per second. Below 1024 it prints whole bytes, otherwise KB with one decimal, so
     * 1536 gives "1.5 KB/s"; there is no MB step.
     */
    private fun rate(bytes: Long): String =
        if (bytes < 1024) "$bytes B/s" else "%.1f KB/s".format(bytes / 1024.0)
}

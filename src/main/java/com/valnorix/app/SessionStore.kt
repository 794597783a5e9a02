/*
 * Keeps the signed-in user's tokens, profile, node list, chosen node, acceleration mode and VPN
 * state in one preferences file, and appends connection events to a text file in app storage. init
 * must run before any reader or writer touches the lateinit prefs; logEvent instead returns
 * quietly when appContext is unset. Node and help-link lists are stored as JSON array strings,
 * encoded on save and decoded on load. Each write ends in commit, which returns only after the
 * write is finished.
 */
package com.valnorix.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

object SessionStore {
    private const val FILE = "valnorix_session"
    private lateinit var prefs: SharedPreferences
    private lateinit var appContext: Context

    fun init(context: Context) {
        // Repeat calls return early, so the first application context and opened file stay for the
        // life of the process.
        if (::prefs.isInitialized) return
        appContext = context.applicationContext
        prefs = open(appContext)
    }

    fun load(): UserSession? {
        // The refresh token alone decides whether a session exists: a missing or blank one yields
        // null even if profile fields remain, while a missing access token becomes an empty
        // string.
        val refresh = refreshToken() ?: return null
        return UserSession(
            accessToken = accessToken().orEmpty(),
            refreshToken = refresh,
            email = prefs.getString("email", "").orEmpty(),
            nickname = prefs.getString("nickname", "").orEmpty(),
            membershipExpiresAt = prefs.getString("membershipExpiresAt", null),
            membershipActive = prefs.getBoolean("membershipActive", false),
            nodes = decodeNodes(prefs.getString("nodes", "[]").orEmpty()),
            showRenewal = prefs.getBoolean("showRenewal", false),
            renewalUrl = prefs.getString("renewalUrl", null),
            helpLinks = decodeLinks(prefs.getString("helpLinks", "[]").orEmpty()),
            accessExpiresAtEpochMs = accessExpiresAt(),
        )
    }

    /**
     * All three values go into one edit, so they are committed together.
     */
    fun saveTokens(accessToken: String, refreshToken: String, accessExpiresAtEpochMs: Long) {
        prefs.edit()
            .putString("accessToken", accessToken)
            .putString("refreshToken", refreshToken)
            .putLong("accessExpiresAt", accessExpiresAtEpochMs)
            .commit()
    }

    /**
     * Tokens are left untouched; a null membershipExpiresAt or renewalUrl passed to putString
     * removes that key, so load reads it back as null.
     */
    fun saveProfile(session: UserSession) {
        prefs.edit()
            .putString("email", session.email)
            .putString("nickname", session.nickname)
            .putString("membershipExpiresAt", session.membershipExpiresAt)
            .putBoolean("membershipActive", session.membershipActive)
            .putBoolean("showRenewal", session.showRenewal)
            .putString("renewalUrl", session.renewalUrl)
            .putString("helpLinks", encodeLinks(session.helpLinks))
            .putString("nodes", encodeNodes(session.nodes))
            .commit()
    }

    /**
     * Blank counts as absent, the same test load applies to the refresh token.
     */
    fun accessToken(): String? = prefs.getString("accessToken", null)?.takeIf { it.isNotBlank() }

    fun refreshToken(): String? = prefs.getString("refreshToken", null)?.takeIf { it.isNotBlank() }

    /**
     * Returns 0 when no expiry has been saved.
     */
    fun accessExpiresAt(): Long = prefs.getLong("accessExpiresAt", 0)

    /**
     * Removes every key in the file, including the selected node, acceleration mode and VPN state.
     */
    fun clear() {
        prefs.edit().clear().commit()
    }

    fun selectedNodeKey(): String? = prefs.getString("selectedNodeKey", null)?.takeIf { it.isNotBlank() }

    fun saveSelectedNode(key: String) {
        prefs.edit().putString("selectedNodeKey", key).commit()
    }

    /**
     * A missing key yields GLOBAL, and a stored name matching no constant makes valueOf throw,
     * which runCatching also turns into GLOBAL.
     */
    fun accelerationMode(): AccelerationMode =
        runCatching { AccelerationMode.valueOf(prefs.getString("accelerationMode", AccelerationMode.GLOBAL.name).orEmpty()) }
            .getOrDefault(AccelerationMode.GLOBAL)

    fun saveAccelerationMode(mode: AccelerationMode) {
        prefs.edit().putString("accelerationMode", mode.name).commit()
    }

    fun vpnDesired(): Boolean = prefs.getBoolean("vpnDesired", false)

    fun vpnConfig(): String = prefs.getString("vpnConfig", "").orEmpty()

    fun connectedAt(): Long = prefs.getLong("connectedAt", 0)

    fun saveConnectedAt(elapsedRealtime: Long) {
        prefs.edit().putLong("connectedAt", elapsedRealtime).commit()
    }

    /**
     * The flag and config are committed in one edit.
     */
    fun markVpn(config: String) {
        prefs.edit().putBoolean("vpnDesired", true).putString("vpnConfig", config).commit()
    }

    /**
     * The flag is written as false rather than removed; after this, connectedAt reads 0 and
     * vpnConfig reads an empty string.
     */
    fun clearVpn() {
        prefs.edit().putBoolean("vpnDesired", false).remove("vpnConfig").remove("connectedAt").commit()
    }

    // 写一条事件到应用私有的连接日志文件；超过约 48KB 时只保留最近 200 行。
    fun logEvent(event: String) {
        if (!::appContext.isInitialized) return
        // Any exception from file access is logged here and does not reach the caller.
        runCatching {
            val file = File(appContext.filesDir, "connection-log.txt")
            file.appendText("${Instant.now()} $event\n")
            if (file.length() > 48_000) {
                val tail = file.readLines().takeLast(200)
                file.writeText(tail.joinToString("\n", postfix = "\n"))
            }
        }.onFailure { Log.w(App.TAG, "connection log failed", it) }
    }

    /**
     * If building the master key or the encrypted file throws, a plain private file with a
     * _fallback suffix is opened instead; because the names differ, data saved in one mode is not
     * seen in the other.
     */
    private fun open(context: Context): SharedPreferences {
        return try {
            val masterKey = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            EncryptedSharedPreferences.create(
                context,
                FILE,
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (error: Exception) {
            Log.e(App.TAG, "encrypted session store unavailable", error)
            context.getSharedPreferences("${FILE}_fallback", Context.MODE_PRIVATE)
        }
    }

    /**
     * Each node becomes one object using the same keys decodeNodes reads.
     */
    private fun encodeNodes(nodes: List<DemoNode>): String = JSONArray().apply {
        nodes.forEach { node ->
            put(
                JSONObject()
                    .put("name", node.name)
                    .put("host", node.host)
                    .put("port", node.port)
                    .put("uuid", node.uuid)
                    .put("sni", node.sni)
                    .put("serviceName", node.serviceName)
                    .put("network", node.network)
                    .put("protocol", node.protocol),
            )
        }
    }.toString()

    /**
     * Any parse error, such as a non-array string or a non-object element, drops the whole list to
     * empty; absent fields become empty strings and port becomes 0.
     */
    private fun decodeNodes(raw: String): List<DemoNode> = runCatching {
        JSONArray(raw).let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                DemoNode(
                    name = item.optString("name"),
                    host = item.optString("host"),
                    port = item.optInt("port"),
                    uuid = item.optString("uuid"),
                    sni = item.optString("sni"),
                    serviceName = item.optString("serviceName"),
                    network = item.optString("network"),
                    protocol = item.optString("protocol"),
                )
            }
        }
    }.getOrDefault(emptyList())

    private fun encodeLinks(links: List<HelpItem>): String = JSONArray().apply {
        links.forEach { put(JSONObject().put("title", it.title).put("url", it.url)) }
    }.toString()

    /**
     * Same rules as decodeNodes: one bad element empties the list, and absent title or url becomes
     * an empty string.
     */
    private fun decodeLinks(raw: String): List<HelpItem> = runCatching {
        JSONArray(raw).let { array ->
            (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                HelpItem(item.optString("title"), item.optString("url"))
            }
        }
    }.getOrDefault(emptyList())
}

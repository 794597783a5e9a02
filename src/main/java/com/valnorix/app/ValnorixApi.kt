/*
 * Talks to the backend over blocking HTTP with JSON bodies, and turns the signed-in user JSON into
 * a UserSession stored through SessionStore. Every call goes through request, which maps status
 * codes to exceptions; postApi is its POST shortcut. completeAuth builds and saves the session.
 * restoreSession reuses it after a token refresh, capturing the session through a callback that
 * runs before completeAuth returns. baseUrl must be set before the first call, or reading the
 * lateinit throws.
 */
package com.valnorix.app

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Update info read from app/version; forceUpdate is false when the field is missing.
 */
data class AppVersion(
    val versionCode: Int,
    val versionName: String,
    val releaseNotes: String?,
    val downloadUrl: String,
    val forceUpdate: Boolean
)

object ValnorixApi {
    /** From the string resource api_base_url, set by App. */
    lateinit var baseUrl: String

    suspend fun appVersion(): AppVersion = withContext(Dispatchers.IO) {
        // Accepts a body wrapped in data or a flat one; a missing required key throws
        // JSONException from getInt or getString.
        val data = request("GET", "app/version", null).let { it.optJSONObject("data") ?: it }
        AppVersion(
            versionCode = data.getInt("version_code"),
            versionName = data.getString("version_name"),
            releaseNotes = data.nullableString("release_notes"),
            downloadUrl = data.getString("download_url"),
            forceUpdate = data.optBoolean("force_update"),
        )
    }

    /**
     * Blocking. A 401 throws SessionExpiredException; any other non-2xx throws with the body's
     * message; no connection throws IOException.
     */
    internal fun request(method: String, path: String, body: JSONObject?): JSONObject {
        // Paths here carry no leading slash, so the URL is right only when baseUrl ends with one.
        val connection = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            // Connect and read limits of 10 and 15 seconds. Going over throws
            // SocketTimeoutException, an IOException, which restoreSession treats as offline.
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            if (body != null) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Kotlin's toByteArray encodes UTF-8, matching the header above.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            // Reading the code sends the request; an unreachable server throws IOException here.
            val code = connection.responseCode
            // Error statuses carry their body in errorStream, which may be null; an absent body
            // becomes an empty string.
            val text = (if (code < 400) connection.inputStream else connection.errorStream)
                ?.bufferedReader()?.use { it.readText() }.orEmpty()
            // A body that is not a JSON object becomes an empty object, so a 2xx without JSON
            // returns {}.
            val json = runCatching { JSONObject(text) }.getOrDefault(JSONObject())
            val message = json.nullableString("message")
            // 401 is checked before the general range so it gets its own exception type.
            if (code == 401) throw SessionExpiredException(message ?: "登录已过期，请重新登录")
            // Any other status outside 200 to 299 throws with the server's message, or with the
            // code when there is none.
            if (code !in 200..299) throw IllegalStateException(message ?: "服务器错误 $code")
            return json
        } finally {
            // Runs on both return and throw, releasing the connection.
            connection.disconnect()
        }
    }
}

fun postApi(path: String, body: JSONObject): JSONObject = ValnorixApi.request("POST", path, body)

/** Null when the key is absent, JSON null or blank. */
fun JSONObject.nullableString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

fun validEmail(value: String): Boolean = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(value)

/**
 * Saves the tokens and the profile of a signed-in user, then hands the session on. The access
 * token lives expiresInSeconds from now.
 */
fun completeAuth(user: JSONObject, token: String, refreshToken: String?, done: (UserSession) -> Unit, expiresInSeconds: Long = 3600) {
    // Missing arrays become empty, so a user without nodes gets an empty node list.
    val nodes = user.optJSONArray("nodes") ?: JSONArray()
    val links = user.optJSONArray("help_links") ?: JSONArray()
    val session = UserSession(
        accessToken = token,
        refreshToken = refreshToken.orEmpty(),
        email = user.optString("email"),
        nickname = user.optString("nickname"),
        membershipExpiresAt = user.nullableString("membership_expires_at"),
        membershipActive = user.optBoolean("membership_active"),
        nodes = (0 until nodes.length()).map { nodes.getJSONObject(it) }.map {
            DemoNode(
                it.optString("name"), it.optString("host"), it.optInt("port"), it.optString("uuid"),
                it.optString("sni"), it.optString("service_name"), it.optString("network"), it.optString("protocol"),
            )
        },
        showRenewal = user.optBoolean("show_renewal"),
        renewalUrl = user.nullableString("renewal_url"),
        helpLinks = (0 until links.length()).map { links.getJSONObject(it) }.map { HelpItem(it.optString("title"), it.optString("url")) },
        accessExpiresAtEpochMs = System.currentTimeMillis() + expiresInSeconds * 1000,
    )
    // Stored before done runs, so the next restore sees these tokens.
    SessionStore.saveTokens(token, session.refreshToken, session.accessExpiresAtEpochMs)
    SessionStore.saveProfile(session)
    done(session)
}

/**
 * The Splash page's restore: null without a stored session; a live access token is used as it is,
 * an expired one is refreshed. The server refusing throws SessionExpiredException; no network
 * keeps the stored session, offline.
 */
fun restoreSession(): RestoredSession? {
    val stored = SessionStore.load() ?: return null
    // Only an expiry strictly in the future counts as live, so an expiry of 0 always forces a
    // refresh.
    if (stored.accessExpiresAtEpochMs > System.currentTimeMillis()) return RestoredSession(stored, offline = false)
    val data = try {
        postApi("auth/refresh", JSONObject().put("refresh_token", stored.refreshToken)).let { it.optJSONObject("data") ?: it }
    } catch (e: IOException) {
        return RestoredSession(stored, offline = true)
    }
    var restored = stored
    // completeAuth calls its callback before returning, so restored already holds the new session
    // on the next line. A missing refresh_token keeps the old one.
    completeAuth(data.getJSONObject("user"), data.getString("token"), data.nullableString("refresh_token") ?: stored.refreshToken, { restored = it }, data.optLong("expires_in", 3600))
    return RestoredSession(restored, offline = false)
}

// Stand-in for the app's API server (accounts, sign-in and the app version): a small JVM program
// on 127.0.0.1 that keeps its accounts in memory. Verification codes are printed, not mailed.
package com.valnorix.app

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.LocalDate
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class ApiStandIn(val port: Int = 8787) {
    private val base = "http://127.0.0.1:$port"
    private val random = SecureRandom()
    private val passwords = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    /** The codes sent, by email: the mailbox that the printed lines stand for. */
    val codes = ConcurrentHashMap<String, String>()
    val inviteCodes = listOf("2468", "1357")

    /** What app/version answers; version code 2 is the installed build. */
    var version: JSONObject = JSONObject().put("version_code", 2).put("version_name", "1.0.1")
        .put("release_notes", "").put("download_url", "$base/valnorix-update.apk").put("force_update", false)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val body = runCatching { JSONObject(exchange.requestBody.bufferedReader().readText()) }.getOrDefault(JSONObject())
        val (status, json) = route("${exchange.requestMethod} ${exchange.requestURI.path}", body)
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(request: String, body: JSONObject): Pair<Int, JSONObject> {
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        val codeMatches = codes[email] != null && codes[email] == body.optString("verification_code")
        return when (request) {
            "POST /auth/send-code" -> {
                val code = "%06d".format(random.nextInt(1_000_000))
                codes[email] = code
                println("verification code for $email: $code")
                ok("验证码已发送", null)
            }
            "POST /auth/register" -> when {
                !codeMatches -> fail(400, "验证码错误或已过期")
                body.optString("invite_code") !in inviteCodes -> fail(400, "邀请码无效")
                passwords.containsKey(email) -> fail(409, "该邮箱已注册")
                else -> {
                    passwords[email] = password
                    codes.remove(email)
                    ok("注册成功", null)
                }
            }
            "POST /auth/login" ->
                if (passwords[email] == password) ok("登录成功", signIn(email)) else fail(400, "邮箱或密码错误")
            "POST /auth/refresh" ->
                refreshTokens.remove(body.optString("refresh_token"))?.let { ok("", signIn(it)) } ?: fail(401, "登录已过期，请重新登录")
            "POST /auth/reset-password" -> if (codeMatches && passwords.containsKey(email)) {
                passwords[email] = password
                codes.remove(email)
                ok("密码已重置", null)
            } else {
                fail(400, "验证码错误或已过期")
            }
            "GET /app/version" -> ok("", version)
            else -> fail(404, "未找到")
        }
    }

    private fun signIn(email: String): JSONObject {
        val refresh = UUID.randomUUID().toString()
        refreshTokens[refresh] = email
        val nodes = JSONArray()
        listOf(port, port + 1).forEachIndexed { index, nodePort ->
            nodes.put(
                JSONObject().put("name", "本地节点 ${index + 1}").put("host", "127.0.0.1").put("port", nodePort)
                    .put("uuid", UUID.nameUUIDFromBytes("$email:$nodePort".toByteArray()).toString())
                    .put("sni", "localhost").put("service_name", "grpc").put("network", "grpc").put("protocol", "vless"),
            )
        }
        val user = JSONObject().put("email", email).put("nickname", email.substringBefore('@'))
            .put("membership_expires_at", LocalDate.now().plusDays(30).toString()).put("membership_active", true)
            .put("show_renewal", true).put("renewal_url", "$base/renew")
            .put("help_links", JSONArray().put(link("使用帮助", "$base/help")).put(link("关于飞豆加速器", "$base/about")))
            .put("nodes", nodes)
        return JSONObject().put("user", user).put("token", UUID.randomUUID().toString())
            .put("refresh_token", refresh).put("expires_in", 3600)
    }

    private fun link(title: String, url: String) = JSONObject().put("title", title).put("url", url)

    private fun ok(message: String, data: JSONObject?) = 200 to JSONObject().put("success", true).put("message", message).put("data", data ?: JSONObject())

    private fun fail(status: Int, message: String) = status to JSONObject().put("success", false).put("message", message)
}

fun main(args: Array<String>) {
    val server = ApiStandIn(args.firstOrNull()?.toInt() ?: 8787).start()
    println("API stand-in on 127.0.0.1:${server.port}")
}

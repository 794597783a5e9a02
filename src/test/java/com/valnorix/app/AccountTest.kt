/*
 * Drives the account flows end to end through the Compose screens against the local server held in
 * api. Each test types into fields, waits for on-screen text, then checks what SessionStore holds.
 * Emailed codes are read from api.codes. The server is stopped or restarted to force the offline
 * and refused cases, including how postApi maps statuses to exceptions.
 */
package com.valnorix.app

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountTest : AppTest() {
    private fun login(email: String, password: String) {
        // The forgot link marks the Login page, so filling starts only once the form is shown.
        waitForText("忘记密码？")
        fill("邮箱地址", email)
        fill("密码", password)
        tap("登录")
    }

    @Test
    fun signInOpensMainAndWrongPasswordShowsServerMessage() {
        account()
        launch()
        login("user@example.com", "wrong-password")
        waitForText("邮箱或密码错误")
        // Only the password changes; the email typed before stays in the shared field.
        compose.onNodeWithText("密码").performTextReplacement("password123")
        tap("登录")
        waitForText("首页")
        assertEquals("user@example.com", SessionStore.load()?.email)
    }

    @Test
    fun formChecksRunInOrderBeforeAnyRequest() {
        launch()
        waitForText("忘记密码？")
        tap("登录")
        waitForText("请输入邮箱和密码")
        fill("邮箱地址", "not-an-email")
        fill("密码", "short")
        tap("登录")
        // The hint under the field and the form's message.
        compose.onAllNodesWithText("请输入正确的邮箱地址").assertCountEquals(2)
        compose.onNodeWithText("not-an-email").performTextReplacement("user@example.com")
        tap("登录")
        compose.onAllNodesWithText("密码需要8至72位").assertCountEquals(2)
        // Nothing is stored because the checks stop before any request is sent.
        assertNull(SessionStore.load())
    }

    @Test
    fun registerWithEmailedCodeAndInviteOpensMain() {
        launch()
        waitForText("注册账号")
        tap("注册账号")
        fill("邮箱地址", "new@example.com")
        fill("密码", "password123")
        tap("获取")
        waitForText("验证码已发送到 new@example.com，请查收邮件")
        // While the countdown runs, the button shows seconds instead of its label.
        compose.onNodeWithText("获取").assertDoesNotExist()
        // The test clock moves past the countdown so the label returns.
        compose.mainClock.advanceTimeBy(61_000)
        waitForText("获取")
        // A three-digit invite is rejected by the form before registering.
        fill("4位邀请码（必填）", "246")
        // api.codes holds the code the server issued for each address.
        fill("邮箱验证码", api.codes["new@example.com"]!!)
        tap("注册")
        waitForText("请输入有效的4位数字邀请码")
        fill("4位邀请码（必填）", "8")
        tap("注册")
        waitForText("首页")
        assertEquals("new@example.com", SessionStore.load()?.email)
    }

    @Test
    fun forgotPasswordResetsByEmailedCode() {
        account()
        launch()
        waitForText("忘记密码？")
        tap("忘记密码？")
        fill("邮箱地址", "user@example.com")
        tap("获取")
        // Substring match, since the full text includes the address.
        waitForText("请查收邮件", substring = true)
        fill("邮箱验证码", api.codes["user@example.com"]!!)
        fill("新密码", "new-password")
        tap("重置密码")
        waitForText("密码已重置，请使用新密码登录")
        // The email is still filled from the Forgot page, so only the password is typed.
        fill("密码", "new-password")
        tap("登录")
        waitForText("首页")
    }

    @Test
    fun restoreAtStart() {
        // A live access token opens Main without a request.
        val session = signedIn()
        launch()
        waitForText("首页")
        // An expired one is refreshed.
        SessionStore.saveTokens(session.accessToken, session.refreshToken, 0)
        launch()
        waitForText("首页")
        // The refresh must rotate the token and move the expiry into the future.
        assertNotEquals(session.refreshToken, SessionStore.refreshToken())
        assertTrue(SessionStore.accessExpiresAt() > System.currentTimeMillis())
        // Without the server it opens Main, offline.
        SessionStore.saveTokens(session.accessToken, SessionStore.refreshToken()!!, 0)
        api.stop()
        launch()
        waitForText("离线：暂时无法连接服务器")
        // A refused refresh clears the session.
        api = ApiStandIn().start()
        launch()
        waitForText("登录已过期，请重新登录")
        assertNull(SessionStore.load())
    }

    @Test
    fun logoutStopsVpnClearsSessionAndShowsLogin() {
        signedIn()
        // Records a VPN config as wanted before launch; after logout, vpnDesired must read false.
        SessionStore.markVpn("{}")
        launch()
        waitForText("我的")
        tap("我的")
        tap("退出当前账号")
        waitForText("忘记密码？")
        assertNull(SessionStore.load())
        assertEquals(false, SessionStore.vpnDesired())
        // Relaunching lands on Login, showing nothing was left to restore.
        launch()
        waitForText("注册账号")
    }

    @Test
    fun postApiMapsErrors() {
        // An unknown refresh token gets a 401, which maps to SessionExpiredException.
        assertThrows(SessionExpiredException::class.java) { postApi("auth/refresh", JSONObject().put("refresh_token", "x")) }
        // An empty login body gets another error status, carrying the server's message.
        val refused = assertThrows(IllegalStateException::class.java) { postApi("auth/login", JSONObject()) }
        assertEquals("邮箱或密码错误", refused.message)
        api.stop()
        // With the server stopped, the connection fails with IOException.
        assertThrows(IOException::class.java) { postApi("auth/login", JSONObject()) }
    }
}

/*
 * Checks that a fresh start shows the splash text before the login page, and that startup creates
 * libbox-stderr.log in the app's files directory.
 */
package com.valnorix.app

import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun freshStartShowsSplashThenLogin() {
        compose.mainClock.autoAdvance = false
        launch()
        compose.onNodeWithText("正在恢复登录状态…").assertExists()
        compose.mainClock.autoAdvance = true
        waitForText("忘记密码？")
        compose.onNodeWithText("注册账号").assertExists()
        assertTrue(File(app.filesDir, "libbox-stderr.log").exists())
    }
}

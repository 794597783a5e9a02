package com.valnorix.app

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.DialogInterface
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class MineTest : AppTest() {
    /**
     * Searches the decor view depth first for the first WebView and returns the URL that
     * Robolectric's shadow last saw loaded there. onActivity runs the lambda on the activity, so
     * the result is carried out through a local var.
     */
    private fun loadedUrl(scenario: ActivityScenario<MainActivity>): String? {
        fun find(view: View): WebView? = view as? WebView ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
        var url: String? = null
        scenario.onActivity { url = shadowOf(find(it.window.decorView)).lastLoadedUrl }
        return url
    }

    @Test
    fun mineShowsTheAccountOpensH5PagesAndChecksForUpdates() {
        signedIn()
        val scenario = launch()
        waitForText("我的")
        tap("我的")
        waitForText("user")
        compose.onNodeWithText("user@example.com").assertExists()
        compose.onNodeWithText("会员有效期至", substring = true).assertExists()
        tap("立即续费")
        waitForText("会员续费")
        assertEquals("http://127.0.0.1:8787/renew", loadedUrl(scenario))
        compose.onNodeWithContentDescription("返回").performClick()
        tap("使用帮助")
        compose.onNodeWithContentDescription("返回").assertExists()
        assertEquals("http://127.0.0.1:8787/help", loadedUrl(scenario))
        compose.onNodeWithContentDescription("返回").performClick()
        tap("关于飞豆加速器 v1.0.1")
        waitOnMain { ShadowToast.getTextOfLatestToast() == "当前已是最新版本 1.0.1" }
    }

    @Test
    fun renewalShowsOnlyWhenTheSessionAllowsIt() {
        // Stores the same session with showRenewal off before launch, so the page reads the
        // changed profile.
        SessionStore.saveProfile(signedIn().copy(showRenewal = false))
        launch()
        waitForText("我的")
        tap("我的")
        waitForText("user")
        compose.onNodeWithText("立即续费").assertDoesNotExist()
    }

    /**
     * Remembers the latest dialog before relaunching and waits for a different one that is
     * showing, so a dialog left over from an earlier launch in the same test is never returned.
     */
    private fun updateDialog(): AlertDialog {
        val before = ShadowAlertDialog.getLatestAlertDialog()
        launch()
        waitOnMain { ShadowAlertDialog.getLatestAlertDialog().let { it != before && it?.isShowing == true } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun newerVersionAsksAtStartThenNeedsInstallPermissionThenDownloads() {
        // Version code 3 is above the installed 2, so the launch offers an update; force_update is
        // still false here.
        api.version.put("version_code", 3).put("version_name", "1.0.2")
        val dialog = updateDialog()
        // An update that is not forced keeps its dismiss button visible.
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The install permission has not been granted yet, so confirming opens the unknown-sources
        // settings screen instead of downloading.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)

        // With the permission granted and the update forced, the dismiss button is hidden and
        // confirming goes straight to DownloadManager.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        api.version.put("force_update", true)
        val forced = updateDialog()
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        assertEquals("http://127.0.0.1:8787/valnorix-update.apk", shadowOf(downloads.getRequest(0)).uri.toString())
    }
}

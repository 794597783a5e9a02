/*
 * Checks the server for a newer build and guides the user through installing it. check fetches
 * version info on the activity's lifecycle scope, and show presents the upgrade dialog.
 * prepareInstall then either opens the unknown-sources setting or queues the APK with
 * DownloadManager, polling until it can launch the installer.
 */
package com.valnorix.app

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AppUpdater {
    /**
     * When manual is false, failures and an up-to-date result stay silent, and only a newer build
     * produces the dialog.
     */
    fun check(activity: ComponentActivity, manual: Boolean = false) {
        activity.lifecycleScope.launch {
            runCatching { ValnorixApi.appVersion() }
                .onSuccess { update ->
                    // Installed build is version code 2 (1.0.1)
                    if (update.versionCode > 2) {
                        show(activity, update)
                    } else if (manual) {
                        Toast.makeText(activity, "当前已是最新版本 1.0.1", Toast.LENGTH_SHORT).show()
                    }
                }
                .onFailure {
                    if (manual) Toast.makeText(activity, it.message ?: "检查更新失败", Toast.LENGTH_SHORT).show()
                }
        }
    }

    private fun show(activity: Activity, update: AppVersion) {
        AlertDialog.Builder(activity).apply {
            setTitle("发现新版本 ${update.versionName}")
            // ifBlank turns whitespace-only notes into null, so the elvis fallback message is
            // used.
            setMessage(update.releaseNotes?.ifBlank { null } ?: "建议升级到最新版本以获得更稳定的体验。")
            setPositiveButton("立即升级") { _, _ -> prepareInstall(activity, update.downloadUrl) }
            if (!update.forceUpdate) setNegativeButton("稍后", null)
            // Without a forced update, the user can dismiss the dialog with the negative button,
            // back or an outside tap. A forced update offers none of these.
            setCancelable(!update.forceUpdate)
        }.show().apply {
            // A forced update keeps its dialog open after the tap, so the old version stays blocked.
            if (update.forceUpdate) getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { prepareInstall(activity, update.downloadUrl) }
        }
    }

    private fun prepareInstall(activity: Activity, url: String) {
        // Without install permission, the user is sent to this app's unknown-sources setting and
        // nothing is downloaded. Upgrade must then be tapped again.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(activity, "请允许飞豆安装应用更新", Toast.LENGTH_LONG).show()
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")),
            )
            return
        }
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle("飞豆加速器更新")
            .setDescription("新版本下载中")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "valnorix-update.apk")
            .setMimeType("application/vnd.android.package-archive")
        val id = manager.enqueue(request)
        Toast.makeText(activity, "后台下载升级中", Toast.LENGTH_SHORT).show()
        // Polling needs a lifecycle scope, so for other activities the download still runs but the
        // installer is not opened automatically.
        if (activity is ComponentActivity) {
            // Poll the download status once a second for up to 180 seconds
            activity.lifecycleScope.launch(Dispatchers.IO) {
                // If the download is still pending or running after 180 checks, the loop ends
                // without a message. Polling also stops when the activity's lifecycle ends.
                repeat(180) {
                    delay(1_000)
                    // use closes the cursor on every pass, including the early returns.
                    manager.query(DownloadManager.Query().setFilterById(id)).use { cursor ->
                        if (cursor.moveToFirst()) {
                            when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                                DownloadManager.STATUS_SUCCESSFUL -> {
                                    val uri = manager.getUriForDownloadedFile(id)
                                    // The installer is started on the main thread with read access
                                    // granted to the downloaded file's URI.
                                    withContext(Dispatchers.Main) {
                                        activity.startActivity(
                                            Intent(Intent.ACTION_VIEW)
                                                .setDataAndType(uri, "application/vnd.android.package-archive")
                                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                                        )
                                    }
                                    return@launch
                                }
                                DownloadManager.STATUS_FAILED -> {
                                    withContext(Dispatchers.Main) {
                                        Toast.makeText(activity, "升级包下载失败", Toast.LENGTH_SHORT).show()
                                    }
                                    return@launch
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

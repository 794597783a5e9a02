/*
 * Runs once at process start. It initialises session storage and the API base URL, then gives the
 * Go binding the application context before configuring libbox with paths under the app's files
 * and cache directories.
 */
package com.valnorix.app

import android.app.Application
import android.util.Log
import go.Seq
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.SetupOptions
import java.io.File
import java.util.Locale

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        SessionStore.init(this)
        ValnorixApi.baseUrl = getString(R.string.api_base_url)
        Seq.setContext(this)
        val sbDir = File(filesDir, "sing-box").also(File::mkdirs)
        val options = SetupOptions().apply {
            basePath = filesDir.absolutePath
            workingPath = sbDir.absolutePath
            tempPath = cacheDir.absolutePath
            fixAndroidStack = true
        }
        try {
            Libbox.setup(options)
            // A tag such as en-US becomes en_US, and a blank tag falls back to en_US.
            val requested = Locale.getDefault().toLanguageTag()
                .replace("-", "_")
                .ifBlank { "en_US" }
            Libbox.setLocale(requested)
            Libbox.redirectStderr(File(filesDir, "libbox-stderr.log").absolutePath)
            Log.i(TAG, "libbox setup ok")
        } catch (e: Exception) {
            // A setup failure is only logged, so the app still starts without libbox.
            Log.e(TAG, "libbox setup failed", e)
        }
    }

    companion object {
        const val TAG = "Valnorix"
    }
}

package com.valnorix.app

import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each test: a fresh store in Robolectric's new app and a fresh API stand-in. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    lateinit var api: ApiStandIn
    val app: App get() = ApplicationProvider.getApplicationContext()

    @Before
    fun freshState() {
        // The store object outlives a test's app; let init open the new app's store.
        SessionStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(SessionStore, null)
        SessionStore.init(app)
        api = ApiStandIn().start()
    }

    @After
    fun stopApi() {
        api.stop()
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /** Starts MainActivity as the launcher does, after closing the one before. */
    fun launch(): ActivityScenario<MainActivity> {
        scenario?.close()
        return ActivityScenario.launch(MainActivity::class.java).also { scenario = it }
    }

    /** Waits for what the main looper runs, such as lifecycleScope's work. */
    fun waitOnMain(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    fun fill(label: String, text: String) = compose.onNodeWithText(label).performTextInput(text)

    fun tap(text: String) = compose.onNodeWithText(text).performClick()

    fun waitForText(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    /** An account on the stand-in, made the way the app makes one. */
    fun account(email: String = "user@example.com", password: String = "password123") {
        postApi("auth/send-code", JSONObject().put("email", email))
        postApi(
            "auth/register",
            JSONObject().put("email", email).put("password", password).put("invite_code", api.inviteCodes[0])
                .put("verification_code", api.codes[email]),
        )
    }

    /** Signs in as the Login page does and keeps the session. */
    fun signedIn(email: String = "user@example.com", password: String = "password123"): UserSession {
        account(email, password)
        val data = postApi("auth/login", JSONObject().put("email", email).put("password", password)).getJSONObject("data")
        var session: UserSession? = null
        completeAuth(data.getJSONObject("user"), data.getString("token"), data.getString("refresh_token"), { session = it })
        return session!!
    }
}

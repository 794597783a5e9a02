package com.valnorix.app

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreTest : AppTest() {
    @Test
    fun sessionSurvivesARoundTrip() {
        val session = signedIn()
        assertEquals(2, session.nodes.size)
        assertEquals(session, SessionStore.load())
    }

    @Test
    fun malformedStoredListsLoadEmpty() {
        signedIn()
        // Writes straight into the valnorix_session_fallback preferences: nodes gets text that is
        // not JSON, and helpLinks gets an array of a number. commit writes synchronously, so load
        // sees the change.
        app.getSharedPreferences("valnorix_session_fallback", 0).edit().putString("nodes", "{oops").putString("helpLinks", "[1]").commit()
        val session = SessionStore.load()!!
        assertEquals(emptyList<DemoNode>(), session.nodes)
        assertEquals(emptyList<HelpItem>(), session.helpLinks)
    }

    @Test
    fun clearVpnKeepsTheChoicesAndClearRemovesAll() {
        signedIn()
        SessionStore.saveSelectedNode("127.0.0.1:8788")
        SessionStore.saveAccelerationMode(AccelerationMode.SAFE)
        SessionStore.markVpn("{}")
        SessionStore.saveConnectedAt(5)
        SessionStore.clearVpn()
        assertFalse(SessionStore.vpnDesired())
        // After clearVpn, the config reads back as an empty string and the connection time as 0.
        assertEquals("" to 0L, SessionStore.vpnConfig() to SessionStore.connectedAt())
        assertEquals("127.0.0.1:8788", SessionStore.selectedNodeKey())
        assertEquals(AccelerationMode.SAFE, SessionStore.accelerationMode())
        SessionStore.clear()
        assertNull(SessionStore.load())
        assertNull(SessionStore.selectedNodeKey())
        // Once everything is cleared, the mode falls back to GLOBAL.
        assertEquals(AccelerationMode.GLOBAL, SessionStore.accelerationMode())
    }

    @Test
    fun logEventKeepsTheLast200LinesPast48000Bytes() {
        // Only bounds are asserted here: at most 48,000 bytes, fewer than 700 lines, the newest
        // event kept and event 0 dropped. The exact trimming rule is not pinned down.
        repeat(700) { SessionStore.logEvent("event $it ${"x".repeat(40)}") }
        val file = File(app.filesDir, "connection-log.txt")
        val lines = file.readLines()
        assertTrue(file.length() <= 48_000)
        assertTrue(lines.last().contains("event 699 "))
        assertTrue(lines.first(), lines.size < 700 && !lines.first().contains("event 0 "))
    }
}

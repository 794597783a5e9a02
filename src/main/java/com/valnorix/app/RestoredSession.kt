/*
 * Pairs a restored user session with a flag for whether it is offline.
 */
package com.valnorix.app

data class RestoredSession(val session: UserSession, val offline: Boolean)

package com.valnorix.app

/**
 * Bytes received and sent in the last second.
 */
data class VpnTraffic(val rx: Long = 0, val tx: Long = 0)

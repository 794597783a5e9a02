/*
 * Enumerates the five reportable VPN connection states, including reconnecting and error.
 */
package com.valnorix.app

enum class VpnConnectionState { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING, ERROR }

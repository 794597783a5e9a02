/*
 * Holds a site probe result: reachability, optional latency in milliseconds, and a detail message.
 */
package com.valnorix.app

data class SiteProbe(
    val reachable: Boolean,
    val latencyMs: Int?,
    val detail: String
)

/*
 * Holds one node's averaged connect latency, which is null if unreachable, and its loss
 * percentage.
 */
package com.valnorix.app

data class NodeProbe(val latencyMs: Int?, val lossPercent: Int)

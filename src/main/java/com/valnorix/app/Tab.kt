/*
 * Enumerates a fixed set of three tabs.
 */
package com.valnorix.app

enum class Tab { Home, Nodes, Mine }

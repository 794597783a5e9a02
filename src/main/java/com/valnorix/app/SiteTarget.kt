/*
 * A named URL that NetworkDiagnostics.probeSite checks from the Home tab.
 */
package com.valnorix.app

data class SiteTarget(val name: String, val url: String)

/*
 * A titled link that completeAuth fills from the user's help_links entries.
 */
package com.valnorix.app

data class HelpItem(val title: String, val url: String)

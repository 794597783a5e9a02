/*
 * Enumerates the app's pages, from Splash through Main.
 */
package com.valnorix.app

enum class Page { Splash, Login, Register, Forgot, Main }

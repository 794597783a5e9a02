/*
 * Signals an expired session as an IllegalStateException carrying the given message.
 */
package com.valnorix.app

class SessionExpiredException(message: String) : IllegalStateException(message)

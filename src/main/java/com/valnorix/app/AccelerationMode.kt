/*
 * Defines two acceleration modes, GLOBAL and SAFE, as plain enum constants.
 */
package com.valnorix.app

enum class AccelerationMode {
    GLOBAL,
    SAFE,
}

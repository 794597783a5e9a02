/*
 * Connection settings for one server node; completeAuth builds it and singBoxConfig reads it.
 */
package com.valnorix.app

data class DemoNode(
    val name: String,
    val host: String,
    val port: Int,
    val uuid: String,
    val sni: String,
    val serviceName: String,
    val network: String,
    val protocol: String
)

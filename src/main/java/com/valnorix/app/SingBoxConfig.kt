package com.valnorix.app

import org.json.JSONArray
import org.json.JSONObject

/**
 * The sing-box config for one node: a TUN inbound, the node as the final outbound, then direct.
 * SAFE sends private addresses direct; GLOBAL sends everything through the node.
 */
fun singBoxConfig(node: DemoNode, mode: AccelerationMode): String {
    val proxy = JSONObject()
        .put("type", node.protocol)
        .put("tag", "proxy")
        .put("server", node.host)
        .put("server_port", node.port)
        .put("uuid", node.uuid)
        .put("tls", JSONObject().put("enabled", true).put("server_name", node.sni))
        .put("transport", JSONObject().put("type", node.network).put("service_name", node.serviceName))
    val route = JSONObject().put("final", "proxy").put("auto_detect_interface", true)
    if (mode == AccelerationMode.SAFE) {
        route.put("rules", JSONArray().put(JSONObject().put("ip_is_private", true).put("outbound", "direct")))
    }
    return JSONObject()
        .put("inbounds", JSONArray().put(JSONObject().put("type", "tun").put("tag", "tun-in").put("address", JSONArray().put("172.19.0.1/30")).put("auto_route", true)))
        .put("outbounds", JSONArray().put(proxy).put(JSONObject().put("type", "direct").put("tag", "direct")))
        .put("route", route)
        .toString()
}

package com.fenlezo.vpn

import android.content.Context
import com.fenlezo.data.VlessConfig
import org.json.JSONArray
import org.json.JSONObject

/**
 * Builds the Xray JSON config for one VLESS key: a SOCKS inbound on 127.0.0.1:10808 (where
 * tun2socks sends the TUN traffic) and the outbounds "proxy", "direct" and "block" that
 * RoutingConfig's rules name. With creator routing the rules go in; without it there are no rules
 * and everything leaves through "proxy", the first outbound.
 */
object XrayConfig {

    /** The routing choice is the saved one: vpn_prefs / creator_routing, true when never saved. */
    fun build(context: Context, config: VlessConfig): String = build(
        config,
        context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE).getBoolean("creator_routing", true)
    )

    fun build(config: VlessConfig, useCreatorRouting: Boolean): String {
        return JSONObject().apply {
            put("log", JSONObject().put("loglevel", "warning"))
            put("inbounds", JSONArray().put(JSONObject().apply {
                put("tag", "socks")
                put("listen", "127.0.0.1")
                put("port", 10808)
                put("protocol", "socks")
                put("settings", JSONObject().put("auth", "noauth").put("udp", true))
                put("sniffing", JSONObject().apply {
                    put("enabled", true)
                    put("destOverride", JSONArray().put("http").put("tls").put("quic"))
                })
            }))
            put("outbounds", JSONArray().apply {
                put(proxyOutbound(config))
                put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
            })
            if (useCreatorRouting) put("routing", RoutingConfig.getRules())
        }.toString()
    }

    private fun proxyOutbound(config: VlessConfig): JSONObject {
        val user = JSONObject().apply {
            put("id", config.uuid)
            put("encryption", config.encryption)
            config.flow?.let { put("flow", it) }
        }
        val server = JSONObject().apply {
            put("address", config.address)
            put("port", config.port)
            put("users", JSONArray().put(user))
        }
        val stream = JSONObject().apply {
            put("network", config.type)
            put("security", config.security)
            when (config.security) {
                "tls" -> put("tlsSettings", JSONObject().apply {
                    put("serverName", config.sni)
                    put("fingerprint", config.fp)
                    put("alpn", JSONArray(config.alpn.split(",")))
                })
                "reality" -> put("realitySettings", JSONObject().apply {
                    put("serverName", config.sni)
                    put("fingerprint", config.fp)
                })
            }
        }
        return JSONObject().apply {
            put("tag", "proxy")
            put("protocol", "vless")
            put("settings", JSONObject().put("vnext", JSONArray().put(server)))
            put("streamSettings", stream)
        }
    }
}

package com.fenlezo.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import hev.socks5tunnel.HevSocks5Tunnel
import java.io.File

/**
 * The tun2socks bridge: packets from the TUN interface go to Xray's SOCKS5 inbound on
 * 127.0.0.1:10808. startTun2Socks blocks until stopTun2Socks, so the service runs it on its own
 * thread.
 */
class TProxyService(private val vpnService: VpnService, private val tunInterface: ParcelFileDescriptor) {

    fun startTun2Socks() {
        val config = File(vpnService.cacheDir, "tproxy.conf")
        config.writeText(
            """
            |tunnel:
            |  mtu: 1500
            |socks5:
            |  port: 10808
            |  address: 127.0.0.1
            |  udp: 'udp'
            |""".trimMargin()
        )
        // The TUN descriptor goes with the settings file to the native entry point.
        val result = HevSocks5Tunnel.mainFromFile(config.absolutePath, tunInterface.fd)
        if (result != 0) throw Exception("tun2socks завершился с кодом $result")
    }

    fun stopTun2Socks() {
        HevSocks5Tunnel.quit()
    }
}

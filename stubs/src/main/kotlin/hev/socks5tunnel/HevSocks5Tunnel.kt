// Stand-in for the native tun2socks library (hev-socks5-tunnel's entry points, reached through JNI
// on a device): mainFromFile(configPath, tunFd) runs the tunnel and blocks until quit() is called.
// It reads the settings file TProxyService writes and fails on one without a tunnel MTU or a SOCKS5
// address and port, or on a bad descriptor. It moves no traffic.
package hev.socks5tunnel

import java.io.File
import java.util.concurrent.CountDownLatch

object HevSocks5Tunnel {

    @Volatile
    private var running: CountDownLatch? = null

    /** Returns 0 after quit(), a negative value when the settings or the descriptor are unusable. */
    fun mainFromFile(configPath: String, tunFd: Int): Int {
        if (tunFd < 0) return -1
        val settings = try { read(File(configPath)) } catch (e: Exception) { return -1 }
        if (settings["tunnel.mtu"]?.toIntOrNull() == null) return -1
        if (settings["socks5.address"].isNullOrEmpty()) return -1
        if (settings["socks5.port"]?.toIntOrNull() == null) return -1
        val latch = CountDownLatch(1)
        running = latch
        latch.await()
        return 0
    }

    fun quit() {
        running?.countDown()
        running = null
    }

    /** Two-level "section:\n  key: value" settings, flattened to "section.key". */
    private fun read(file: File): Map<String, String> {
        val out = mutableMapOf<String, String>()
        var section = ""
        file.readLines().forEach { line ->
            if (line.isBlank() || line.trimStart().startsWith("#")) return@forEach
            val key = line.substringBefore(':').trim()
            val value = line.substringAfter(':', "").trim().trim('\'', '"')
            if (!line.startsWith(" ")) section = key else out["$section.$key"] = value
        }
        return out
    }
}

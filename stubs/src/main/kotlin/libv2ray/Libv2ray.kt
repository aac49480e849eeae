// Stand-in for libv2ray, the Xray core packaged as a gomobile library (no registry serves it).
// Same package and calls as the app uses: Libv2ray.newCoreController(handler), CoreController
// startLoop(config, tunFd) / stopLoop() / isRunning, and the CoreCallbackHandler it reports to.
// It reads the JSON config it is given and fails on one it cannot read, as the core would; it
// reports start and stop through the handler. It opens no port and moves no traffic.
package libv2ray

import org.json.JSONException
import org.json.JSONObject

interface CoreCallbackHandler {
    fun startup(): Long
    fun shutdown(): Long
    fun onEmitStatus(l: Long, s: String?): Long
}

object Libv2ray {
    /** The config the last loop was started with (what the host's checks read). */
    @Volatile
    var lastConfig: String? = null
        private set

    fun newCoreController(handler: CoreCallbackHandler): CoreController = CoreController(handler)

    internal fun started(config: String) { lastConfig = config }
}

class CoreController internal constructor(private val handler: CoreCallbackHandler) {

    @Volatile
    var isRunning: Boolean = false
        private set

    /** Starts the core and returns; a config it cannot read throws, as the gomobile error does. */
    fun startLoop(config: String, tunFd: Int) {
        if (isRunning) return
        val summary = try {
            read(JSONObject(config))
        } catch (e: JSONException) {
            throw Exception("infra/conf: failed to read config: ${e.message}", e)
        }
        handler.startup()
        isRunning = true
        Libv2ray.started(config)
        handler.onEmitStatus(0, "Xray started: $summary")
    }

    fun stopLoop() {
        if (!isRunning) return
        isRunning = false
        handler.onEmitStatus(0, "Xray stopped")
    }

    /** Checks what the core needs from the config and describes it: inbounds and outbounds. */
    private fun read(json: JSONObject): String {
        val inbounds = json.getJSONArray("inbounds")
        val outbounds = json.getJSONArray("outbounds")
        if (outbounds.length() == 0) throw JSONException("no outbound")
        val parts = mutableListOf<String>()
        for (i in 0 until inbounds.length()) {
            val ib = inbounds.getJSONObject(i)
            parts.add("${ib.getString("protocol")} ${ib.optString("listen", "0.0.0.0")}:${ib.getInt("port")}")
        }
        for (i in 0 until outbounds.length()) {
            val ob = outbounds.getJSONObject(i)
            val protocol = ob.getString("protocol")
            if (protocol == "vless" || protocol == "vmess") {
                val server = ob.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
                if (server.optString("address").isEmpty()) throw JSONException("$protocol: address is not set")
                server.getJSONArray("users").getJSONObject(0).getString("id")
                parts.add("${ob.optString("tag")}=$protocol ${server.getString("address")}:${server.getInt("port")}")
            } else {
                parts.add("${ob.optString("tag")}=$protocol")
            }
        }
        json.optJSONObject("routing")?.optJSONArray("rules")?.let { parts.add("${it.length()} rules") }
        return parts.joinToString(", ")
    }
}

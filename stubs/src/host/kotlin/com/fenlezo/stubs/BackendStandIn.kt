// A stand-in for the app's billing and trial backend: the server behind NetworkModule's base URL
// (save_username.php, sbp.php, create_trial_key.php, r.php), which can't be had here.
// Billing answers unpaid (a payment stays waiting), trials are refused and r.php has no key.
// The app is pointed at it with -Dfenlezo.backend_url=<the URL start() gives>.
package com.fenlezo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

open class BackendStandIn {

    class Reply(val code: Int, val body: String)

    /** Usernames recorded by save_username.php, each with its tariff. */
    val usernames = ConcurrentHashMap<String, String>()

    open fun saveUsername(username: String, tariff: String): Reply {
        if (username.isEmpty() || tariff.isEmpty()) return Reply(400, "username and tariff are required")
        usernames[username] = tariff
        return Reply(200, "ok")
    }

    /** No payment ever arrives here: a recorded username waits, an unknown one is still pending. */
    open fun paymentStatus(username: String, tariff: String): Reply =
        Reply(200, if (usernames.containsKey(username)) """{"status":"waiting"}""" else """{"status":"pending_username"}""")

    open fun trialKey(fingerprint: String): Reply =
        Reply(200, """{"success":false,"error":"No trial key for this device"}""")

    open fun rawKey(code: String): Reply = Reply(404, "no key")

    private fun handle(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split('&').filter { '=' in it }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        val reply = when (exchange.requestURI.path.substringAfterLast('/')) {
            "save_username.php" -> saveUsername(query["username"].orEmpty(), query["tariff"].orEmpty())
            "sbp.php" -> paymentStatus(query["username"].orEmpty(), query["tariff"].orEmpty())
            "create_trial_key.php" -> trialKey(query["fingerprint"].orEmpty())
            "r.php" -> rawKey(query["code"].orEmpty())
            else -> Reply(404, "not found")
        }
        val bytes = reply.body.toByteArray()
        val type = if (reply.body.startsWith("{")) "application/json" else "text/plain; charset=utf-8"
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The backend whose answers the server gives. */
        @Volatile
        var backend = BackendStandIn()
        private var server: HttpServer? = null

        /**
         * Starts the server on 127.0.0.1 once and gives its base URL. The tests' port, 18081, is the
         * one pom.xml points the app at: NetworkModule reads its URL once per test JVM.
         */
        @Synchronized
        fun start(port: Int = 18081): String {
            val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).also {
                it.createContext("/") { exchange -> backend.handle(exchange) }
                it.start()
                server = it
            }
            return "http://127.0.0.1:${running.address.port}/"
        }
    }
}

fun main(args: Array<String>) {
    val url = BackendStandIn.start(args.firstOrNull()?.toInt() ?: 8081)
    println("Backend stand-in at $url (run the app with -Dfenlezo.backend_url=$url)")
}

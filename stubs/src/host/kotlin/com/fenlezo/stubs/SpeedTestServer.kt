// Stand-in for the public speed-test host and the ping targets SpeedTester uses, which no run may
// call. GET /__down?bytes=N sends N bytes, POST /__up reads the whole body it is sent and answers
// with its length, and a TCP port accepts the ping connects. SpeedTester reaches it through the
// settings fenlezo.speedtest_host (url) and fenlezo.ping_hosts (pingHost).
package com.fenlezo.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class SpeedTestServer(private val httpPort: Int = 0, private val pingPort: Int = 0) {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null
    private var pingSocket: ServerSocket? = null

    /** Value for fenlezo.speedtest_host. */
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    /** Value for fenlezo.ping_hosts. */
    val pingHost: String get() = "127.0.0.1:${pingSocket!!.localPort}"

    fun start(): SpeedTestServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", httpPort), 0)
        s.createContext("/__down") { ex ->
            val bytes = ex.requestURI.query.orEmpty().split("&")
                .firstOrNull { it.startsWith("bytes=") }?.substringAfter("=")?.toLongOrNull() ?: 0L
            ex.sendResponseHeaders(200, if (bytes > 0) bytes else -1)
            ex.responseBody.use { out ->
                val block = ByteArray(65536)
                var left = bytes
                while (left > 0) {
                    val n = minOf(left, block.size.toLong()).toInt()
                    out.write(block, 0, n)
                    left -= n
                }
            }
        }
        s.createContext("/__up") { ex ->
            var received = 0L
            ex.requestBody.use { input ->
                val buffer = ByteArray(65536)
                while (true) {
                    val n = input.read(buffer)
                    if (n == -1) break
                    received += n
                }
            }
            val body = "$received".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.start()
        server = s

        val ping = ServerSocket()
        ping.bind(InetSocketAddress("127.0.0.1", pingPort))
        pingSocket = ping
        Thread {
            while (!ping.isClosed) {
                try { ping.accept().close() } catch (e: Exception) { }
            }
        }.apply { isDaemon = true }.start()
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        pingSocket?.close()
        server = null
    }
}

/** Standalone: SpeedTestServer [httpPort] [pingPort]. */
fun main(args: Array<String>) {
    val server = SpeedTestServer(args.getOrNull(0)?.toInt() ?: 8091, args.getOrNull(1)?.toInt() ?: 8443).start()
    println("speed-test server: fenlezo.speedtest_host=${server.url} fenlezo.ping_hosts=${server.pingHost}")
}

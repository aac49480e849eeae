// Stand-in for the maker's update server, which can't be had. It serves one real APK file:
// GET /version answers {"version": "<version>", "size": <file length>}, GET /apk sends the file.
// UpdateChecker reaches it through the setting fenlezo.update_url (e.g. http://127.0.0.1:PORT).
package com.fenlezo.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class UpdateServer(private val version: String, private val apk: File, private val port: Int = 0) {

    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Base address for fenlezo.update_url. */
    val url: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): UpdateServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/version") { ex ->
            val body = """{"version":"$version","size":${apk.length()}}""".toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        s.createContext("/apk") { ex ->
            ex.responseHeaders.add("Content-Type", "application/vnd.android.package-archive")
            ex.sendResponseHeaders(200, apk.length())
            ex.responseBody.use { out -> apk.inputStream().use { it.copyTo(out) } }
        }
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }
}

/** Standalone: UpdateServer <version> <apk file> [port]. */
fun main(args: Array<String>) {
    if (args.size < 2) {
        System.err.println("usage: UpdateServer <version> <apk file> [port]")
        return
    }
    val server = UpdateServer(args[0], File(args[1]), args.getOrNull(2)?.toInt() ?: 8090).start()
    println("update server: ${server.url} (version ${args[0]}, ${File(args[1]).length()} bytes)")
}

/*
 * Measures ping, download speed and upload speed over the network, and reports every stage through
 * one callback. runTest runs three phases in order. measurePing times TCP connections to several
 * hosts, measureDownload reads HTTP responses from the speed host, and measureUpload posts
 * generated bytes to it. Each returns the average of its successful samples. Progress goes out as
 * new SpeedTestResult snapshots that carry the figures known so far and a fraction from 0 to 1.
 * The shared state is the onProgress callback and the isRunning flag, which stops a second run
 * from starting while one is in progress.
 */
package com.fenlezo.vpn

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Holds its state at object level, so every caller shares one callback and one running flag.
 */
object SpeedTester {

    /**
     * Each callback gets a whole new snapshot. Fields for phases not yet reached stay at their
     * zero defaults, so a UI can redraw from one value alone. pingMs is -1 when no ping host
     * answered.
     */
    data class SpeedTestResult(
        val pingMs: Float = 0f,
        val downloadMbps: Float = 0f,
        val uploadMbps: Float = 0f,
        val status: Status = Status.IDLE,
        val progress: Float = 0f,
        val currentPhase: String = "",
        val error: String? = null
    )

    /**
     * ERROR is used both for a cancelled run and for a failed one. IDLE also tags the refusal sent
     * when a test is already running.
     */
    enum class Status {
        IDLE, PING, DOWNLOAD, UPLOAD, DONE, ERROR
    }

    // ==================== Config ====================

    private const val MIN_DOWNLOAD_BYTES = 500_000L
    /**
     * Timeouts in milliseconds for the socket connect and for HttpURLConnection. The first
     * download URL overrides the read timeout with 15 seconds.
     */
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 30_000

    /**
     * Each host is probed on its port (443 unless given as host:port); the average uses only the
     * hosts that answered. The setting fenlezo.ping_hosts (comma-separated) replaces the list.
     */
    private val pingHosts get() = System.getProperty("fenlezo.ping_hosts")?.split(",") ?: listOf(
        "1.1.1.1",
        "8.8.8.8",
        "77.88.8.8"
    )

    /** Download/upload host; the setting fenlezo.speedtest_host replaces it. */
    private val speedHost get() = System.getProperty("fenlezo.speedtest_host", "https://speed.cloudflare.com")

    /**
     * Like the other getters here, this list is rebuilt on each access, so a changed system
     * property takes effect on the next run. The sizes are tried in list order (1 MiB, 10 MiB, 5
     * MiB), each as a separate request.
     */
    private val downloadUrls get() = listOf(
        "$speedHost/__down?bytes=1048576",
        "$speedHost/__down?bytes=10485760",
        "$speedHost/__down?bytes=5242880"
    )

    private val uploadUrl get() = "$speedHost/__up"

    // ==================== Callback ====================

    var onProgress: ((SpeedTestResult) -> Unit)? = null

    /**
     * Volatile so a thread other than the one running the test sees the flag's current value. Only
     * runTest changes it.
     */
    @Volatile
    var isRunning = false
        private set

    // ==================== Main Test ====================

    /**
     * Запускаем полный тест скорости
     * @param scope корутин-скоуп для отмены
     * Результаты передаются через onProgress callback
     */
    suspend fun runTest(scope: CoroutineScope) {
        // A call made while a test runs gets an error snapshot and returns without touching the
        // flag, so the first run's finally block still clears it.
        if (isRunning) {
            onProgress?.invoke(SpeedTestResult(error = "Тест уже выполняется"))
            return
        }
        isRunning = true
        onProgress?.invoke(SpeedTestResult(status = Status.IDLE, progress = 0f))

        var pingMs = 0f
        var downloadMbps = 0f
        var uploadMbps = 0f

        try {
            // === Phase 1: PING ===
            onProgress?.invoke(
                SpeedTestResult(status = Status.PING, progress = 0.05f, currentPhase = "ping")
            )

            // Can be -1 when no host answered. The test still goes on to the download phase.
            pingMs = measurePing()

            onProgress?.invoke(
                SpeedTestResult(pingMs = pingMs, status = Status.PING, progress = 0.15f, currentPhase = "ping")
            )

            // === Phase 2: DOWNLOAD ===
            onProgress?.invoke(
                SpeedTestResult(pingMs = pingMs, status = Status.DOWNLOAD, progress = 0.2f, currentPhase = "download")
            )

            // The lambda pushes partial speeds as they arrive. downloadMbps itself is only
            // assigned after measureDownload returns.
            downloadMbps = measureDownload(scope) { speed ->
                onProgress?.invoke(
                    SpeedTestResult(
                        pingMs = pingMs,
                        downloadMbps = speed,
                        status = Status.DOWNLOAD,
                        progress = 0.2f + minOf(speed / maxOf(downloadMbps, 1f), 1f) * 0.35f,
                        currentPhase = "download"
                    )
                )
            }

            // Sets progress to 0.55, the end of the download band, whatever the partial reports
            // showed.
            onProgress?.invoke(
                SpeedTestResult(pingMs = pingMs, downloadMbps = downloadMbps, status = Status.DOWNLOAD, progress = 0.55f, currentPhase = "download")
            )

            // === Phase 3: UPLOAD ===
            onProgress?.invoke(
                SpeedTestResult(pingMs = pingMs, downloadMbps = downloadMbps, status = Status.UPLOAD, progress = 0.6f, currentPhase = "upload")
            )

            // Upload partial reports carry the final download figure, which is known by this
            // point.
            uploadMbps = measureUpload(scope) { speed ->
                onProgress?.invoke(
                    SpeedTestResult(
                        pingMs = pingMs,
                        downloadMbps = downloadMbps,
                        uploadMbps = speed,
                        status = Status.UPLOAD,
                        progress = 0.6f + minOf(speed / maxOf(uploadMbps, 1f), 1f) * 0.35f,
                        currentPhase = "upload"
                    )
                )
            }

            // === Done ===
            onProgress?.invoke(
                SpeedTestResult(pingMs = pingMs, downloadMbps = downloadMbps, uploadMbps = uploadMbps, status = Status.DONE, progress = 1f, currentPhase = "done")
            )

        } catch (e: CancellationException) {
            // A cancelled run reports no figures. The general error branch below keeps the figures
            // measured before the failure.
            onProgress?.invoke(SpeedTestResult(status = Status.ERROR, error = "Тест отменён"))
        } catch (e: Exception) {
            onProgress?.invoke(
                SpeedTestResult(pingMs = pingMs, downloadMbps = downloadMbps, uploadMbps = uploadMbps, status = Status.ERROR, error = "Ошибка: ${e.message}")
            )
        } finally {
            // Runs on every exit path, including cancellation, so the next runTest call is
            // accepted.
            isRunning = false
        }
    }

    // ==================== Ping ====================

    private suspend fun measurePing(): Float {
        val results = mutableListOf<Float>()

        for (host in pingHosts) {
            // Each host gets up to three tries, 100 ms apart. The first positive time counts, and
            // the remaining tries are skipped.
            for (attempt in 0 until 3) {
                val ms = pingHost(host)
                if (ms > 0) {
                    results.add(ms)
                    break
                }
                delay(100)
            }
        }

        // Example: hosts at 12 ms, 20 ms and one unreachable give (12+20)/2 = 16 ms. If every host
        // fails the result is -1, which formatPing shows as a dash.
        return if (results.isEmpty()) -1f else results.average().toFloat()
    }

    private suspend fun pingHost(host: String): Float {
        // The blocking socket connect runs on the IO dispatcher. Any failure, including a port
        // string that is not a number, returns -1, so measurePing moves on to its next try.
        return withContext(Dispatchers.IO) {
            try {
                val startNano = System.nanoTime()
                val socket = java.net.Socket()
                // Measures TCP connect time to port 443 (or the host's own :port), not an ICMP
                // echo, so the figure includes the connection handshake.
                socket.connect(java.net.InetSocketAddress(host.substringBefore(':'), host.substringAfter(':', "443").toInt()), CONNECT_TIMEOUT_MS)
                // Nanoseconds divided by 1,000,000 give milliseconds, e.g. 23,400,000 ns → 23.4
                // ms.
                val elapsedNano = System.nanoTime() - startNano
                socket.close()
                elapsedNano / 1_000_000f
            } catch (e: Exception) {
                -1f
            }
        }
    }

    // ==================== Download ====================

    private suspend fun measureDownload(scope: CoroutineScope, onPartial: (Float) -> Unit): Float {
        val speeds = mutableListOf<Float>()

        // A URL that fails only loses its own sample. The loop moves on to the next one.
        for ((index, urlStr) in downloadUrls.withIndex()) {
            val url = URL(urlStr)
            val connection = withContext(Dispatchers.IO) { url.openConnection() as HttpURLConnection }

            connection.connectTimeout = CONNECT_TIMEOUT_MS
            connection.readTimeout = if (index == 0) 15_000 else READ_TIMEOUT_MS
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "SmartVPN-SpeedTest/1.0")
            connection.instanceFollowRedirects = true

            try {
                withContext(Dispatchers.IO) {
                    connection.connect()
                    val responseCode = connection.responseCode
                    // Any status other than 200 throws a plain Exception, and the URL is handled
                    // as failed.
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        throw Exception("HTTP $responseCode")
                    }

                    val input = connection.inputStream
                    val buffer = ByteArray(8192)
                    var totalBytes = 0L
                    val startNano = System.nanoTime()
                    var lastReportTime = startNano
                    var lastReportBytes = 0L

                    while (true) {
                        val bytesRead = input.read(buffer)
                        if (bytesRead == -1) break
                        // Checked after each read, so a cancelled scope stops the transfer at the
                        // next buffer. The exception is rethrown below up to runTest.
                        if (!scope.isActive) throw CancellationException()

                        totalBytes += bytesRead

                        val nowNano = System.nanoTime()
                        // A partial speed covers only the bytes read since the last report, once
                        // more than half a second has passed. E.g. 625,000 bytes over 0.5 s →
                        // 625,000×8/0.5/1,000,000 = 10 Mbps.
                        if (nowNano - lastReportTime > 500_000_000L) {
                            val partialBytes = totalBytes - lastReportBytes
                            val partialSec = (nowNano - lastReportTime) / 1_000_000_000f
                            if (partialSec > 0 && partialBytes > 0) {
                                val mbps = (partialBytes * 8f / partialSec) / 1_000_000f
                                onPartial(mbps)
                            }
                            lastReportTime = nowNano
                            lastReportBytes = totalBytes
                        }
                    }

                    val elapsedSec = (System.nanoTime() - startNano) / 1_000_000_000f
                    // The overall speed uses the whole transfer time, and a body under 500,000
                    // bytes adds no sample. E.g. 10,485,760 bytes in 4 s → about 20.97 Mbps.
                    if (elapsedSec > 0 && totalBytes >= MIN_DOWNLOAD_BYTES) {
                        val mbps = (totalBytes * 8f / elapsedSec) / 1_000_000f
                        speeds.add(mbps)
                    }

                    input.close()
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancellation is not swallowed by the catch below as just
                // another failed URL.
                throw e
            } catch (e: Exception) {
                // Пробуем следующий URL
            } finally {
                // Disconnects whether the read succeeded, failed or was cancelled.
                connection.disconnect()
            }
        }

        // The mean of the samples that passed. It is 0 when none did, so a total failure shows as
        // 0 Mbps rather than as an error.
        return if (speeds.isEmpty()) 0f else speeds.average().toFloat()
    }

    // ==================== Upload ====================

    private suspend fun measureUpload(scope: CoroutineScope, onPartial: (Float) -> Unit): Float {
        // 2,097,152 bytes (2 MiB) written as 256 chunks of 8192 bytes, unless the four-second
        // limit stops the loop earlier.
        val uploadDataSize = 2_097_152
        val fakeData = ByteArray(8192) { 65 } // "A" x 8192

        val speeds = mutableListOf<Float>()

        // Up to two attempts; the loop ends after the first attempt that yields a sample.
        for (attempt in 0 until 2) {
            // Kept outside the block so a failed attempt still disconnects, as download does.
            var opened: HttpURLConnection? = null
            try {
                withContext(Dispatchers.IO) {
                    val url = URL(uploadUrl)
                    val connection = (url.openConnection() as HttpURLConnection).also { opened = it }

                    connection.connectTimeout = CONNECT_TIMEOUT_MS
                    connection.readTimeout = READ_TIMEOUT_MS
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("User-Agent", "SmartVPN-SpeedTest/1.0")
                    connection.setRequestProperty("Content-Type", "application/octet-stream")
                    // A chunk length of 0 lets HttpURLConnection pick its default chunk size, so
                    // the body is streamed instead of being buffered whole before sending.
                    connection.setChunkedStreamingMode(0)
                    connection.instanceFollowRedirects = true

                    connection.connect()
                    val output = connection.outputStream
                    val startNano = System.nanoTime()
                    var totalSent = 0L
                    var lastReportTime = startNano
                    var lastReportBytes = 0L

                    // When the scope stops being active, the loop simply ends. The body sent so
                    // far is still closed and timed below.
                    while (totalSent < uploadDataSize && scope.isActive) {
                        val remaining = (uploadDataSize - totalSent).toInt()
                        val toWrite = minOf(fakeData.size, remaining)
                        output.write(fakeData, 0, toWrite)
                        totalSent += toWrite

                        val nowNano = System.nanoTime()
                        // The same half-second partial report as in download, based on the bytes
                        // written since the last report.
                        if (nowNano - lastReportTime > 500_000_000L) {
                            val elapsedSec = (nowNano - startNano) / 1_000_000_000f
                            val partialBytes = totalSent - lastReportBytes
                            val partialSec = (nowNano - lastReportTime) / 1_000_000_000f
                            if (partialSec > 0 && partialBytes > 0) {
                                val mbps = (partialBytes * 8f / partialSec) / 1_000_000f
                                onPartial(mbps)
                            }
                            lastReportTime = nowNano
                            lastReportBytes = totalSent

                            // The four-second cap is checked only at report time, so an attempt
                            // can run a little past four seconds.
                            if (elapsedSec >= 4f) break
                        }
                    }

                    output.flush()
                    output.close()

                    // Reading the status completes the request and waits for the server's reply,
                    // so the time measured below includes that wait.
                    connection.responseCode
                    connection.inputStream?.close()

                    val elapsedSec = (System.nanoTime() - startNano) / 1_000_000_000f
                    // The same 500,000-byte floor as download. E.g. the full 2,097,152 bytes in 2
                    // s → about 8.39 Mbps.
                    if (elapsedSec > 0 && totalSent >= MIN_DOWNLOAD_BYTES) {
                        val mbps = (totalSent * 8f / elapsedSec) / 1_000_000f
                        speeds.add(mbps)
                    }

                    connection.disconnect()
                }

                // A successful first attempt skips the second.
                if (speeds.isNotEmpty()) break
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Пропускаем
            } finally {
                // Covers attempts that threw before reaching the disconnect inside the block.
                opened?.disconnect()
            }
        }

        // Returns 0 when both attempts failed or each sent fewer than 500,000 bytes.
        return if (speeds.isEmpty()) 0f else speeds.average().toFloat()
    }

    // ==================== Helpers ====================

    /**
     * Форматирует скорость в читаемый вид
     */
    fun formatSpeed(mbps: Float): String {
        // The number of decimals depends on size: 0.456 → "0.5", 5.678 → "5.68", 42.37 → "42.4".
        // String.format uses the default locale, so the decimal separator may be a comma.
        return when {
            mbps <= 0 -> "0"
            mbps < 1 -> "%.1f".format(mbps)
            mbps < 10 -> "%.2f".format(mbps)
            else -> "%.1f".format(mbps)
        }
    }

    /**
     * Форматирует пинг
     */
    fun formatPing(ms: Float): String {
        // Zero and the -1 from a failed measurePing both show as a dash. Other values are rounded
        // to whole milliseconds, e.g. 23.6 → "24".
        return when {
            ms <= 0 -> "—"
            ms < 10 -> "%.0f".format(ms)
            else -> "%.0f".format(ms)
        }
    }
}

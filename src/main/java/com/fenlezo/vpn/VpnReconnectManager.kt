/*
 * Runs at most one VPN reconnect attempt at a time in response to network switches, network
 * restores or manual requests, calling the supplied onReconnect callback on an IO coroutine. Each
 * public trigger goes through scheduleReconnect, which drops requests that come too soon or while
 * an attempt is running, and replaces any job still waiting. That job waits, calls onReconnect,
 * and on failure grows the backoff and makes one retry. The backoff, the last-attempt time and the
 * in-progress flag carry over between jobs.
 */
package com.fenlezo.vpn

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class VpnReconnectManager(
    private val onReconnect: suspend () -> Boolean,
) {
    companion object {
        private const val TAG = "SmartVPN.Reconnect"
        private const val INITIAL_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 60_000L
        private const val BACKOFF_MULTIPLIER = 2.0
        private const val DEBOUNCE_MS = 3_000L
    }

    private var isEnabled = true
    
    /**
     * Doubles after each failed call, capped at MAX_BACKOFF_MS: 1000 becomes 2000, then 4000, and
     * 32000 becomes 60000 instead of 64000. It resets to 1000 on success or on a manual request.
     */
    private var currentBackoffMs = INITIAL_BACKOFF_MS
    
    /**
     * Stamped when an attempt actually starts, after the wait, not when it is scheduled. The
     * debounce check measures from this time.
     */
    private var lastReconnectAttemptMs = 0L
    
    /**
     * True only while onReconnect is running. During a job's initial wait it stays false, so a new
     * trigger cancels and replaces the waiting job.
     */
    @Volatile var isReconnectInProgress = false
        private set
    
    val isAutoReconnectEnabled: Boolean get() = isEnabled

    private var reconnectJob: Job? = null
    /**
     * The SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun onNetworkSwitched(oldType: String, newType: String) {
        if (!isEnabled) {
            Log.i(TAG, "Auto-reconnect disabled, skipping network switch: $oldType -> $newType")
            return
        }
        
        Log.i(TAG, "Network switch detected: $oldType -> $newType, scheduling reconnect")
        scheduleReconnect(delayMs = 2_000, reason = "network_switch")
    }

    fun onNetworkRestored(networkType: String) {
        if (!isEnabled) {
            Log.i(TAG, "Auto-reconnect disabled, skipping restore on $networkType")
            return
        }
        
        Log.i(TAG, "Network restored: $networkType, scheduling reconnect")
        scheduleReconnect(delayMs = 1_000, reason = "network_restored")
    }

    /**
     * Passing 0 exempts this call from the debounce, although the job still waits 1500 ms.
     */
    fun reconnectNow() {
        Log.i(TAG, "Manual reconnect requested")
        scheduleReconnect(delayMs = 0, reason = "manual")
    }

    fun setEnabled(enabled: Boolean) {
        isEnabled = enabled
        Log.i(TAG, "Auto-reconnect ${if (enabled) "enabled" else "disabled"}")
        if (!enabled) {
            cancelPending()
        }
    }

    fun cancelPending() {
        reconnectJob?.cancel()
        reconnectJob = null
        Log.d(TAG, "Pending reconnect cancelled")
    }

    fun destroy() {
        cancelPending()
        scope.cancel()
    }

    /**
     * For example, if the last attempt started 2000 ms ago, a network switch is dropped because
     * 2000 < 3000.
     */
    private fun scheduleReconnect(delayMs: Long, reason: String) {
        val now = System.currentTimeMillis()
        if (now - lastReconnectAttemptMs < DEBOUNCE_MS && delayMs > 0) {
            Log.d(TAG, "Debounced: last attempt was ${now - lastReconnectAttemptMs}ms ago (< ${DEBOUNCE_MS}ms)")
            return
        }

        if (isReconnectInProgress) {
            Log.d(TAG, "Reconnect already in progress, skipping (reason=$reason)")
            return
        }

        // Drops a job that is still in its wait phase, so only the newest trigger's delay and
        // reason apply.
        cancelPending()

        reconnectJob = scope.launch {
            try {
                val effectiveDelay = if (reason == "manual") {
                    currentBackoffMs = INITIAL_BACKOFF_MS
                    1500L
                } else delayMs
                
                if (effectiveDelay > 0) {
                    Log.d(TAG, "Waiting ${effectiveDelay}ms before reconnect (reason=$reason, backoff=${currentBackoffMs}ms)")
                    delay(effectiveDelay)
                }

                // Stamped before the call so that triggers arriving during the attempt are
                // debounced.
                lastReconnectAttemptMs = System.currentTimeMillis()
                Log.i(TAG, "Attempting reconnect (backoff=${currentBackoffMs}ms, reason=$reason)")
                isReconnectInProgress = true

                val success = onReconnect()
                if (success) {
                    Log.i(TAG, "Reconnect SUCCESS, resetting backoff")
                    currentBackoffMs = INITIAL_BACKOFF_MS
                } else {
                    // For example, a failure at 1000 ms waits 2000 ms and retries. If the retry
                    // also fails, the backoff becomes 4000 for the next job.
                    Log.w(TAG, "Reconnect FAILED, backoff ${currentBackoffMs}ms -> ${(currentBackoffMs * BACKOFF_MULTIPLIER).toLong().coerceAtMost(MAX_BACKOFF_MS)}ms")
                    currentBackoffMs = (currentBackoffMs * BACKOFF_MULTIPLIER).toLong().coerceAtMost(MAX_BACKOFF_MS)
                    if (isEnabled) {
                        Log.i(TAG, "Scheduling retry in ${currentBackoffMs}ms")
                        delay(currentBackoffMs)
                        // Checked again because setEnabled(false) may have come during the wait.
                        // Each job retries only once, so later retries need a new trigger.
                        if (isActive && isEnabled) {
                            val retrySuccess = onReconnect()
                            if (retrySuccess) {
                                Log.i(TAG, "Retry SUCCESS, resetting backoff")
                                currentBackoffMs = INITIAL_BACKOFF_MS
                            } else {
                                Log.w(TAG, "Retry also FAILED, backoff at ${currentBackoffMs}ms")
                                currentBackoffMs = (currentBackoffMs * BACKOFF_MULTIPLIER).toLong().coerceAtMost(MAX_BACKOFF_MS)
                            }
                        }
                    }
                }
            } catch (e: CancellationException) {
                Log.d(TAG, "Reconnect job cancelled")
            } catch (e: Exception) {
                Log.e(TAG, "Reconnect error: ${e.message}", e)
            } finally {
                // Cleared after success, failure, error or cancellation alike, so later triggers
                // are not blocked.
                isReconnectInProgress = false
            }
        }
    }
}

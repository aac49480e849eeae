/*
 * Wraps payment and trial-key server calls for a screen and reports outcomes through callbacks.
 * registerUsername, checkPayment and requestTrialKey each launch a coroutine on the IO dispatcher
 * and switch to Main before invoking any callback. checkPayment stores its polling coroutine in
 * checkJob so that a new check or cancelCheck can stop the running loop. Once a server status
 * reports payment, the code extracts a code from the returned link and exchanges it for a raw key
 * via getRawKey.
 */
package com.fenlezo.ui.payment

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenlezo.data.remote.ApiService
import com.fenlezo.data.remote.NetworkModule
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PaymentViewModel : ViewModel() {

    /**
     * A single ApiService taken from NetworkModule serves every request in this view model.
     */
    private val api: ApiService = NetworkModule.api

    /**
     * Reports true only when the HTTP call succeeds and the trimmed body equals "ok"; any thrown
     * exception yields false.
     */
    fun registerUsername(username: String, tariff: String, onResult: (Boolean) -> Unit) {
        viewModelScope.launch(Dispatchers.IO) {
            val success = try {
                val response = api.registerUsername(username, tariff)
                // A null body makes the comparison false rather than throwing.
                response.isSuccessful && response.body()?.trim() == "ok"
            } catch (e: Exception) {
                false
            }
            withContext(Dispatchers.Main) {
                onResult(success)
            }
        }
    }

    /**
     * Holds the one active polling coroutine; it is shared by checkPayment and cancelCheck.
     */
    private var checkJob: Job? = null

    /**
     * Polls the server every 3 seconds until payment is confirmed (paid/already_used),
     * expired, fails, or max retries (~5 min) are reached.
     * Once paid — fetches the actual key by its code.
     */
    fun checkPayment(
        username: String,
        tariff: String,
        onUpdate: (status: String) -> Unit,
        onResult: (PaymentResult) -> Unit
    ) {
        // Stops any earlier poll first, so two loops never deliver results for the same view
        // model.
        checkJob?.cancel()
        checkJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                // 100 attempts with a 3000 ms delay after each gives 300 seconds, matching the
                // five-minute bound.
                val maxAttempts = 100 // ~5 minutes
                var attempt = 0
                while (attempt < maxAttempts) {
                    val response = api.checkPayment(username, tariff)
                    if (response.isSuccessful) {
                        val body = response.body()
                        when (body?.status) {
                            "paid", "already_used" -> {
                                // Extract key code from the link's "code=" parameter
                                val link = body.link
                                if (link != null) {
                                    // Takes everything after the first "code=", so "x?code=abc"
                                    // gives "abc"; with no marker the result is empty and the
                                    // Error branch below runs.
                                    val code = link.substringAfter("code=", "")
                                    if (code.isNotEmpty()) {
                                        // Fetch the actual raw VLESS key
                                        val rawResponse = api.getRawKey(code)
                                        // A failed raw-key request leaves realKey null, which
                                        // selects the fallback branch.
                                        val realKey = if (rawResponse.isSuccessful) {
                                            rawResponse.body()?.trim()
                                        } else null

                                        withContext(Dispatchers.Main) {
                                            if (realKey != null && realKey.startsWith("vless://")) {
                                                // The name is the text after the last '#', so a key
                                                // ending "#Main" is named "Main"; with no '#' it is
                                                // empty.
                                                val name = realKey.substringAfterLast("#", "")
                                                onResult(PaymentResult.Success(realKey, code, name))
                                            } else {
                                                // Fallback: try to use the link directly
                                                onResult(PaymentResult.Success(link, code, ""))
                                            }
                                        }
                                        return@launch
                                    }
                                }
                                // No link/code to fetch the key with
                                withContext(Dispatchers.Main) {
                                    // Reached when a paid status has no link or the link has no
                                    // code.
                                    onResult(PaymentResult.Error("Key created but link empty"))
                                }
                                return@launch
                            }
                            "expired" -> {
                                withContext(Dispatchers.Main) {
                                    onResult(PaymentResult.Error("Time expired"))
                                }
                                return@launch
                            }
                            "waiting", "pending_username" -> {
                                withContext(Dispatchers.Main) {
                                    // The elapsed time is estimated from the attempt count, so
                                    // attempt 4 shows "12 sec".
                                    onUpdate("Waiting payment... (${attempt * 3} sec)")
                                }
                            }
                            else -> {
                                withContext(Dispatchers.Main) {
                                    onResult(PaymentResult.Error(body?.message ?: "Unknown error"))
                                }
                                return@launch
                            }
                        }
                    } else {
                        // A non-successful HTTP response still counts as an attempt and polling
                        // continues.
                        withContext(Dispatchers.Main) {
                            onUpdate("Network error, retry...")
                        }
                    }
                    attempt++
                    delay(3000L)
                }
                // Runs only after all attempts end without a final status.
                withContext(Dispatchers.Main) {
                    onResult(PaymentResult.Timeout)
                }
            } catch (e: Exception) {
                // An exception thrown inside the loop ends polling at once with an Error, unlike a
                // non-successful response, which is retried.
                withContext(Dispatchers.Main) {
                    onResult(PaymentResult.Error("Error: ${e.message}"))
                }
            }
        }
    }

    /**
     * Clearing the field after cancelling means the next checkPayment has no job to cancel.
     */
    fun cancelCheck() {
        checkJob?.cancel()
        checkJob = null
    }

    /**
     * Requests a trial key by fingerprint.
     */
    fun requestTrialKey(fingerprint: String, onResult: (PaymentResult) -> Unit) {
        // Unlike checkPayment, this request is not tracked in checkJob and cannot be cancelled
        // through cancelCheck.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val response = api.getTrialKey(fingerprint)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body?.success == true && body.link != null) {
                        // The code is derived from the link the same way as in checkPayment.
                        val code = body.link.substringAfter("code=", "")
                        // Fetch the real VLESS key
                        val rawResponse = api.getRawKey(code)
                        // When the raw-key request fails, the link is used instead.
                        val realKey = if (rawResponse.isSuccessful) rawResponse.body()?.trim()
                                      else body.link // fallback to link
                        val name = if (realKey != null && realKey.startsWith("vless://"))
                                       realKey.substringAfterLast("#", "") else ""

                        withContext(Dispatchers.Main) {
                            if (realKey != null && realKey.startsWith("vless://")) {
                                onResult(PaymentResult.Success(realKey, code, name))
                            } else {
                                onResult(PaymentResult.Error("Invalid key received"))
                            }
                        }
                    } else {
                        withContext(Dispatchers.Main) {
                            // The server's error text is shown when present, otherwise a generic
                            // message.
                            onResult(PaymentResult.Error(body?.error ?: "Unknown error"))
                        }
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        // A non-successful HTTP response is reported once, without retrying.
                        onResult(PaymentResult.Error("Network error"))
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    onResult(PaymentResult.Error("Error: ${e.message}"))
                }
            }
        }
    }
}

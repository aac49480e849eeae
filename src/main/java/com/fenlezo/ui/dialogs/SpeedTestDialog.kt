/*
 * Runs a network speed test through SpeedTester and shows its live state as a gauge, a progress
 * bar, a ping line, an error line and a final result row. SpeedTester reports each new
 * SpeedTestResult through its onProgress callback. The callback writes the result into local
 * Compose state, and that triggers recomposition. Nothing runs when the dialog opens; the start
 * button launches SpeedTester.runTest in a coroutine. That Job is kept in state so that closing,
 * cancelling or leaving the composition can stop it. showResults becomes true on a DONE or ERROR
 * report and changes the start button's label.
 */
package com.fenlezo.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.fenlezo.ui.components.GlassDialog
import com.fenlezo.ui.components.SpeedGauge
import com.fenlezo.ui.components.SpeedTestResultRow
import com.fenlezo.ui.components.SpeedTesterFormat
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.ThemedTitleWithClose
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.vpn.SpeedTester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Speed test dialog with animated gauge + progress bar.

@Composable
fun SpeedTestDialog(onDismiss: () -> Unit) {
    // Holds the latest snapshot reported by SpeedTester and starts as a default SpeedTestResult.
    var result by remember { mutableStateOf(SpeedTester.SpeedTestResult()) }
    var showResults by remember { mutableStateOf(false) }
    // Stays null until the first start, so the ?.cancel() calls do nothing if the dialog is closed
    // before any run.
    var testJob by remember { mutableStateOf<Job?>(null) }

    // Reset state
    LaunchedEffect(Unit) {
        result = SpeedTester.SpeedTestResult()
        showResults = false
    }

    // Only one progress listener exists at a time because it is a single property on SpeedTester.
    // Clearing it on dispose stops updates from reaching a dialog that has left the composition;
    // a dismiss by back or an outside tap also stops the running test there.
    DisposableEffect(Unit) {
        // Each report replaces the whole result; a DONE or ERROR status also sets showResults,
        // which changes the idle button to "Повторить".
        SpeedTester.onProgress = { r ->
            result = r
            if (r.status == SpeedTester.Status.DONE || r.status == SpeedTester.Status.ERROR) {
                showResults = true
            }
        }
        onDispose {
            testJob?.cancel()
            SpeedTester.onProgress = null
        }
    }

    // Read from SpeedTester on each recomposition; it chooses between the progress bar with the
    // cancel button and the start button.
    val isRunning = SpeedTester.isRunning
    val currentPhase = SpeedTesterFormat.phaseLabel(result.status)
    // The gauge follows the active phase and falls back to the download speed after DONE. For
    // example, 42.5 down and 10 up shows 42.5 once finished, and PING or ERROR shows 0.
    val gaugeValue = when (result.status) {
        SpeedTester.Status.DOWNLOAD -> result.downloadMbps
        SpeedTester.Status.UPLOAD -> result.uploadMbps
        SpeedTester.Status.DONE -> result.downloadMbps
        else -> 0f
    }
    // The arrow marks which direction the gauge value belongs to; the finished state uses a plain
    // unit because it shows download.
    val gaugeLabel = when (result.status) {
        SpeedTester.Status.DOWNLOAD -> "Mbps ↓"
        SpeedTester.Status.UPLOAD -> "Mbps ↑"
        SpeedTester.Status.DONE -> "Mbps"
        else -> "Mbps"
    }

    GlassDialog(onDismiss = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Cancels the test and detaches the listener before dismissing. Keying on onDismiss
            // rebuilds the lambda if the caller passes a new callback.
            val onClose = remember(onDismiss) {
                {
                    testJob?.cancel()
                    SpeedTester.onProgress = null
                    onDismiss()
                }
            }
            ThemedTitleWithClose(
                "Тест скорости",
                onClose = onClose,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 15.sp,
            )
            Spacer(Modifier.height(6.dp))
            // Speed gauge
            SpeedGauge(
                value = gaugeValue, maxValue = 100f,
                label = gaugeLabel,
                subtitle = currentPhase,
                modifier = Modifier.fillMaxWidth(0.5f),
            )
            // Animated progress bar
            if (isRunning) {
                Spacer(Modifier.height(6.dp))
                Box(
                    modifier = Modifier.fillMaxWidth().height(3.dp)
                        .clip(RoundedCornerShape(2.dp))
                        .background(Color(0xFF00FF00).copy(alpha = 0.15f)),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // The filled width is result.progress as a fraction of the track, so 0.25
                    // fills a quarter of the bar.
                    Box(
                        modifier = Modifier.fillMaxWidth(fraction = result.progress)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(2.dp))
                            .background(Color(0xFF00FF00).copy(alpha = 0.6f)),
                    )
                }
            }
            // Results (finished gauge)
            if (showResults && result.status == SpeedTester.Status.DONE) {
                // Only a DONE result gets the result row; ERROR also sets showResults but shows
                // just the error text below.
                Spacer(Modifier.height(24.dp))
                SpeedTestResultRow(
                    pingMs = result.pingMs,
                    downloadMbps = result.downloadMbps,
                    uploadMbps = result.uploadMbps,
                )
            }
            // Live ping info
            if (!showResults && result.pingMs > 0f && result.status == SpeedTester.Status.PING) {
                // Shown only during the PING phase after a positive ping has arrived and before
                // any finished result.
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "⏱ Пинг: ${SpeedTesterFormat.formatPing(result.pingMs)} мс",
                    color = ThemeFontColor.color,
                    fontSize = 12.sp,
                )
            }
            // Error
            result.error?.let { err ->
                Spacer(Modifier.height(4.dp))
                // Shown whenever the result carries an error, whatever the status.
                Text(
                    text = err,
                    color = Color(0xFFFF4444),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // Buttons
            Spacer(Modifier.height(10.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                if (isRunning) {
                    // Performs the same steps as onClose, so cancelling closes the dialog instead
                    // of returning it to the idle state.
                    val onCancel = remember(onDismiss) {
                        {
                            testJob?.cancel()
                            SpeedTester.onProgress = null
                            onDismiss()
                        }
                    }
                    ThemedButton(
                        text = "Отмена",
                        onClick = onCancel,
                        textColor = Color(0xFFFF4444),
                    )
                } else {
                    val btnText = if (showResults) "Повторить" else "Запустить тест"
                    // Remembered without keys; the lambda writes through the state delegates, so
                    // it keeps working across recompositions.
                    val onStartTest = remember {
                        {
                            // Clears the previous run first so that old speeds and the result row
                            // vanish as soon as a repeat starts.
                            result = SpeedTester.SpeedTestResult()
                            showResults = false
                            // The Main-thread scope is created here and not tied to the
                            // composition, so only the stored Job lets close and dispose stop the
                            // test.
                            testJob = CoroutineScope(Dispatchers.Main).launch {
                                SpeedTester.runTest(this)
                            }
                        }
                    }
                    ThemedButton(
                        text = btnText,
                        onClick = onStartTest,
                        modifier = Modifier.height(48.dp),
                    )
                }
            }
        }
    }
}

package com.fenlezo.ui.components

import androidx.compose.runtime.State
import kotlinx.coroutines.delay

/** Release + flip on pointer-up with a 200ms hold so the press beat reads
 *  before the state flip lands.
 *
 *  The trailing `delay(30)` yields a frame before the checked state is
 *  flipped.
 */
internal class LiquidGlassToggleReleaseDelayed(
    private val onCheckedChange: (Boolean) -> Unit,
    private val currentChecked: State<Boolean>,
) {
    suspend fun release() {
        delay(200)
        delay(30)
        // Reads the checked state after the 230ms wait, so the flip inverts the latest value.
        onCheckedChange(!currentChecked.value)
    }
}

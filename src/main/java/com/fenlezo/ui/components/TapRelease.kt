/*
 * Waits 230 ms in total, then calls onClick if enabled and not connecting.
 */
package com.fenlezo.ui.components

import kotlinx.coroutines.delay

suspend fun tapRelease(
    enabled: Boolean,
    isConnecting: Boolean,
    onClick: () -> Unit,
) {
    delay(200)
    delay(30)
    if (enabled && !isConnecting) onClick()
}

/*
 * Waits a fixed 160 ms, then runs the given click callback once.
 */
package com.fenlezo.ui.components

import kotlinx.coroutines.delay

private suspend fun delayThenClick(onClick: () -> Unit) {
	delay(160L)
	onClick()
}

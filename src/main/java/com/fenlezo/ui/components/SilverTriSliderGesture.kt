/*
 * Maps a press-and-drag across the control's width to one of three routes, on first down and on
 * each later move of that pointer. A route is reported through onChange, with a haptic tick, only
 * when it differs from the current state, so drags within one third stay silent.
 */
package com.fenlezo.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import com.fenlezo.data.SplitTunnelConfig.AppRoute

internal suspend fun AwaitPointerEventScope.silverTriSliderGesture(
    haptic: HapticFeedback,
    onChange: (AppRoute) -> Unit,
    currentValue: State<AppRoute>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    applyRoute(haptic, onChange, currentValue, routeForX(down.position.x, size.width.toFloat()))
    var event = awaitPointerEvent()
    while (true) {
        // Only the first pointer is followed; if it leaves the event, the gesture ends.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        applyRoute(haptic, onChange, currentValue, routeForX(change.position.x, size.width.toFloat()))
        event = awaitPointerEvent()
    }
}

// Splits the width into thirds: left VPN, middle RECOMMENDED, right DIRECT.
private fun routeForX(x: Float, w: Float): AppRoute {
    // Clamping keeps drags past an edge on the end routes, e.g. x=150, w=120 gives f=1, so DIRECT.
    val f = (x / w).coerceIn(0f, 1f)
    return when {
        f < 1f / 3f -> AppRoute.VPN
        f > 2f / 3f -> AppRoute.DIRECT
        else -> AppRoute.RECOMMENDED
    }
}

private fun applyRoute(
    haptic: HapticFeedback,
    onChange: (AppRoute) -> Unit,
    currentValue: State<AppRoute>,
    route: AppRoute
) {
    // Reading the state's latest value stops repeated moves inside one third from firing again.
    if (route != currentValue.value) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        onChange(route)
    }
}

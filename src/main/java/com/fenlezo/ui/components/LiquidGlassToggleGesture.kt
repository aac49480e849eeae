package com.fenlezo.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.hypot

/**
 * Detector de gestos do [LiquidGlassToggle]: agarrar (press) → segurar/magnetizar → soltar.
 *
 * Função de extensão de [AwaitPointerEventScope] que executa o ciclo completo de UM toque:
 *   - aguarda o primeiro down e dispara haptic de "agarrar";
 *   - acompanha o movimento do dedo: ao cruzar `magnetMoveThreshold`, entra no modo magnetizado
 *     (haptic de trava) e a bolha passa a seguir o dedo limitada a `magnetMaxRadius`;
 *   - no up, decide entre "magnet-release" (houve magnetização) e "tap-release" (toque sem
 *     arrasto), cada um lançado em `scope`.
 */
internal suspend fun AwaitPointerEventScope.liquidGlassToggleGesture(
    haptic: HapticFeedback,
    magnetMoveThreshold: Float,
    magnetMaxRadius: Float,
    scope: CoroutineScope,
    tapPoint: MutableState<Offset>,
    isPressed: MutableState<Boolean>,
    magnetActive: MutableState<Boolean>,
    magnetPos: MutableState<Offset>,
    onCheckedChange: (Boolean) -> Unit,
    currentChecked: State<Boolean>,
) {
    // Accepts a down even if another handler already consumed it, so a grab is never missed.
    val down = awaitFirstDown(requireUnconsumed = false)
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    tapPoint.value = down.position
    isPressed.value = true
    val grabPoint = down.position

    var magnetized = false
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        // Only the first finger is tracked; the loop ends when it lifts or drops out of the event.
        if (change == null || !change.pressed) break
        val raw = change.position - grabPoint
        val dist = hypot(raw.x, raw.y)
        // Magnetizing happens once per touch; moving back inside the threshold does not undo it.
        if (!magnetized && dist > magnetMoveThreshold) {
            magnetized = true
            magnetActive.value = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        }
        if (magnetized) {
            // Clamped to the radius, keeping direction: raw (30, 40), dist 50, radius 25 gives
            // (15, 20).
            magnetPos.value = if (dist > magnetMaxRadius) raw * (magnetMaxRadius / dist) else raw
        }
    }

    isPressed.value = false
    if (magnetized) {
        magnetActive.value = false
        // Read before launching so the release starts from the last clamped position.
        val start = magnetPos.value
        scope.launch { LiquidGlassToggleReleaseWithMagnet(onCheckedChange, start, magnetPos, currentChecked).release() }
    } else {
        scope.launch { LiquidGlassToggleReleaseDelayed(onCheckedChange, currentChecked).release() }
    }
}

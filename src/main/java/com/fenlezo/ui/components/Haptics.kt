package com.fenlezo.ui.components

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

/** Moments of a modal that give haptic feedback. */
enum class ModalHapticScenario {
    IO_INTERFACE_ACTION_CONFIRM,
}

/** Plays the view haptic feedback of the given scenario. */
fun performConstrainedHaptic(scenario: ModalHapticScenario, haptic: HapticFeedback) {
    when (scenario) {
        ModalHapticScenario.IO_INTERFACE_ACTION_CONFIRM -> haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    }
}

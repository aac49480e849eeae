package com.fenlezo.ui.screens

/**
 * Pairs the text shown for one onboarding step with the area that step highlights.
 */
data class OnboardingStep(
    val title: String,
    val description: String,
    val highlightArea: HighlightArea,
)

/** The part of the main screen a step highlights; NONE highlights nothing. */
enum class HighlightArea { TOP_BAR_PLUS_QR, CENTER_CONNECT, BUY_KEY_BUTTON, ROUTING_ROW, LOGS_BUTTON, NONE }

/** The side of a comic bubble its arrow points to. */
enum class ArrowDirection { DOWN, UP, RIGHT, LEFT }

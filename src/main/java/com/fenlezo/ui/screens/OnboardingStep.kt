package com.fenlezo.ui.screens

/**
 * Pairs the text shown for one onboarding step with the area that step highlights.
 */
data class OnboardingStep(
    val title: String,
    val description: String,
    val highlightArea: HighlightArea,
)

package com.fenlezo.ui.components

/**
 * Keeps the formatted number and its unit apart so each renders separately.
 */
internal data class SpeedValue(val value: String, val unit: String)

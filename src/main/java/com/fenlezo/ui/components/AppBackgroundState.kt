package com.fenlezo.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Calling bump() after the background changes makes every observing AppBackgroundImage reload;
 * version is only writable here.
 */
object AppBackgroundState {
    var version by mutableIntStateOf(0)
        private set

    fun bump() { version++ }
}

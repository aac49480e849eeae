package com.fenlezo.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** При уходе из композиции снимает наблюдателя жизненного цикла. */
@Suppress("FunctionName")
fun PaymentLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver,
): DisposableEffectResult {
    return object : DisposableEffectResult {
        override fun dispose() {
            // Removes the observer so lifecycle events stop reaching a screen that has left
            // composition.
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
}

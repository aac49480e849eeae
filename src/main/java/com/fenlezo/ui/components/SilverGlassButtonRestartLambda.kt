package com.fenlezo.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Holds the Silver Glass button arguments and re-runs the button content with them
 * when invoked with a composer and its changed flags.
 */
public class SilverGlassButtonRestartLambda(
    public val text: String,
    public val onClick: () -> Unit,
    public val modifier: Modifier,
    public val shape: Shape,
    public val contentColor: Long,
    public val disabled: Boolean,
    public val maxLines: Int,
    public val icon: ImageVector,
    public val iconRes: Int?,
    public val contentDescription: String,
    public val enableMagnetic: Boolean,
    public val tapAfterReleaseDelayMs: Long,
    public val animated: Boolean,
    public val glowColor: Color?,
    public val changed: Int,
    public val changed1: Int,
    public val defaults: Int,
) : (Composer, Int) -> Unit {

    /**
     * Passes every stored argument through unchanged, plus the composer and the flags it was
     * invoked with, so a restart re-runs the content with the same inputs; changed, changed1 and
     * defaults stay as captured, only changedFlags comes fresh.
     */
    override fun invoke(composer: Composer, changedFlags: Int) {
        silverGlassButtonContent(
            text, onClick, modifier, shape, contentColor, disabled, maxLines, icon, iconRes,
            contentDescription, enableMagnetic, tapAfterReleaseDelayMs, animated, glowColor,
            changed, changed1, defaults, composer, changedFlags
        )
    }
}

package com.fenlezo.ui.screens

import androidx.compose.runtime.Composer

/** Передаёт сохранённые аргументы в [homeSharedBlocksContent]. */

class HomeSharedBlocksContentLambda(
    val selected: Boolean,
    val enabled: Boolean,
    val visible: Boolean,
    val badgeCount: Int,
    val position: Int,
    val title: String,
    val subtitle: String,
    val label: String,
    val id: Long,
    val maxLines: Int,
) : Function2<Composer, Int, Unit> {
    /**
     * Arguments pass through in constructor order, and the composer and flags come last. The
     * callee's parameter order must match this call exactly.
     */
    operator override fun invoke(composer: Composer, flags: Int) {
        homeSharedBlocksContent(
            selected,
            enabled,
            visible,
            badgeCount,
            position,
            title,
            subtitle,
            label,
            id,
            maxLines,
            composer,
            flags
        )
    }
}

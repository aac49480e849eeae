package com.fenlezo.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds the eleven captured arguments so the content can be re-invoked as a restartable group.
 */
private class `SettingsSilverComposableLambda`(
	private val text: String,
	private val colorA: Long,
	private val colorB: Long,
	private val colorC: Long,
	private val flagA: Boolean,
	private val modifier: Modifier,
	private val flagB: Boolean,
	private val onClick: () -> Unit,
	private val flagC: Boolean,
	private val sizeA: Int,
	private val sizeB: Int,
) : Function2<Any, Any, Any> {
	/**
	 * Compose passes the composer and the changed-flags bitmask as the two untyped arguments, so
	 * the casts fail at runtime if called any other way.
	 */
	override fun invoke(p1: Any, p2: Any): Any = SettingsSilverContent(
		text,
		colorA,
		colorB,
		colorC,
		flagA,
		modifier,
		flagB,
		onClick,
		flagC,
		sizeA,
		sizeB,
		p1 as Composer,
		p2 as Int,
	)
}

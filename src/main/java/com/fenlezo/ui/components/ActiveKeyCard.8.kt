package com.fenlezo.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit

// Re-invoke each composable with the same arguments when its scope restarts.
@Composable private fun activeKeyCardContent(keys: List<KeyStorage.Item>, selectedIndex: Int, onClick: () -> Unit, modifier: Modifier, textScale: Float, bare: Boolean) = ActiveKeyCard(keys, selectedIndex, onClick, modifier, textScale, bare)
/**
 * Arguments pass through unchanged and in the same order, so any reordering of
 * AutoFitEngravedText's parameters has to be mirrored here.
 */
@Composable private fun autoFitEngravedTextContent(text: String, maxFontSize: TextUnit, engrave: Color, light: Color, bold: Boolean, modifier: Modifier) = AutoFitEngravedText(text, maxFontSize, engrave, light, bold, modifier)
@Composable private fun engravedKeyTextContent(text: String, fontSize: TextUnit, engrave: Color, light: Color, bold: Boolean) = EngravedKeyText(text, fontSize, engrave, light, bold)
/**
 * The content lambda is forwarded as is rather than wrapped in a new lambda.
 */
@Composable private fun silverCapsuleContent(leftText: String, onLeft: () -> Unit, rightText: String, onRight: () -> Unit, modifier: Modifier, textScale: Float, content: @Composable () -> Unit) = SilverCapsule(leftText, onLeft, rightText, onRight, modifier, textScale, content)
@Composable private fun silverPayButtonContent(text: String, onClick: () -> Unit, modifier: Modifier, textScale: Float) = SilverPayButton(text, onClick, modifier, textScale)
@Composable private fun silverPillButtonContent(text: String, onClick: () -> Unit, modifier: Modifier, textScale: Float) = SilverPillButton(text, onClick, modifier, textScale)
@Composable private fun silverTwoButtonCapsuleContent(leftText: String, onLeft: () -> Unit, rightText: String, onRight: () -> Unit, modifier: Modifier, textScale: Float) = SilverTwoButtonCapsule(leftText, onLeft, rightText, onRight, modifier, textScale)
// Accessors for the state SilverPayButton remembers per call.
private fun silverPayButtonIsPressed(silverPayButtonIsPressed: MutableState<Boolean>): Boolean = silverPayButtonIsPressed.value
/**
 * This shares its name with the getter above, and the extra value argument selects this setter.
 * The setter is internal while the getter stays private to this file.
 */
internal fun silverPayButtonIsPressed(silverPayButtonIsPressed: MutableState<Boolean>, value: Boolean) { silverPayButtonIsPressed.value = value }
private fun silverPayButtonMagnetActive(silverPayButtonMagnetActive: MutableState<Boolean>): Boolean = silverPayButtonMagnetActive.value
internal fun silverPayButtonMagnetActive(silverPayButtonMagnetActive: MutableState<Boolean>, value: Boolean) { silverPayButtonMagnetActive.value = value }
/**
 * Unlike the two Boolean getters, this one is internal, so code outside this file can read the
 * position.
 */
internal fun silverPayButtonMagnetPos(silverPayButtonMagnetPos: MutableState<Offset>): Offset = silverPayButtonMagnetPos.value
/**
 * Writing the value invalidates every composition scope that read this state.
 */
internal fun silverPayButtonMagnetPos(silverPayButtonMagnetPos: MutableState<Offset>, value: Offset) { silverPayButtonMagnetPos.value = value }

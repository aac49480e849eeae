/*
 * Compose tests for LiquidGlassToggle and SilverPowerButton. Each control is found by its test tag
 * and tapped, waiting for idle after every tap; the values fed to them are snapshot state, so
 * changing one recomposes the content.
 */
package com.fenlezo.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiquidGlassToggleTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun eachTapFlipsTheState() {
        // The toggle's value lives here, written back by the callback, so each tap starts from
        // what the tap before set.
        var checked by mutableStateOf(false)
        rule.setContent {
            LiquidGlassToggle(checked = checked, onCheckedChange = { checked = it }, modifier = Modifier.testTag("toggle"))
        }
        rule.onNodeWithTag("toggle").performClick()
        rule.waitForIdle()
        assertEquals(true, checked)
        rule.onNodeWithTag("toggle").performClick()
        rule.waitForIdle()
        assertEquals(false, checked)
    }

    @Test
    fun powerButtonTakesTapsOnceEnabledAndCallsTheLatestOnClick() {
        var enabled by mutableStateOf(false)
        var round by mutableStateOf(1)
        val calls = mutableListOf<Int>()
        rule.setContent {
            // Reading round in the content makes a change of it recompose the button with an
            // onClick that records the new round.
            val r = round
            SilverPowerButton(isOn = false, isConnecting = false, onClick = { calls += r }, modifier = Modifier.testTag("power"), enabled = enabled)
        }
        fun tap() {
            rule.onNodeWithTag("power").performClick()
            rule.waitForIdle()
        }
        // A tap while disabled does nothing; once enabled, each tap calls the onClick of its time.
        tap()
        enabled = true
        tap()
        round = 2
        tap()
        // The disabled tap adds nothing, the next records 1 and the one after round changes
        // records 2; a stale onClick would give 1 twice.
        assertEquals(listOf(1, 2), calls)
    }
}

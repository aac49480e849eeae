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
}

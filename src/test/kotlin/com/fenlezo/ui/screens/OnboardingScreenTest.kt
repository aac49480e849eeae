/*
 * Walks the four onboarding steps forward, checking each title and counter and saving screenshots.
 * On the first and last steps it also checks where the hint bubbles sit relative to the top bar.
 * It then steps back once and closes the screen twice, first with skip and then with the final
 * button, counting onClose calls.
 */
package com.fenlezo.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class OnboardingScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Bounds of the first node containing the text, in dp, so they compare directly with 48.dp.
     */
    private fun bounds(text: String) = rule.onAllNodesWithText(text, substring = true).onFirst().getBoundsInRoot()

    @Test
    fun fourStepsWithNextBackAndSkip() {
        // onClose only counts, so the screen stays composed and the test can go on after skipping.
        var closed = 0
        rule.setContent { OnboardingScreen(onClose = { closed++ }, onGoToWizard = {}) }
        val titles = listOf("🔑 Импорт ключа", "⚡ Подключение", "🎯 Управление", "📋 Логи")
        titles.forEachIndexed { i, title ->
            rule.node(title).assertExists()
            rule.node("${i + 1} / 4").assertExists()
            rule.runOnUiThread { saveScreenshot(rule.activity.window.decorView, "onboarding-${i + 1}") }
            // The bubbles sit below the highlighted top-bar buttons (8–48 dp), side by side on step
            // one.
            if (i == 0) {
                val plus = bounds("Нажми «+»")
                val logs = bounds("А это «Логи»")
                assertTrue(plus.top > 48.dp && logs.top > 48.dp && logs.right < plus.left)
            }
            if (i == 3) assertTrue(bounds("«Логи» — твой технический").top > 48.dp)
            if (i < 3) rule.node("Далее →").performClick()
        }
        // From the last step, back returns to the third.
        rule.node("← Назад").performClick()
        rule.node(titles[2]).assertExists()
        // Skip closes the screen from a middle step.
        rule.node("Пропустить").performClick()
        rule.waitForIdle()
        assertEquals(1, closed)
        rule.node("Далее →").performClick()
        // The final step's button is the second way to close.
        rule.node("Понятно! 🚀").performClick()
        rule.waitForIdle()
        assertEquals(2, closed)
    }
}

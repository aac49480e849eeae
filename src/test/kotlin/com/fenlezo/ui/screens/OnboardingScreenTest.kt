package com.fenlezo.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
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

    @Test
    fun fourStepsWithNextBackAndSkip() {
        var closed = 0
        rule.setContent { OnboardingScreen(onClose = { closed++ }, onGoToWizard = {}) }
        val titles = listOf("🔑 Импорт ключа", "⚡ Подключение", "🎯 Управление", "📋 Логи")
        titles.forEachIndexed { i, title ->
            rule.node(title).assertExists()
            rule.node("${i + 1} / 4").assertExists()
            rule.runOnUiThread { saveScreenshot(rule.activity.window.decorView, "onboarding-${i + 1}") }
            if (i < 3) rule.node("Далее →").performClick()
        }
        rule.node("← Назад").performClick()
        rule.node(titles[2]).assertExists()
        rule.node("Пропустить").performClick()
        rule.waitForIdle()
        assertEquals(1, closed)
        rule.node("Далее →").performClick()
        rule.node("Понятно! 🚀").performClick()
        rule.waitForIdle()
        assertEquals(2, closed)
    }
}

/*
 * Walks the setup wizard from the VPN permission step to completion. Each step is recognised by
 * its text, and the buttons are scrolled to and clicked. Notification permission is granted up
 * front, and an ActivityResultRegistry provided through composition answers the VPN consent
 * request with OK. Both let the wizard advance without a real system dialog. Finishing must call
 * onFinish once and store completed in the "wizard" preferences.
 */
package com.fenlezo.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.ActivityOptionsCompat
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class WizardScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * A step is recognised by its guide description when it has one, else by its description;
     * scrolling first lets text below the fold count as present.
     */
    private fun step(s: WizardStep) =
        rule.node(s.guideDescription ?: s.description).performScrollTo().assertExists()

    private fun click(text: String) {
        rule.node(text).performScrollTo().performClick()
        // Waiting for idle after each click lets the next step be composed before it is checked.
        rule.waitForIdle()
    }

    @Test
    fun stepsForwardAndBackAndFinishingStoresCompleted() {
        // Notifications already allowed: the wizard moves on to the VPN step by itself.
        shadowOf(rule.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The system VPN consent dialog answers OK.
        val consent = object : ActivityResultRegistryOwner {
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    // An OK result with an empty Intent stands for consent given.
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent())
                }
            }
        }
        var finished = 0
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides consent) { WizardScreen(onFinish = { finished++ }) }
        }
        // Notifications are already allowed, so the first step shown is VPN permission.
        step(WizardStep.VPN_PERMISSION)
        rule.runOnUiThread { saveScreenshot(rule.activity.window.decorView, "wizard") }
        // Consent given: on to background data by itself.
        click("Дать разрешение")
        step(WizardStep.BACKGROUND_DATA)
        click("Далее")
        step(WizardStep.CAMERA)
        // Back from the camera step returns to background data.
        click("Назад")
        step(WizardStep.BACKGROUND_DATA)
        click("Далее")
        // The second "Далее" passes the camera step into the guides.
        click("Далее")
        for (guide in listOf(WizardStep.GUIDE_IMPORT, WizardStep.GUIDE_CONNECT, WizardStep.GUIDE_ROUTING, WizardStep.GUIDE_LOGS)) {
            step(guide)
            click("Далее →")
        }
        step(WizardStep.UPDATE_PERMISSION)
        // The update permission step moves on with "Дальше".
        click("Дальше")
        step(WizardStep.COMPLETED)
        click("Завершить")
        // onFinish runs exactly once, and the completed flag is stored in the "wizard"
        // preferences.
        assertEquals(1, finished)
        assertEquals(true, rule.activity.getSharedPreferences("wizard", Context.MODE_PRIVATE).getBoolean("completed", false))
    }
}

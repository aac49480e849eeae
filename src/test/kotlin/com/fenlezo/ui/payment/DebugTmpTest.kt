package com.fenlezo.ui.payment

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.fenlezo.stubs.BackendStandIn
import com.fenlezo.ui.screens.PaymentScreen
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugTmpTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    @Test fun dump() {
        System.setProperty("fenlezo.backend_url", BackendStandIn.start())
        rule.setContent { PaymentScreen(onBack = {}, onPurchased = {}) }
        rule.waitForIdle()
        println("ROOTS " + rule.onAllNodes(isRoot()).fetchSemanticsNodes().map { it.boundsInRoot })
        val n = rule.onAllNodesWithText("Перейти к оплате")
        println("NODES " + n.fetchSemanticsNodes().map { it.boundsInRoot })
        n[2].performTouchInput { click() }
        rule.mainClock.advanceTimeBy(1000)
        rule.waitForIdle()
        println("AFTER ROOTS " + rule.onAllNodes(isRoot()).fetchSemanticsNodes().size)
        n[2].performClick()
        rule.mainClock.advanceTimeBy(1000)
        rule.waitForIdle()
        println("AFTER2 ROOTS " + rule.onAllNodes(isRoot()).fetchSemanticsNodes().size)
        println(rule.onAllNodes(isRoot()).onFirst().printToString(100))
    }
}

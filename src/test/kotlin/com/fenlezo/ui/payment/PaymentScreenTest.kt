package com.fenlezo.ui.payment

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.fenlezo.data.KeyStorage
import com.fenlezo.model.Tariff
import com.fenlezo.stubs.BackendStandIn
import com.fenlezo.ui.screens.HomeScreen
import com.fenlezo.ui.screens.PaymentScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Before
    fun pointAppAtStandIn() {
        // start returns the base URL that the property is set to; this runs before each test, so
        // the property is already set when setContent builds a screen.
        System.setProperty("fenlezo.backend_url", BackendStandIn.start())
    }

    /**
     * Polls done until it turns true, letting Compose settle and sleeping 20 ms between polls;
     * check throws IllegalStateException "timed out" after ms milliseconds, so a stuck flow fails
     * the test instead of hanging it.
     */
    private fun waitFor(ms: Long = 5000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            rule.waitForIdle()
            Thread.sleep(20)
        }
    }

    /**
     * Depth-first search from the decor view: returns v if it is a WebView, else the first WebView
     * among a ViewGroup's children in order, or null when none is attached, which is how the tests
     * tell whether the payment page is open.
     */
    private fun webView(v: View = rule.activity.window.decorView): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    /** Taps the last button showing [text]: the year tariff's pay button, or the one in an open dialog. */
    private fun tap(text: String) {
        // The unmerged tree is searched, so text nodes still match where a parent merges its
        // children's semantics.
        rule.onAllNodesWithText(text, useUnmergedTree = true).onLast().performTouchInput { click() }
        // Advancing the test clock by 1000 ms lets animations and delayed effects started by the
        // tap run before the next step inspects the screen.
        rule.mainClock.advanceTimeBy(1000)
        rule.waitForIdle()
    }

    private fun enterNick(nick: String) {
        // The nick field is the only node with a set-text action; replacing its text clears a
        // rejected earlier attempt, so enterNick can be called again.
        rule.onNode(hasSetTextAction()).performTextReplacement(nick)
        tap("Оплатить")
    }

    /** Year tariff, nick entered and registered, payment page open; then the page goes to the return address. */
    private fun payYearAs(nick: String) {
        tap("Перейти к оплате")
        enterNick(nick)
        // The WebView only appears after the registration answer, so its arrival is awaited.
        waitFor { webView() != null }
        shadowOf(webView()).webViewClient.onPageStarted(webView(), "fenlezo://payment", null)
        rule.waitForIdle()
    }

    @Test
    fun buyingAKeyOpensThePaymentPageAndChecksUnpaidUntilTheScreenIsLeft() {
        // CountingBackend keeps the base answers but records each payment check as
        // "username/tariff", which the asserts below read.
        val backend = CountingBackend().also { BackendStandIn.backend = it }
        // shown is Compose state, so setting it to false later removes PaymentScreen from
        // composition while the activity stays.
        var shown by mutableStateOf(true)
        rule.setContent { if (shown) PaymentScreen(onBack = {}, onPurchased = {}) }

        tap("Перейти к оплате")
        // A nick with a space is refused on the client: the hint appears, and the map assert below
        // shows only ivan_1 reached the backend.
        enterNick("a b")
        rule.onNodeWithText("Только английские буквы, цифры и _ (без пробелов)").assertExists()
        enterNick("ivan_1")
        waitFor { webView() != null }
        assertEquals(mapOf("ivan_1" to "year"), backend.usernames.toMap())
        // The page must load the payment URL of Tariff.ALL[2], the tariff that matches the "year"
        // registration above.
        assertEquals(Tariff.ALL[2].yoomoneyUrl, shadowOf(webView()).lastLoadedUrl)

        shadowOf(webView()).webViewClient.onPageStarted(webView(), "fenlezo://payment", null)
        // Unpaid: the check keeps asking while the payment waits, the page is closed and no key comes.
        waitFor(8000) { backend.checked.size >= 2 }
        // Both checks ask for the same username and tariff.
        assertEquals(listOf("ivan_1/year", "ivan_1/year"), backend.checked.take(2))
        // The page is removed once the return address starts loading.
        assertNull(webView())
        assertTrue(KeyStorage.all(rule.activity).isEmpty())

        shown = false
        rule.waitForIdle()
        // Checks counted right after the screen left composition; the UI is then kept idle for 3.5
        // s, and an unchanged count shows that leaving the screen stopped the polling.
        val asked = backend.checked.size
        val end = System.currentTimeMillis() + 3500
        while (System.currentTimeMillis() < end) { rule.waitForIdle(); Thread.sleep(20) }
        assertEquals(asked, backend.checked.size)
    }

    @Test
    fun aPaidPaymentStoresTheKeyMakesItActiveAndShowsSuccess() {
        // PaidBackend reports a registered username's payment as paid and returns its key from
        // r.php.
        BackendStandIn.backend = PaidBackend()
        rule.setContent { PaymentScreen(onBack = {}, onPurchased = {}) }

        payYearAs("ivan_2")
        // The success text only appears after the paid status has come back and the key has been
        // fetched.
        waitFor { rule.onAllNodesWithText("Ключ успешно куплен!").fetchSemanticsNodes().isNotEmpty() }
        val key = "vless://ivan_2@127.0.0.1:443?security=none#Paid_ivan_2"
        // active must return exactly this item, so the assert checks that the key was both stored
        // and made active; the item's name is the part of the key after #.
        assertEquals(KeyStorage.Item("Paid_ivan_2", key), KeyStorage.active(rule.activity))
    }

    @Test
    fun aRefusedTrialOpensTrialUsedWhoseBuyOpensPayment() {
        val backend = CountingBackend().also { BackendStandIn.backend = it }
        var paymentOpened = false
        // onOpenPayment only sets a flag, so the test can see whether the dialog's buy button
        // navigated.
        rule.setContent { HomeScreen(onOpenSettings = {}, onOpenPayment = { paymentOpened = true }) }

        tap("Пробный период")
        // CountingBackend keeps the base trial answer, and the flow shows it as the trial-over
        // dialog; substring matching is needed because the text continues.
        waitFor { rule.onAllNodesWithText("Пробный период закончился!", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Exactly one trial request was made, and its fingerprint is 64 lowercase hex characters.
        assertTrue(backend.fingerprints.single().matches(Regex("[0-9a-f]{64}")))
        assertTrue(KeyStorage.all(rule.activity).isEmpty())
        tap("Купить ключ")
        assertTrue(paymentOpened)
        // The dialog is closed once its buy button has opened payment.
        rule.onNodeWithText("Пробный период закончился!", substring = true).assertDoesNotExist()
    }
}

/*
 * Unit-tests PaymentViewModel's three backend calls against ScriptedBackend, which answers every
 * request with one fixed Reply and knows only code K1 at r.php. answersTo builds a fresh view
 * model for each case. firstAnswer runs the call and pumps the Robolectric main looper until the
 * first callback value arrives. Each test walks a table of replies and expected answers, using the
 * reply body as the assert message so that a failing row names itself.
 */
package com.fenlezo.ui.payment

import android.os.Looper
import com.fenlezo.stubs.BackendStandIn
import com.fenlezo.stubs.BackendStandIn.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PaymentViewModelTest {

    @Before
    fun pointAppAtStandIn() {
        System.setProperty("fenlezo.backend_url", BackendStandIn.start())
    }

    /** Runs [call] and gives the first answer it hands back on the main thread. */
    private fun firstAnswer(call: ((Any) -> Unit) -> Unit): Any {
        var answer: Any? = null
        // Later answers are ignored, because a polling call can keep reporting after its first
        // one.
        call { if (answer == null) answer = it }
        val end = System.currentTimeMillis() + 5000
        while (answer == null) {
            check(System.currentTimeMillis() < end) { "no answer" }
            // Callbacks are posted to the main thread, and Robolectric's paused main looper runs
            // them only when idled here; without this the loop would end in "no answer".
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        return answer!!
    }

    private fun answersTo(reply: Reply, call: (PaymentViewModel, (Any) -> Unit) -> Unit): Any {
        BackendStandIn.backend = ScriptedBackend(reply)
        val vm = PaymentViewModel()
        // cancelCheck stops any polling the call left running, so it cannot go on into the next
        // case, which installs another backend.
        return firstAnswer { call(vm, it) }.also { vm.cancelCheck() }
    }

    @Test
    fun checkPaymentAnswersEachServerStatus() {
        // paid and already_used both give Success(key, code, name): if r.php knows the code, the
        // key is its body and the name is the part after #; otherwise the link itself is the key
        // and the name is empty. waiting and a 500 give progress texts, not results, so the check
        // keeps going.
        val cases = listOf(
            Reply(200, """{"status":"paid","link":"http://127.0.0.1/r.php?code=K1"}""") to
                PaymentResult.Success("vless://k1@127.0.0.1:443#Ivan", "K1", "Ivan"),
            Reply(200, """{"status":"already_used","link":"http://127.0.0.1/r.php?code=K2"}""") to
                PaymentResult.Success("http://127.0.0.1/r.php?code=K2", "K2", ""),
            Reply(200, """{"status":"paid"}""") to PaymentResult.Error("Key created but link empty"),
            Reply(200, """{"status":"expired"}""") to PaymentResult.Error("Time expired"),
            Reply(200, """{"status":"waiting"}""") to "Waiting payment... (0 sec)",
            Reply(200, """{"status":"refused","message":"Tariff closed"}""") to PaymentResult.Error("Tariff closed"),
            Reply(500, "down") to "Network error, retry..."
        )
        for ((reply, expected) in cases) {
            // The same cb is passed as both callbacks, so a progress text and a final
            // PaymentResult are caught alike.
            assertEquals(reply.body, expected, answersTo(reply) { vm, cb -> vm.checkPayment("ivan", "month", cb, cb) })
        }
        // A body that is not valid JSON ends in an Error whose message starts with "Error: ".
        val broken = answersTo(Reply(200, "{")) { vm, cb -> vm.checkPayment("ivan", "month", cb, cb) }
        assertTrue(broken.toString(), (broken as PaymentResult.Error).message.startsWith("Error: "))
    }

    @Test
    fun trialKeyIsFetchedByCodeAndMustBeVless() {
        // Trial links are also resolved through r.php, but unlike checkPayment, K2, which r.php
        // does not know, must give Error("Invalid key received") rather than a Success carrying
        // the link.
        val cases = listOf(
            Reply(200, """{"success":true,"link":"http://127.0.0.1/r.php?code=K1"}""") to
                PaymentResult.Success("vless://k1@127.0.0.1:443#Ivan", "K1", "Ivan"),
            Reply(200, """{"success":true,"link":"http://127.0.0.1/r.php?code=K2"}""") to PaymentResult.Error("Invalid key received"),
            Reply(500, "down") to PaymentResult.Error("Network error")
        )
        for ((reply, expected) in cases) {
            assertEquals(reply.body, expected, answersTo(reply) { vm, cb -> vm.requestTrialKey("f1", cb) })
        }
        val broken = answersTo(Reply(200, "{")) { vm, cb -> vm.requestTrialKey("f1", cb) }
        assertTrue(broken.toString(), (broken as PaymentResult.Error).message.startsWith("Error: "))
    }

    @Test
    fun usernameIsRegisteredOnlyByAnOkFromA2xxAnswer() {
        // Only a 200 whose body, once trimmed, is ok counts: " ok\n" registers, "taken" does not,
        // and a 500 saying ok does not.
        val cases = listOf(Reply(200, " ok\n") to true, Reply(200, "taken") to false, Reply(500, "ok") to false)
        for ((reply, expected) in cases) {
            assertEquals(reply.body, expected, answersTo(reply) { vm, cb -> vm.registerUsername("ivan", "month", cb) })
        }
    }
}

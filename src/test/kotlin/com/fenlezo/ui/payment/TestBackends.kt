package com.fenlezo.ui.payment

import com.fenlezo.stubs.BackendStandIn
import com.fenlezo.stubs.BackendStandIn.Reply
import java.util.concurrent.CopyOnWriteArrayList

/** The stand-in as it is, noting each payment check it answers ("username/tariff") and each trial fingerprint. */
class CountingBackend : BackendStandIn() {
    val checked = CopyOnWriteArrayList<String>()
    val fingerprints = CopyOnWriteArrayList<String>()

    override fun trialKey(fingerprint: String) = super.trialKey(fingerprint).also { fingerprints.add(fingerprint) }

    override fun paymentStatus(username: String, tariff: String) =
        super.paymentStatus(username, tariff).also { checked.add("$username/$tariff") }
}

/** Billing set to paid, for tests only: a recorded username's payment is confirmed and r.php gives its key. */
class PaidBackend : BackendStandIn() {
    override fun paymentStatus(username: String, tariff: String) =
        if (usernames[username] == tariff) Reply(200, """{"status":"paid","link":"http://127.0.0.1/r.php?code=$username"}""")
        else super.paymentStatus(username, tariff)

    override fun rawKey(code: String) =
        if (usernames.containsKey(code)) Reply(200, "vless://$code@127.0.0.1:443?security=none#Paid_$code\n") else super.rawKey(code)
}

/** Answers every call with one given reply; r.php knows the code K1 only. */
class ScriptedBackend(private val reply: Reply) : BackendStandIn() {
    override fun saveUsername(username: String, tariff: String) = reply
    override fun paymentStatus(username: String, tariff: String) = reply
    override fun trialKey(fingerprint: String) = reply
    override fun rawKey(code: String) = if (code == "K1") Reply(200, "vless://k1@127.0.0.1:443#Ivan\n") else super.rawKey(code)
}

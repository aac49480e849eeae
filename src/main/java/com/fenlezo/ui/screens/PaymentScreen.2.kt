package com.fenlezo.ui.screens

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.fenlezo.data.KeyStorage
import com.fenlezo.model.Tariff
import com.fenlezo.ui.payment.PaymentResult
import com.fenlezo.ui.payment.PaymentViewModel

private fun selectedTariffOf(state: MutableState<Tariff>) = state.value
private fun setSelectedTariff(state: MutableState<Tariff>, tariff: Tariff) {
    state.value = tariff
}

private fun nickOf(state: MutableState<String>) = state.value
private fun setNick(state: MutableState<String>, value: String) {
    state.value = value
}

private fun isCheckingOf(state: MutableState<Boolean>) = state.value
private fun setIsChecking(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun keySavedOf(state: MutableState<Boolean>) = state.value
private fun setKeySaved(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun purchasedKeyOf(state: MutableState<String>) = state.value
private fun setPurchasedKey(state: MutableState<String>, value: String) {
    state.value = value
}

private fun purchasedNameOf(state: MutableState<String>) = state.value
private fun setPurchasedName(state: MutableState<String>, value: String) {
    state.value = value
}

private fun showSuccessDialogOf(state: MutableState<Boolean>) = state.value
private fun setShowSuccessDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun showNickDialogOf(state: MutableState<Boolean>) = state.value
private fun setShowNickDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun payUrlOf(state: MutableState<String>) = state.value
private fun setPayUrl(state: MutableState<String>, value: String) {
    state.value = value
}

internal fun checkTriggerOf(state: MutableIntState) = state.intValue
internal fun setCheckTrigger(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun statusDialogMessageOf(state: MutableState<String>) = state.value
internal fun setStatusDialogMessage(state: MutableState<String>, value: String) {
    state.value = value
}

private fun showStatusDialogOf(state: MutableState<Boolean>) = state.value
internal fun setShowStatusDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isDisposedOf(state: MutableState<Boolean>) = state.value
internal fun setIsDisposed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun startPaymentCheck(
    context: android.content.Context,
    viewModel: PaymentViewModel,
    isChecking: MutableState<Boolean>,
    nick: MutableState<String>,
    selectedTariff: MutableState<Tariff>,
    isDisposed: MutableState<Boolean>,
    purchasedKey: MutableState<String>,
    purchasedName: MutableState<String>,
    keySaved: MutableState<Boolean>,
    showSuccessDialog: MutableState<Boolean>
) {
    // Re-entry guard: while a check is in flight, ON_START and ON_RESUME can both fire, and a
    // second call must not start a parallel checkPayment that would add the same key twice.
    if (isCheckingOf(isChecking)) {
        return
    }

    val prefs = context.getSharedPreferences("payment", android.content.Context.MODE_PRIVATE)
    // An empty in-memory nick falls back to the one persisted by registerNick, so a check still
    // works after the process was recreated during the payment in the browser.
    val n = nickOf(nick).ifEmpty {
        prefs.getString("pending_nick", "") ?: ""
    }
    // Сохранённый тариф незавершённой оплаты важнее выбранного сейчас
    val pendingTariff = prefs.getString("pending_tariff", "") ?: ""
    // A pending tariff from an unfinished payment wins over the current selection, because the
    // user may have changed the selection after paying.
    val effectiveTariff = pendingTariff.ifEmpty { selectedTariffOf(selectedTariff).id }
    // Without any nick there is nothing to check, and isChecking stays false so a later call can
    // still run.
    if (n.isEmpty()) return

    setIsChecking(isChecking, true)
    // isChecking is reset only inside onResult, so if the view model never calls onResult, every
    // later check returns at the guard above.
    viewModel.checkPayment(
        nick = n,
        tariff = effectiveTariff,
        onStatusChange = { },
        onResult = { result ->
            if (isDisposedOf(isDisposed)) return@checkPayment
            setIsChecking(isChecking, false)

            if (result is PaymentResult.Success) {
                // A blank name from the server falls back to the nick, e.g. name "" and nick
                // "ivan" give the display name "ivan".
                val displayName = result.name.ifBlank { n }
                KeyStorage.add(context, displayName, result.key)
                // This assumes add appends to the end, so that index size - 1 is the key just
                // stored.
                KeyStorage.setActive(context, KeyStorage.all(context).size - 1)

                // The pending markers are cleared only on success, so a failed or unpaid check is
                // retried on the next ON_START or ON_RESUME.
                context.getSharedPreferences("payment", android.content.Context.MODE_PRIVATE).edit()
                    .remove("pending_nick")
                    .remove("pending_tariff")
                    .apply()

                setPurchasedKey(purchasedKey, result.key)
                setPurchasedName(purchasedName, displayName)
                setKeySaved(keySaved, true)
                setShowSuccessDialog(showSuccessDialog, true)
            }
        }
    )
}

/**
 * The lambda is read through State on each event, so the observer always calls the latest
 * autoCheck without being registered again.
 */
private fun autoCheckOf(autoCheck: State<() -> Unit>) = autoCheck.value

private fun DisposableEffectScope.disposableEffectResult(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    autoCheck: State<() -> Unit>
): DisposableEffectResult {
    // Both START and RESUME trigger a check, since returning from the payment page may deliver
    // either one. startPaymentCheck drops the duplicate call.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_RESUME) {
            autoCheckOf(autoCheck)()
        }
    }

    lifecycleOwner.lifecycle.addObserver(observer)
    // The observer is removed on dispose, so a lifecycle that outlives the screen does not keep
    // calling into it.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Выбрать тариф, если он другой, и открыть диалог ввода ника без haptic.
 */
private fun selectTariffAndShowNick(
    tariff: Tariff,
    selectedTariff: MutableState<Tariff>,
    showNickDialog: MutableState<Boolean>
) {
    // Writing the same tariff again is skipped, so nothing changes in state when the user taps the
    // selected tariff.
    if (selectedTariffOf(selectedTariff).id != tariff.id) {
        setSelectedTariff(selectedTariff, tariff)
    }
    setShowNickDialog(showNickDialog, true)
}

/**
 * Выбрать тариф с haptic (LongPress), если он другой.
 */
private fun selectTariffWithHaptic(
    tariff: Tariff,
    haptic: androidx.compose.ui.hapticfeedback.HapticFeedback,
    selectedTariff: MutableState<Tariff>
) {
    // Haptic feedback fires only on a real change of tariff.
    if (selectedTariffOf(selectedTariff).id != tariff.id) {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        setSelectedTariff(selectedTariff, tariff)
    }
}

private fun webViewRefOf(state: MutableState<WebView?>) = state.value
private fun setWebViewRef(state: MutableState<WebView?>, value: WebView) {
    state.value = value
}

private fun edgeDxOf(state: MutableIntState) = state.intValue
private fun setEdgeDx(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun edgeDyOf(state: MutableIntState) = state.intValue
private fun setEdgeDy(state: MutableIntState, value: Int) {
    state.intValue = value
}

@SuppressLint("SetJavaScriptEnabled")
private fun createWebView(
    url: String,
    webViewRef: MutableState<WebView?>,
    checkTrigger: MutableIntState,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    ctx: android.content.Context
): WebView {
                    return WebView(ctx).apply {
                        // The reference is stored before loadUrl, so it is already set when the
                        // page starts loading.
                        setWebViewRef(webViewRef, this)
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        webViewClient = PaymentWebViewClient(
                            checkTrigger,
                            statusDialogMessage,
                            showStatusDialog
                        )
                        loadUrl(url)
                    }
}

private fun registerNick(
    viewModel: PaymentViewModel,
    nick: MutableState<String>,
    showNickDialog: MutableState<Boolean>,
    selectedTariff: MutableState<Tariff>,
    context: android.content.Context,
    payUrl: MutableState<String>,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    n: String
) {
    setNick(nick, n)
    setShowNickDialog(showNickDialog, false)
    // The pending markers and payUrl are written only after the server accepts the nick. On
    // failure the user sees a message and no payment page opens.
    viewModel.registerUsername(n, selectedTariffOf(selectedTariff).id) { success ->
        if (success) {
            context.getSharedPreferences("payment", android.content.Context.MODE_PRIVATE).edit()
                .putString("pending_nick", n)
                .putString("pending_tariff", selectedTariffOf(selectedTariff).id)
                .apply()

            setPayUrl(payUrl, selectedTariffOf(selectedTariff).yoomoneyUrl)
        } else {
            setStatusDialogMessage(
                statusDialogMessage,
                "Не удалось зарегистрировать покупку. Проверьте соединение и попробуйте снова."
            )
            setShowStatusDialog(showStatusDialog, true)
        }
    }
}

private fun onPaymentSuccessConfirm(
    context: android.content.Context,
    onKeyReceived: (String) -> Unit,
    showSuccessDialog: MutableState<Boolean>,
    purchasedKey: MutableState<String>
) {
                // pending_start is set only on confirm. Dismissing still hands the key over but
                // leaves this flag unset.
                context.getSharedPreferences("vpn_prefs", android.content.Context.MODE_PRIVATE).edit()
                    .putBoolean("pending_start", true)
                    .apply()
                setShowSuccessDialog(showSuccessDialog, false)
                onKeyReceived(purchasedKeyOf(purchasedKey))
}

private fun onPaymentSuccessDismiss(
    onKeyReceived: (String) -> Unit,
    showSuccessDialog: MutableState<Boolean>,
    purchasedKey: MutableState<String>
) {
                setShowSuccessDialog(showSuccessDialog, false)
                onKeyReceived(purchasedKeyOf(purchasedKey))
}

/**
 * Russian plural rule: 1, 21 → "день"; 2–4, 22–24 → "дня"; 11–14 and 0, 5–20 → "дней".
 */
private fun pluralDays(n: Int) = when {
    n % 10 == 1 && n % 100 != 11 -> "день"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "дня"
    else -> "дней"
}

private fun pluralDevices(n: Int) = when {
    n % 10 == 1 && n % 100 != 11 -> "устройство"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "устройства"
    else -> "устройств"
}

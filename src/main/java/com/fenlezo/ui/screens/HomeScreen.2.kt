package com.fenlezo.ui.screens

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.fenlezo.data.KeyStorage
import com.fenlezo.ui.payment.PaymentResult
import com.fenlezo.ui.payment.PaymentViewModel
import com.fenlezo.ui.viewmodel.VpnViewModel
import java.security.MessageDigest

private fun readIsDisposed(isDisposed: MutableState<Boolean>) = isDisposed.value
fun writeIsDisposed(isDisposed: MutableState<Boolean>, value: Boolean) { isDisposed.value = value }

private fun DisposableEffectScope.lifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    viewModel: VpnViewModel,
    routesVersion: MutableState<Int>,
    keys: MutableState<List<KeyStorage.Item>>,
    selectedIndex: MutableState<Int>
): DisposableEffectResult {
    val obs = LifecycleEventObserver { owner, ev -> onLifecycleEvent(context, viewModel, routesVersion, keys, selectedIndex, owner, ev) }
    lifecycleOwner.lifecycle.addObserver(obs)
    // Removing the observer on dispose keeps a stale screen from receiving events from an owner
    // that outlives it.
    return onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
}

// On resume, reload the stored keys and pick up a start request left by the quick settings tile.
private fun onLifecycleEvent(
    context: Context,
    viewModel: VpnViewModel,
    routesVersion: MutableState<Int>,
    keys: MutableState<List<KeyStorage.Item>>,
    selectedIndex: MutableState<Int>,
    owner: LifecycleOwner,
    ev: Lifecycle.Event
) {
    if (ev == Lifecycle.Event.ON_RESUME) {
        // Bumping the counter forces readers of routesVersion to reload after returning to the
        // screen.
        routesVersion.value++
        keys.value = KeyStorage.all(context)
        selectedIndex.value = KeyStorage.activeIndex(context)

        val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        // The flag is only read here, not cleared; a pending start is forwarded to the view model
        // each resume until something else resets it.
        if (prefs.getBoolean("pending_start", false)) {
            viewModel.pendingStart.value = true
        }
    }
}

private fun fetchTrialKey(
    context: Context,
    paymentViewModel: PaymentViewModel,
    isTrialLoading: MutableState<Boolean>,
    isDisposed: MutableState<Boolean>,
    keys: MutableState<List<KeyStorage.Item>>,
    selectedIndex: MutableState<Int>,
    statusDialogMessage: MutableState<String>,
    statusDialogAutoStarted: MutableState<Boolean>,
    showStatusDialog: MutableState<Boolean>,
    viewModel: VpnViewModel,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    trialUsedMessage: MutableState<String>,
    showTrialUsed: MutableState<Boolean>,
    autoConnect: Boolean
) {
    // Guards against a second trial request while one is in flight; the flag is cleared only when
    // a result arrives.
    if (readIsTrialLoading(isTrialLoading)) return
    writeIsTrialLoading(isTrialLoading, true)
    // A null android id falls back to an empty string, so the fingerprint then depends only on the
    // model and all such devices share one value.
    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    // Device fingerprint: hex SHA-256 of the android id and the device model
    val platform = "android:${deviceId}:${Build.MODEL}"
    // Each digest byte becomes two lowercase hex digits, so the fingerprint is always 64
    // characters.
    val fingerprint = MessageDigest.getInstance("SHA-256")
        .digest(platform.toByteArray())
        .joinToString("") { "%02x".format(it) }
    paymentViewModel.requestTrialKey(fingerprint) { result ->
        if (readIsDisposed(isDisposed)) return@requestTrialKey
        writeIsTrialLoading(isTrialLoading, false)
        when (result) {
            is PaymentResult.Success -> {
                KeyStorage.add(context, result.name, result.key)
                keys.value = KeyStorage.all(context)
                // The new key is taken to be the last stored item, so it becomes both the
                // selection and the persisted active index.
                selectedIndex.value = keys.value.size - 1
                KeyStorage.setActive(context, selectedIndex.value)
                statusDialogMessage.value = "Пробный ключ получен!"
                statusDialogAutoStarted.value = autoConnect
                showStatusDialog.value = true
                if (autoConnect) doConnect(viewModel, context, vpnPermissionLauncher, keys, selectedIndex)
            }
            is PaymentResult.Error -> {
                trialUsedMessage.value = result.message
                showTrialUsed.value = true
            }
            PaymentResult.Timeout -> {
                statusDialogMessage.value = "Время истекло"
                // Timeout sets the auto-started flag even though no connection is attempted here.
                statusDialogAutoStarted.value = true
                showStatusDialog.value = true
            }
        }
    }
}

private fun smartConnect(
    viewModel: VpnViewModel,
    context: Context,
    keys: MutableState<List<KeyStorage.Item>>,
    selectedIndex: MutableState<Int>,
    isConnected: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    statusDialogAutoStarted: MutableState<Boolean>,
    showStatusDialog: MutableState<Boolean>,
    vpnPermissionLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    paymentViewModel: PaymentViewModel,
    isTrialLoading: MutableState<Boolean>,
    isDisposed: MutableState<Boolean>,
    trialUsedMessage: MutableState<String>,
    showTrialUsed: MutableState<Boolean>
) {
    if (keys.value.isEmpty()) {
        if (viewModel.importFromClipboard(context)) {
            val current = KeyStorage.all(context)
            if (current.isNotEmpty()) {
                keys.value = current
                selectedIndex.value = keys.value.size - 1
                KeyStorage.setActive(context, selectedIndex.value)
                // Pass autoConnect so the dialog reflects that connecting starts right after
                // import.
                showKeyAddedDialog(isConnected, statusDialogMessage, statusDialogAutoStarted, showStatusDialog, current[selectedIndex.value].name, autoConnect = true)
                doConnect(viewModel, context, vpnPermissionLauncher, keys, selectedIndex)
                return
            }
        }
        // Reached both when the clipboard held nothing importable and when import reported success
        // but storage is still empty.
        fetchTrialKey(context, paymentViewModel, isTrialLoading, isDisposed, keys, selectedIndex, statusDialogMessage, statusDialogAutoStarted, showStatusDialog, viewModel, vpnPermissionLauncher, trialUsedMessage, showTrialUsed, autoConnect = true)
    } else {
        doConnect(viewModel, context, vpnPermissionLauncher, keys, selectedIndex)
    }
}

private fun reconnect(
    viewModel: VpnViewModel,
    context: Context,
    isConnected: MutableState<Boolean>
) {
    if (readIsConnected(isConnected)) {
        viewModel.reconnect(context)
    }
}

fun importFromClipboard(
    viewModel: VpnViewModel,
    context: Context,
    keys: MutableState<List<KeyStorage.Item>>,
    selectedIndex: MutableState<Int>,
    isConnected: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    statusDialogAutoStarted: MutableState<Boolean>,
    showStatusDialog: MutableState<Boolean>
) {
    if (viewModel.importFromClipboard(context)) {
        val allKeys = KeyStorage.all(context)
        if (allKeys.isNotEmpty()) {
            keys.value = allKeys
            selectedIndex.value = keys.value.size - 1
            KeyStorage.setActive(context, selectedIndex.value)
            showKeyAddedDialog(isConnected, statusDialogMessage, statusDialogAutoStarted, showStatusDialog, allKeys[selectedIndex.value].name)
            // A running connection is restarted so the newly active key takes effect; idle
            // connections stay idle.
            if (readIsConnected(isConnected)) reconnect(viewModel, context, isConnected)
        }
    }
}

private fun selectKeyFromPicker(
    context: Context,
    selectedIndex: MutableState<Int>,
    showKeyPicker: MutableState<Boolean>,
    isConnected: MutableState<Boolean>,
    viewModel: VpnViewModel,
    idx: Int
) {
    selectedIndex.value = idx
    KeyStorage.setActive(context, idx)
    showKeyPicker.value = false
    if (readIsConnected(isConnected)) reconnect(viewModel, context, isConnected)
}

private fun removeKey(
    context: Context,
    viewModel: VpnViewModel,
    keys: MutableState<List<KeyStorage.Item>>,
    selectedIndex: MutableState<Int>,
    isConnected: MutableState<Boolean>,
    idx: Int
) {
    val wasActive = KeyStorage.remove(context, idx)
    keys.value = KeyStorage.all(context)
    // Removal can shift indices, so the selection is reread from storage rather than adjusted
    // locally.
    selectedIndex.value = KeyStorage.activeIndex(context)
    if (readIsConnected(isConnected)) {
        // With no keys left there is nothing to reconnect with, so the tunnel is stopped.
        if (keys.value.isEmpty()) {
            viewModel.stopVpn(context)
        } else if (wasActive) {
            reconnect(viewModel, context, isConnected)
        }
    }
}

private fun trialUsedNavigate(
    onNavigateToPayment: () -> Unit,
    showTrialUsed: MutableState<Boolean>
) {
    // Hide the dialog before navigating so it is not shown again on return.
    showTrialUsed.value = false
    onNavigateToPayment()
}

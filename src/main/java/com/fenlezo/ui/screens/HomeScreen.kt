/*
 * Runs the VPN app's home screen: it shows the active key, the per-app route map, the connection
 * status and a power button, and turns each tap into calls on VpnViewModel, KeyStorage and
 * PaymentViewModel. HomeScreen creates remembered MutableState holders and passes them by
 * reference to the top-level helpers below, which write to them to update the UI and open dialogs.
 * Every connect goes through doConnect, which checks the keys and the activity, builds the config,
 * and then either starts the tunnel or launches the VPN permission request; that request's
 * callback starts the tunnel once permission is granted. A lifecycle observer reloads keys and
 * route icons on each resume and turns a stored start request into a connect.
 */
package com.fenlezo.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenlezo.data.KeyStorage
import com.fenlezo.data.SplitTunnelConfig
import com.fenlezo.ui.components.ActiveKeyCard
import com.fenlezo.ui.components.AppBackgroundImage
import com.fenlezo.ui.components.DownloadSpeedLabel
import com.fenlezo.ui.components.LiquidGlassCircleButton
import com.fenlezo.ui.components.RouteMap
import com.fenlezo.ui.components.loadAppRouteIcon
import com.fenlezo.ui.components.SilverPowerButton
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.components.UploadSpeedLabel
import com.fenlezo.ui.dialogs.AddKeyDialog
import com.fenlezo.ui.dialogs.KeyPickerDialog
import com.fenlezo.ui.dialogs.LogsDialog
import com.fenlezo.ui.dialogs.StatusDialog
import com.fenlezo.ui.dialogs.TrialUsedDialog
import com.fenlezo.ui.payment.PaymentResult
import com.fenlezo.ui.payment.PaymentViewModel
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.UiTheme
import com.fenlezo.ui.theme.rememberUiScale
import com.fenlezo.ui.viewmodel.VpnViewModel
import java.security.MessageDigest

/**
 * View-model states are read through delegated properties, so each read subscribes this composable
 * to their changes; reads inside local functions and lambdas fetch the value current at call time.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(onOpenSettings: () -> Unit, onOpenPayment: () -> Unit, viewModel: VpnViewModel = viewModel()) {
    val context = LocalContext.current
    val isConnected by viewModel.isConnected
    val isConnecting by viewModel.isConnecting
    val useCreatorRouting by viewModel.useCreatorRouting
    val pendingStart by viewModel.pendingStart
    val uploadSpeed by viewModel.uploadSpeed
    val downloadSpeed by viewModel.downloadSpeed

    // Keys and the selected index are loaded from KeyStorage only on first composition; afterwards
    // they are reloaded explicitly on resume and after every add, remove or import, so they stay
    // in step with storage.
    val keys = remember { mutableStateOf(KeyStorage.all(context)) }
    val selectedIndex = remember { mutableStateOf(KeyStorage.activeIndex(context)) }
    var showAddDialog by remember { mutableStateOf(false) }
    val showKeyPicker = remember { mutableStateOf(false) }
    var showLogsModal by remember { mutableStateOf(false) }
    var vpnRouteIcons by remember { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    var directRouteIcons by remember { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    // Counter whose only role is to key the icon-loading LaunchedEffect; each resume increments it
    // and so triggers a reload.
    val routesVersion = remember { mutableStateOf(0) }

    // The status dialog's three states: visibility, text, and whether the key was already started,
    // which decides if the primary button connects.
    val showStatusDialog = remember { mutableStateOf(false) }
    var showSpeedTest by remember { mutableStateOf(false) }
    val statusDialogMessage = remember { mutableStateOf("") }
    val statusDialogAutoStarted = remember { mutableStateOf(false) }

    val showTrialUsed = remember { mutableStateOf(false) }
    // Text of the server error shown in TrialUsedDialog when a trial request fails.
    val trialUsedMessage = remember { mutableStateOf("") }

    val isTrialLoading = remember { mutableStateOf(false) }
    var showWizard by remember { mutableStateOf(false) }
    // Set to true when the screen leaves composition, so the trial callback, which can arrive
    // later, returns without writing into states of a screen that is gone.
    val isDisposed = remember { mutableStateOf(false) }
    val paymentViewModel: PaymentViewModel = viewModel()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Scale factor used only to size the bottom padding that clears the nav bar.
    val uiScale = rememberUiScale()

    // Stores the key, makes it the active one and reconnects if a tunnel is already up
    fun addKeyAndActivate(name: String, key: String, autoStarted: Boolean = isConnected) {
        // The new key is appended, so after reloading it sits at size-1; with two stored keys it
        // becomes index 2. It is marked active in storage before any reconnect. The default
        // autoStarted reads isConnected at call time, so with a tunnel up the dialog reports the
        // key as started and its primary button does not connect again.
        KeyStorage.add(context, name, key)
        keys.value = KeyStorage.all(context)
        selectedIndex.value = keys.value.size - 1
        KeyStorage.setActive(context, selectedIndex.value)
        showKeyAddedDialog(viewModel.isConnected, statusDialogMessage, statusDialogAutoStarted, showStatusDialog, name, autoStarted)
        
        // Only an existing tunnel is restarted; when disconnected the user connects from the
        // status dialog.
        if (isConnected) {
            viewModel.reconnect(context)
        }
    }

    // Once the user grants the VPN permission, the connection starts with the active key.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // If no config can be built, the granted result is ignored and isConnecting is left
            // unchanged.
            viewModel.getConfigJson(context)?.let { configJson ->
                viewModel.isConnecting.value = true
                viewModel.startVpnWithConfig(context, configJson)
            }
        }
    }
    // QrScannerActivity returns the scanned key's name and link as extras.
    val qrLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val name = result.data?.getStringExtra("name")
        // Both extras must be present and the result must be RESULT_OK; a cancelled scan or a
        // missing extra adds nothing.
        val key = result.data?.getStringExtra("key")
        if (result.resultCode == Activity.RESULT_OK && name != null && key != null) addKeyAndActivate(name, key)
    }

    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed in onDispose.
    DisposableEffect(lifecycleOwner) {
        lifecycleEffect(lifecycleOwner, context, viewModel, routesVersion, keys, selectedIndex)
    }
    DisposableEffect(Unit) {
        // Keyed on Unit, so this runs once per composition lifetime and marks the screen as
        // disposed only when it leaves.
        onDispose { writeIsDisposed(isDisposed, true) }
    }
    // The route map shows the icons of the apps routed through the VPN and directly.
    LaunchedEffect(routesVersion.value) {
        // The package name is passed as both arguments; packages whose icon cannot be loaded are
        // dropped by mapNotNull, so there can be fewer icons than packages.
        suspend fun icons(packages: Set<String>) =
            packages.mapNotNull { loadAppRouteIcon(it, it, context)?.toBitmap()?.asImageBitmap() }
        // A new routesVersion cancels a load still running and starts over, so the icons always
        // match the latest split-tunnel settings.
        vpnRouteIcons = icons(SplitTunnelConfig.getForcedVpnApps(context))
        directRouteIcons = icons(SplitTunnelConfig.getDirectApps(context))
    }
    // A start request left by the quick settings tile connects once and is then cleared.
    LaunchedEffect(pendingStart) {
        if (pendingStart) {
            // The flag is cleared before connecting, so this effect, which is keyed on it, does
            // not fire a second connect; if a tunnel is already up the request is simply dropped.
            viewModel.pendingStart.value = false
            (context as? com.fenlezo.MainActivity)?.consumePendingStart()
            if (!isConnected) doConnect(viewModel, context, vpnPermissionLauncher, keys.value, selectedIndex.value)
        }
    }

    // Toggles the tunnel: stops it when connected, otherwise smartConnect, which may first import
    // a key or fetch a trial key.
    val onPower = {
        if (isConnected) {
            viewModel.stopVpn(context)
        } else {
            smartConnect(viewModel, context, keys, selectedIndex, viewModel.isConnected, statusDialogMessage, statusDialogAutoStarted, showStatusDialog, vpnPermissionLauncher, paymentViewModel, isTrialLoading, isDisposed, trialUsedMessage, showTrialUsed)
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        AppBackgroundImage(modifier = Modifier.fillMaxSize())

        // With uiScale 1 the extra bottom padding is 56 + 13 = 69 dp.
        Column(
            // The bottom padding leaves room for MainActivity's nav bar.
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(bottom = (56f * uiScale + 13f).dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Top bar: logs on the left, "+" and QR on the right.
            Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Opens LogsDialog over viewModel.logs.
                ThemedButton("Логи", onClick = { showLogsModal = true })
                Spacer(Modifier.weight(1f))
                // "+" imports a vless:// link from the clipboard; without one it opens AddKeyDialog.
                ThemedButton("+", onClick = {
                    val before = keys.value.size
                    importFromClipboard(viewModel, context, keys, selectedIndex, viewModel.isConnected, statusDialogMessage, statusDialogAutoStarted, showStatusDialog)
                    if (keys.value.size == before) showAddDialog = true
                })
                Spacer(Modifier.width(8.dp))
                // The scan result comes back through qrLauncher, which stores the key and makes it
                // active.
                ThemedButton("QR", onClick = { qrLauncher.launch(Intent(context, QrScannerActivity::class.java)) })
            }

            // Tapping the card opens KeyPickerDialog for switching or deleting keys.
            ActiveKeyCard(
                keys = keys.value,
                selectedIndex = selectedIndex.value,
                onClick = { showKeyPicker.value = true },
                modifier = Modifier.padding(horizontal = 16.dp)
            )

            // Routing row: the route map opens the per-app VPN list.
            RouteMap(
                isConnected = isConnected,
                creatorRouting = useCreatorRouting,
                modifier = Modifier.weight(1f, fill = false).padding(horizontal = 16.dp).clickable { onOpenSettings() },
                vpnIcons = vpnRouteIcons,
                directIcons = directRouteIcons
            )

            ConnectionStatusText(
                isConnecting = isConnecting,
                isTrialLoading = isTrialLoading.value,
                isConnected = isConnected,
                selectedIndex = selectedIndex.value,
                keysCount = keys.value.size,
                activeKeyName = keys.value.getOrNull(selectedIndex.value)?.name ?: "",
                noKeyText = "Нет ключей",
                readyText = "Готов к подключению",
                fontSize = 16.sp
            )

            // The 112 dp connect button, with the upload and download speeds beside it.
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                UploadSpeedLabel(uploadSpeed)
                // The theme only chooses how the button looks; both variants share onPower, the
                // 112 dp size and the connecting state.
                if (AppThemeState.theme == UiTheme.GLASS) {
                    LiquidGlassCircleButton(text = if (isConnected) "Выкл" else "Вкл", onClick = onPower, modifier = Modifier.size(112.dp), isConnecting = isConnecting)
                } else {
                    SilverPowerButton(isOn = isConnected, isConnecting = isConnecting, onClick = onPower, modifier = Modifier.size(112.dp))
                }
                DownloadSpeedLabel(downloadSpeed)
            }

            Spacer(Modifier.weight(1f))
            // Shown while a trial request is in flight; fetchTrialKey clears the flag when its
            // callback runs.
            if (isTrialLoading.value) TrialLoadingIndicator(bottomSpacer = 8.dp)
            BuyTrialRow(
                spacing = 12.dp,
                btnFontSize = 14,
                onBuy = onOpenPayment,
                onTrial = { fetchTrialKey(context, paymentViewModel, isTrialLoading, isDisposed, keys, selectedIndex, statusDialogMessage, statusDialogAutoStarted, showStatusDialog, viewModel, vpnPermissionLauncher, trialUsedMessage, showTrialUsed, autoConnect = false) }
            )
            Spacer(Modifier.weight(0.25f))
        }
    }

    if (showAddDialog) {
        // The dialog is closed before the key is added, so the status dialog opened by
        // addKeyAndActivate is the only dialog left.
        AddKeyDialog(onDismiss = { showAddDialog = false }, onAdd = { name, key ->
            showAddDialog = false
            addKeyAndActivate(name, key)
        })
    }
    if (showKeyPicker.value) {
        KeyPickerDialog(
            keys = keys.value,
            selectedIndex = selectedIndex.value,
            onSelect = { idx -> selectKeyFromPicker(context, selectedIndex, showKeyPicker, viewModel.isConnected, viewModel, idx) },
            onDelete = { idx -> removeKey(context, viewModel, keys, selectedIndex, viewModel.isConnected, idx) },
            onDismiss = { showKeyPicker.value = false }
        )
    }
    if (showLogsModal) {
        // onClear empties viewModel.logs in place.
        LogsDialog(viewModel.logs, onDismiss = { showLogsModal = false }, onClear = { viewModel.logs.clear() })
    }
    // "Запустить" (when the key was not started automatically) connects with the new key.
    if (showStatusDialog.value) {
        // Both buttons close the dialog; doConnect uses the keys and index current at click time.
        StatusDialog(
            message = statusDialogMessage.value,
            autoStarted = statusDialogAutoStarted.value,
            onPrimary = {
                showStatusDialog.value = false
                if (!statusDialogAutoStarted.value) doConnect(viewModel, context, vpnPermissionLauncher, keys.value, selectedIndex.value)
            },
            onDismiss = { showStatusDialog.value = false }
        )
    }
    if (showTrialUsed.value) {
        // Shown when a trial request fails; its buy button closes the dialog and then opens
        // payment.
        TrialUsedDialog(
            message = trialUsedMessage.value,
            onBuy = { trialUsedNavigate(onOpenPayment, showTrialUsed) },
            onDismiss = { showTrialUsed.value = false }
        )
    }
}

/**
 * Fills in the message, records whether the key counts as started and shows the dialog; by default
 * "started" is whatever the tunnel state is at call time.
 */
private fun showKeyAddedDialog(
    isConnected: MutableState<Boolean>,
    statusDialogMessage: MutableState<String>,
    statusDialogAutoStarted: MutableState<Boolean>,
    showStatusDialog: MutableState<Boolean>,
    name: String,
    autoStarted: Boolean = readIsConnected(isConnected)
) {
    statusDialogMessage.value = "Ваш ключ '$name' успешно добавлен."
    statusDialogAutoStarted.value = autoStarted
    showStatusDialog.value = true
}

/**
 * Guard order: no keys, then an index outside 0 until keys.size (with three keys, 3 or -1 stops
 * here), then a finishing or destroyed activity, each logging an error and returning. A context
 * that is not an Activity skips the activity check.
 */
private fun doConnect(
    viewModel: VpnViewModel,
    context: android.content.Context,
    vpnPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<android.content.Intent, androidx.activity.result.ActivityResult>,
    keys: List<KeyStorage.Item>,
    selectedIndex: Int
) {
    try {
        if (keys.isEmpty()) {
            viewModel.addLog("ОШИБКА: Нет ключей! Добавьте ключ.")
            return
        }
        if (selectedIndex < 0 || selectedIndex >= keys.size) {
            viewModel.addLog("ОШИБКА: Ключ не выбран!")
            return
        }
        val activity = context as? android.app.Activity
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
            viewModel.addLog("ОШИБКА: Активность завершена, подключение невозможно")
            return
        }
        
        var configJson = viewModel.getConfigJson(context)
        if (configJson == null) {
            // A missing config clears isConnecting and returns without a log line here.
            viewModel.isConnecting.value = false
            return
        }
        
        // A non-null intent means the user still has to grant the VPN permission
        val prepareIntent = android.net.VpnService.prepare(context)
        // When permission is still needed, isConnecting is not set here; the launcher callback
        // sets it only after RESULT_OK. If the launch throws, the connecting state is cleared.
        if (prepareIntent != null) {
            viewModel.addLog("Запрос разрешения VPN...")
            try { vpnPermissionLauncher.launch(prepareIntent) } catch (e: Exception) {
                android.util.Log.e("HomeScreen", "vpnPermissionLauncher error", e)
                viewModel.addLog("Ошибка запуска разрешения VPN: ${e.message}")
                viewModel.isConnecting.value = false
            }
        } else {
            viewModel.isConnecting.value = true
            viewModel.addLog("=== ПОДКЛЮЧЕНИЕ ===")
            viewModel.startVpnWithConfig(context, configJson)
        }
    } catch (e: Exception) {
        // Any other exception is logged to Logcat and the in-app log, and isConnecting is cleared
        // so the button does not stay in the connecting state.
        android.util.Log.e("HomeScreen", "doConnect error", e)
        viewModel.addLog("Ошибка подключения: ${e.message}")
        viewModel.isConnecting.value = false
    }
}

/**
 * Small accessors over the shared states; writeIsDisposed is the one called from HomeScreen's
 * DisposableEffect.
 */
private fun readIsDisposed(isDisposed: MutableState<Boolean>) = isDisposed.value
fun writeIsDisposed(isDisposed: MutableState<Boolean>, value: Boolean) { isDisposed.value = value }
private fun readIsConnected(isConnected: MutableState<Boolean>) = isConnected.value
private fun readIsTrialLoading(isTrialLoading: MutableState<Boolean>) = isTrialLoading.value
private fun writeIsTrialLoading(isTrialLoading: MutableState<Boolean>, value: Boolean) { isTrialLoading.value = value }

/**
 * Must run inside DisposableEffect because it is an extension on DisposableEffectScope; it
 * registers the observer and returns the onDispose result that removes it.
 */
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
    // Every event other than ON_RESUME is ignored.
    if (ev == Lifecycle.Event.ON_RESUME) {
        // Keys and the active index are reread because other screens may have changed storage
        // while this one was paused.
        routesVersion.value++
        keys.value = KeyStorage.all(context)
        selectedIndex.value = KeyStorage.activeIndex(context)

        val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        // This only raises pendingStart; the LaunchedEffect in HomeScreen lowers it and performs
        // the connect.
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
    // Blocks re-entry: while one request is pending, further taps return at once, and the flag is
    // cleared only in the callback. A null ANDROID_ID falls back to an empty id.
    if (readIsTrialLoading(isTrialLoading)) return
    writeIsTrialLoading(isTrialLoading, true)
    val deviceId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    // Device fingerprint: hex SHA-256 of the android id and the device model
    val platform = "android:${deviceId}:${Build.MODEL}"
    // SHA-256 gives 32 bytes and each is formatted as two lowercase hex digits, so the fingerprint
    // is always 64 characters.
    val fingerprint = MessageDigest.getInstance("SHA-256")
        .digest(platform.toByteArray())
        .joinToString("") { "%02x".format(it) }
    paymentViewModel.requestTrialKey(fingerprint) { result ->
        if (readIsDisposed(isDisposed)) return@requestTrialKey
        writeIsTrialLoading(isTrialLoading, false)
        // Success stores and selects the key as the last index and connects only when autoConnect
        // is set; Error shows TrialUsedDialog with the server's message; Timeout marks the dialog
        // as started, so its primary button does not connect.
        when (result) {
            is PaymentResult.Success -> {
                KeyStorage.add(context, result.name, result.key)
                keys.value = KeyStorage.all(context)
                selectedIndex.value = keys.value.size - 1
                KeyStorage.setActive(context, selectedIndex.value)
                statusDialogMessage.value = "Пробный ключ получен!"
                statusDialogAutoStarted.value = autoConnect
                showStatusDialog.value = true
                if (autoConnect) doConnect(viewModel, context, vpnPermissionLauncher, keys.value, selectedIndex.value)
            }
            is PaymentResult.Error -> {
                trialUsedMessage.value = result.message
                showTrialUsed.value = true
            }
            PaymentResult.Timeout -> {
                statusDialogMessage.value = "Время истекло"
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
    // With an empty list it first tries the clipboard; if the import fails or storage is still
    // empty, it falls back to requesting a trial key that connects automatically.
    if (keys.value.isEmpty()) {
        if (viewModel.importFromClipboard(context)) {
            val current = KeyStorage.all(context)
            if (current.isNotEmpty()) {
                keys.value = current
                selectedIndex.value = keys.value.size - 1
                KeyStorage.setActive(context, selectedIndex.value)
                // Pass autoStarted so the dialog reflects that connecting starts right after
                // import.
                showKeyAddedDialog(isConnected, statusDialogMessage, statusDialogAutoStarted, showStatusDialog, current[selectedIndex.value].name, autoStarted = true)
                doConnect(viewModel, context, vpnPermissionLauncher, keys.value, selectedIndex.value)
                return
            }
        }
        fetchTrialKey(context, paymentViewModel, isTrialLoading, isDisposed, keys, selectedIndex, statusDialogMessage, statusDialogAutoStarted, showStatusDialog, viewModel, vpnPermissionLauncher, trialUsedMessage, showTrialUsed, autoConnect = true)
    } else {
        // With keys present it connects with the selected one; doConnect still rejects an
        // out-of-range index.
        doConnect(viewModel, context, vpnPermissionLauncher, keys.value, selectedIndex.value)
    }
}

private fun reconnect(
    viewModel: VpnViewModel,
    context: Context,
    isConnected: MutableState<Boolean>
) {
    // Restarts the tunnel only when it is up.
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
    // The new key is taken as the last one in storage, made active, announced in the status
    // dialog, and the tunnel is restarted if it is up.
    if (viewModel.importFromClipboard(context)) {
        val allKeys = KeyStorage.all(context)
        if (allKeys.isNotEmpty()) {
            keys.value = allKeys
            selectedIndex.value = keys.value.size - 1
            KeyStorage.setActive(context, selectedIndex.value)
            showKeyAddedDialog(isConnected, statusDialogMessage, statusDialogAutoStarted, showStatusDialog, allKeys[selectedIndex.value].name)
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
    // The choice is stored as active before reconnect is called, and the picker is closed first.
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
    // Both lists are reread from storage because removal shifts the indices of the later keys; the
    // returned flag tells whether the deleted key was the active one.
    val wasActive = KeyStorage.remove(context, idx)
    keys.value = KeyStorage.all(context)
    selectedIndex.value = KeyStorage.activeIndex(context)
    // With a tunnel up: deleting the last key stops it, deleting the active key restarts it, and
    // deleting any other key leaves it running.
    if (readIsConnected(isConnected)) {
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
    // Closes the dialog before navigating, so it is not showing when the user returns.
    showTrialUsed.value = false
    onNavigateToPayment()
}

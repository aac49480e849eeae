package com.fenlezo.ui.screens

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenlezo.data.KeyStorage
import com.fenlezo.ui.viewmodel.VpnViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(viewModel: VpnViewModel = viewModel()) {
    val context = LocalContext.current
    val isConnected by viewModel.isConnected()
    val isConnecting by viewModel.isConnecting()
    val useCreatorRouting by viewModel.useCreatorRouting()
    val pendingStart by viewModel.pendingStart()
    val uploadSpeed by viewModel.uploadSpeed()
    val downloadSpeed by viewModel.downloadSpeed()

    var keys by remember { mutableStateOf(KeyStorage.all(context)) }
    var selectedIndex by remember { mutableStateOf(KeyStorage.getActiveIndex(context)) }
    var showAddDialog by remember { mutableStateOf(false) }
    var showKeyPicker by remember { mutableStateOf(false) }
    var showLogsModal by remember { mutableStateOf(false) }
    var vpnRouteIcons by remember { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    var directRouteIcons by remember { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    var routesVersion by remember { mutableStateOf(0) }

    var showStatusDialog by remember { mutableStateOf(false) }
    var showSpeedTest by remember { mutableStateOf(false) }
    var statusDialogMessage by remember { mutableStateOf("") }
    var statusDialogAutoStarted by remember { mutableStateOf(false) }

    var showTrialUsed by remember { mutableStateOf(false) }
    var trialUsedMessage by remember { mutableStateOf("") }

    var isTrialLoading by remember { mutableStateOf(false) }
    var showWizard by remember { mutableStateOf(false) }

    // autoStarted defaults to the current connection state, so the dialog can tell whether the key
    // went live right away.
    fun showKeyAddedDialog(name: String, autoStarted: Boolean = isConnected) {
        statusDialogMessage = "Ваш ключ '$name' успешно добавлен."
        statusDialogAutoStarted = autoStarted
        showStatusDialog = true
    }

    // Stores the key, makes it the active one and reconnects if a tunnel is already up
    fun addKeyAndActivate(name: String, key: String, autoStarted: Boolean = isConnected) {
        KeyStorage.add(context, name, key)
        keys = KeyStorage.all(context)
        // The freshly added key is assumed to be last in KeyStorage.all, so its index is size - 1;
        // with two stored keys the new one becomes index 2.
        selectedIndex = keys.size - 1
        KeyStorage.setActive(context, selectedIndex)
        showKeyAddedDialog(name, autoStarted)
        
        // isConnected is the value read at the last recomposition, so a tunnel that is up switches
        // to the new active key without the user reconnecting.
        if (isConnected) {
            viewModel.reconnect(context)
        }
    }

}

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
        // Guards against a stale index, such as -1 or one left over after keys were removed,
        // before any config is built.
        if (selectedIndex < 0 || selectedIndex >= keys.size) {
            viewModel.addLog("ОШИБКА: Ключ не выбран!")
            return
        }
        val activity = context as? android.app.Activity
        // Launching the permission intent or starting the service from a finishing activity would
        // fail, so this stops early; a non-activity context skips the check.
        if (activity != null && (activity.isFinishing || activity.isDestroyed)) {
            viewModel.addLog("ОШИБКА: Активность завершена, подключение невозможно")
            return
        }
        
        var configJson = viewModel.getConfigJson(context)
        // A null config aborts quietly apart from clearing the connecting flag.
        if (configJson == null) {
            viewModel.isConnecting().value = false
            return
        }
        
        // A non-null intent means the user still has to grant the VPN permission
        val prepareIntent = android.net.VpnService.prepare(context)
        // Only when the system wants consent is the permission activity launched; the connection
        // is not started here, so isConnecting stays unchanged until the launcher result comes
        // back.
        if (prepareIntent != null) {
            viewModel.addLog("Запрос разрешения VPN...")
            try { vpnPermissionLauncher.launch(prepareIntent) } catch (e: Exception) {
                android.util.Log.e("HomeScreen", "vpnPermissionLauncher error", e)
                viewModel.addLog("Ошибка запуска разрешения VPN: ${e.message}")
                viewModel.isConnecting().value = false
            }
        } else {
            viewModel.isConnecting().value = true
            viewModel.addLog("=== ПОДКЛЮЧЕНИЕ ===")
            viewModel.startVpnWithConfig(context, configJson)
        }
    } catch (e: Exception) {
        android.util.Log.e("HomeScreen", "doConnect error", e)
        viewModel.addLog("Ошибка подключения: ${e.message}")
        viewModel.isConnecting().value = false
    }
}

package com.fenlezo.ui.screens

import android.Manifest
import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * On Android 12 and lower, posting notifications needs no runtime grant, so the check always
 * returns true.
 */
private fun checkNotificationPermission(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }
}

@Composable
fun WizardScreen(
    viewModel: VpnViewModel = viewModel(),
    onClose: () -> Unit
) {
    var currentStep by remember { mutableStateOf(WizardStep.NOTIFICATIONS) }
    var isNotificationGranted by remember { mutableStateOf(false) }
    var isVpnPrepared by remember { mutableStateOf(false) }
    var showNotificationSettingsButton by remember { mutableStateOf(false) }
    var canInstall by remember { mutableStateOf(false) }
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    // Runs once on first composition; isVpnPrepared is still false here, so only the notification
    // check can move the start step.
    LaunchedEffect(Unit) {
        isNotificationGranted = checkNotificationPermission(context)
        // Below Android 8 installs from unknown sources are not granted per app, so the check
        // counts as passed.
        canInstall = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (context as Activity).packageManager.canRequestPackageInstalls()
        } else true
        if (isVpnPrepared) currentStep = WizardStep.BACKGROUND_DATA
        if (isNotificationGranted && !isVpnPrepared) currentStep = WizardStep.VPN_PERMISSION
    }
    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        isNotificationGranted = granted
        // Below Android 13 the notification permission does not exist, so a denial there never
        // leads to the settings shortcut.
        if (!granted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Permanently denied: the user can only grant it from the app settings
            if (!(context as Activity).shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                showNotificationSettingsButton = true
            }
        }
    }
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        isVpnPrepared = result.resultCode == Activity.RESULT_OK
    }
    fun goBack() {
        // NOTIFICATIONS has no earlier step and stays where it is.
        currentStep = when (currentStep) {
            WizardStep.VPN_PERMISSION -> WizardStep.NOTIFICATIONS
            WizardStep.BACKGROUND_DATA -> WizardStep.VPN_PERMISSION
            WizardStep.CAMERA -> WizardStep.BACKGROUND_DATA
            WizardStep.UPDATE_PERMISSION -> WizardStep.CAMERA
            WizardStep.COMPLETED -> WizardStep.UPDATE_PERMISSION
            else -> currentStep
        }
    }
    fun finishWizard() {
        (context as Activity).getSharedPreferences("wizard", Context.MODE_PRIVATE).edit().putBoolean("completed", true).apply()
        onClose()
    }
    fun goNext(from: WizardStep) {
        when (from) {
            WizardStep.NOTIFICATIONS -> currentStep = WizardStep.VPN_PERMISSION
            WizardStep.VPN_PERMISSION -> currentStep = WizardStep.BACKGROUND_DATA
            WizardStep.BACKGROUND_DATA -> currentStep = WizardStep.CAMERA
            WizardStep.CAMERA -> currentStep = WizardStep.UPDATE_PERMISSION
            // The completion flag is saved on reaching COMPLETED, so the wizard counts as done
            // even if the user leaves without pressing the final button.
            WizardStep.UPDATE_PERMISSION -> {
                currentStep = WizardStep.COMPLETED
                (context as Activity).getSharedPreferences("wizard", Context.MODE_PRIVATE).edit().putBoolean("completed", true).apply()
            }
            // Stores the same flag again and hands control back through onClose.
            WizardStep.COMPLETED -> finishWizard()
        }
    }
    fun requestNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (isNotificationGranted) goNext(WizardStep.NOTIFICATIONS)
            else {
                val nm = (context as Activity).getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // The channel is created before the permission request; on Android 13 the system
                // does not show the notification prompt until the app has at least one channel.
                val channel = NotificationChannel("vpn_channel", "VPN", NotificationManager.IMPORTANCE_DEFAULT)
                nm.createNotificationChannel(channel)
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        } else isNotificationGranted = true
    }
    fun openNotificationSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { data = Uri.fromParts("package", (context as Activity).packageName, null) }
        context.startActivity(intent)
    }
    fun requestVpnPermission() {
        // A null intent means the app already holds VPN consent, so no dialog is shown and the
        // flag is set directly.
        val intent = VpnService.prepare(context)
        if (intent != null) vpnPermissionLauncher.launch(intent) else isVpnPrepared = true
    }
    fun openBackgroundDataSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { data = Uri.fromParts("package", (context as Activity).packageName, null) }
        context.startActivity(intent)
    }
    fun requestUnknownSources() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply { data = Uri.fromParts("package", (context as Activity).packageName, null) }
            // Some devices have no screen for this action, so a failed launch is dropped and the
            // wizard stays on the same step.
            try {
                context.startActivity(intent)
            } catch (e: Exception) {}
        }
    }
    fun canInstallUpdates(): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || (context as Activity).packageManager.canRequestPackageInstalls()
    }
    // Jumps ahead whenever VPN consent becomes true, whether granted in the system dialog or
    // already held when VpnService.prepare returned null, so the wizard leaves the VPN step
    // without a Next press.
    LaunchedEffect(isVpnPrepared) {
        if (isVpnPrepared) currentStep = WizardStep.BACKGROUND_DATA
    }
    // Moves to the VPN step only while consent is still missing; if both flags are true, the
    // isVpnPrepared effect wins and the step stays at BACKGROUND_DATA.
    LaunchedEffect(isNotificationGranted) {
        if (isNotificationGranted && !isVpnPrepared) currentStep = WizardStep.VPN_PERMISSION
    }
}

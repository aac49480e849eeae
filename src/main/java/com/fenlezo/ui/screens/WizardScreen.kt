/*
 * Shows a step-by-step setup wizard in Compose that asks for notification, VPN, camera and
 * install-unknown-apps access, points to the app settings page, and pages through several guide
 * steps. One MutableState holds the current WizardStep, and buttons move it with goNext and goBack
 * in a fixed order: NOTIFICATIONS, VPN_PERMISSION, BACKGROUND_DATA, CAMERA, the four GUIDE steps,
 * UPDATE_PERMISSION, COMPLETED. Permission results come back through activity-result launchers
 * that set boolean states, and LaunchedEffect blocks keyed on those states jump the step forward.
 * Entering COMPLETED or pressing the final button stores completed = true in the "wizard"
 * preferences, and the final button then calls onFinish. SilverTextPlate draws the framed plates
 * behind the text, with one look for the GLASS theme and another for every other theme.
 */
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
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import com.fenlezo.ui.components.AppBackgroundImage
import com.fenlezo.ui.components.SilverCloseButton
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.ThemeFontColor
import com.fenlezo.ui.theme.UiTheme
import kotlinx.coroutines.delay

// Setup wizard: walks the user through the required permissions and the usage guide,
// showing the step image, its description and the navigation buttons.
@Composable
fun WizardScreen(onFinish: () -> Unit) {
    val context = LocalContext.current
    // The cast throws ClassCastException unless an Activity hosts the screen directly; the
    // notification callback needs the Activity for shouldShowRequestPermissionRationale.
    val activity = context as Activity
    // Every wizard starts at NOTIFICATIONS, but the effects further down may move it on right
    // after the first composition.
    val currentStep = remember { mutableStateOf(WizardStep.NOTIFICATIONS) }
    // Read below, so coming back from the system settings (resumed again) recomposes the screen.
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()

    // The check runs synchronously so the first frame already shows the right button, "Далее" or
    // the request button; below API 33 the value is always true.
    val isNotificationGranted = remember { mutableStateOf(checkNotificationPermission(context)) }
    // Starts false every time, without asking VpnService; if the VPN is already prepared, the
    // request button finds that out when pressed and sets it to true without showing a dialog.
    val isVpnPrepared = remember { mutableStateOf(false) }
    // Only the notification callback sets it, and only to true, so once shown the settings button
    // and hint stay up for as long as the step is NOTIFICATIONS.
    val showNotificationSettingsButton = remember { mutableStateOf(false) }

    val wizardFocus = remember { FocusRequester() }
    // Waits 300 ms before requesting focus so the Box that carries wizardFocus is laid out and
    // attached; any exception from the request is swallowed so it cannot crash the screen.
    LaunchedEffect(Unit) {
        delay(300)
        try { wizardFocus.requestFocus() } catch (_: Exception) {}
    }

    val notificationLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            isNotificationGranted.value = granted
            // Permanently denied: the user has to enable notifications in the system settings
            if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                // Drives both the extra "Открыть настройки" button and the hint text, which appear
                // only while the step is NOTIFICATIONS.
                showNotificationSettingsButton.value = true
            }
        }
    )

    // The result code decides readiness: RESULT_OK from the system consent dialog sets
    // isVpnPrepared, which the keyed effect below turns into a move to BACKGROUND_DATA; a cancel
    // sets it false and the step stays.
    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { result ->
            isVpnPrepared.value = result.resultCode == Activity.RESULT_OK
        }
    )

    // Advances from CAMERA only when the permission is granted; a denial leaves the step
    // unchanged, and the separate "Далее" button below is the way on without it.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> if (granted) goNext(context, currentStep, onFinish, WizardStep.CAMERA) }
    )

    LaunchedEffect(Unit) {
        isNotificationGranted.value = checkNotificationPermission(context)
    }
    // Runs whenever isVpnPrepared changes, whatever the current step, so a successful VPN grant
    // always lands on BACKGROUND_DATA.
    LaunchedEffect(isVpnPrepared.value) {
        if (isVpnPrepared.value) currentStep.value = WizardStep.BACKGROUND_DATA
    }
    // Example: below API 33 the flag starts true and isVpnPrepared starts false, so right after
    // the first composition this effect moves NOTIFICATIONS straight to VPN_PERMISSION and the
    // notification step is never shown. The key does not change after that, so stepping back to
    // NOTIFICATIONS with goBack does not trigger the effect again.
    LaunchedEffect(isNotificationGranted.value) {
        if (isNotificationGranted.value && !isVpnPrepared.value) currentStep.value = WizardStep.VPN_PERMISSION
    }

    // The focus modifiers sit on the root Box so the delayed request above has a focusable target.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(wizardFocus)
            .focusGroup()
            .focusable()
    ) {
        // Drawn first, so every other child of the Box lies on top of the background.
        AppBackgroundImage(modifier = Modifier.fillMaxSize())

        // Scrolls vertically so the plates, image and button rows stay reachable on short screens;
        // the system bar paddings keep content out of the status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(12.dp)
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            SilverTextPlate(
                modifier = Modifier.fillMaxWidth(0.85f)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Sits opposite the close button, so the weighted title box between them has
                    // room on both sides.
                    Spacer(modifier = Modifier.width(34.dp))
                    Box(
                        modifier = Modifier.weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            text = "Мастер настройки",
                            color = ThemeFontColor.color,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                            softWrap = false,
                            maxLines = 1
                        )
                    }
                    // Closes through onFinish directly, without writing the completed flag that
                    // finishWizard and the UPDATE_PERMISSION transition store.
                    SilverCloseButton(onClick = onFinish)
                }
            }

            Spacer(modifier = Modifier.height(5.dp))

            // Caps the step picture at 220 dp tall; ContentScale.Fit in the Image keeps its aspect
            // ratio inside that limit.
            Box(
                modifier = Modifier
                    .fillMaxWidth(0.85f)
                    .wrapContentHeight()
                    .heightIn(max = 220.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .border(1.dp, Color(0xFF2A2F36).copy(alpha = 0.25f), RoundedCornerShape(16.dp)),
                contentAlignment = Alignment.Center
            ) {
                Image(
                    painter = painterResource(id = currentStep.value.imageRes),
                    contentDescription = currentStep.value.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .wrapContentHeight()
                        .padding(12.dp),
                    contentScale = ContentScale.Fit
                )
            }

            Spacer(modifier = Modifier.height(5.dp))

            Box(
                modifier = Modifier
                    .fillMaxWidth(0.85f)
                    .height(48.dp),
                contentAlignment = Alignment.Center
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // No back button on the first step or on COMPLETED, even though goBack maps
                    // COMPLETED back to UPDATE_PERMISSION. When the back button is shown, it and
                    // the step button both take weight 1f and split the row equally.
                    if (currentStep.value != WizardStep.NOTIFICATIONS &&
                        currentStep.value != WizardStep.COMPLETED) {
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            ThemedButton(
                                text = "Назад",
                                onClick = { goBack(currentStep) }
                            )
                        }
                    }
                    // Each step listed here gets one primary button. The extra buttons for CAMERA,
                    // UPDATE_PERMISSION, BACKGROUND_DATA and the denied-notification case are
                    // added below this row.
                    when (currentStep.value) {
                        WizardStep.NOTIFICATIONS -> {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                // Once the flag is true, the keyed effect has usually moved off
                                // this step already, so this "Далее" button is mostly seen after
                                // returning with goBack.
                                if (isNotificationGranted.value) {
                                    ThemedButton(
                                        text = "Далее",
                                        onClick = { goNext(context, currentStep, onFinish, WizardStep.NOTIFICATIONS) }
                                    )
                                } else {
                                    ThemedButton(
                                        text = "Дать разрешение",
                                        onClick = {
                                            requestNotification(context, notificationLauncher, isNotificationGranted, currentStep, onFinish)
                                        }
                                    )
                                }
                            }
                        }
                        WizardStep.VPN_PERMISSION -> {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                // Same pattern as the notification step: the request button shows
                                // until isVpnPrepared turns true, then a plain "Далее" replaces
                                // it.
                                if (isVpnPrepared.value) {
                                    ThemedButton(
                                        text = "Далее",
                                        onClick = { goNext(context, currentStep, onFinish, WizardStep.VPN_PERMISSION) }
                                    )
                                } else {
                                    ThemedButton(
                                        text = "Дать разрешение",
                                        onClick = { requestVpnPermission(context, vpnPermissionLauncher, isVpnPrepared) }
                                    )
                                }
                            }
                        }
                        WizardStep.BACKGROUND_DATA -> {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                ThemedButton(
                                    text = "Далее",
                                    onClick = { goNext(context, currentStep, onFinish, WizardStep.BACKGROUND_DATA) }
                                )
                            }
                        }
                        WizardStep.UPDATE_PERMISSION -> {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                ThemedButton(
                                    text = "Дальше",
                                    onClick = { goNext(context, currentStep, onFinish, WizardStep.UPDATE_PERMISSION) }
                                )
                            }
                        }
                        WizardStep.CAMERA -> {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                // Below API 23 a press does nothing, since runtime permissions are
                                // not requested there; the "Далее" button under the row still
                                // leads on.
                                ThemedButton(
                                    text = "Дать разрешение",
                                    onClick = { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) cameraLauncher.launch(Manifest.permission.CAMERA) }
                                )
                            }
                        }
                        WizardStep.COMPLETED -> {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                ThemedButton(
                                    text = "Завершить",
                                    onClick = { finishWizard(context, onFinish) }
                                )
                            }
                        }
                        // The four guide steps share one button that passes the current step to
                        // goNext, which picks the next guide page.
                        WizardStep.GUIDE_IMPORT,
                        WizardStep.GUIDE_CONNECT,
                        WizardStep.GUIDE_ROUTING,
                        WizardStep.GUIDE_LOGS -> {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                ThemedButton(
                                    text = "Далее →",
                                    onClick = {
                                        val step = currentStep.value
                                        goNext(context, currentStep, onFinish, step)
                                    }
                                )
                            }
                        }
                    }
                }
            }

            // Lets the user leave CAMERA without granting the permission.
            if (currentStep.value == WizardStep.CAMERA) {
                Spacer(modifier = Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(0.85f),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        ThemedButton(
                            text = "Далее",
                            onClick = { goNext(context, currentStep, onFinish, WizardStep.CAMERA) }
                        )
                    }
                }
            }

            // canInstallUpdates is checked on every recomposition, so the button disappears once
            // the user returns with the permission granted and the screen recomposes on resume.
            if (currentStep.value == WizardStep.UPDATE_PERMISSION && lifecycleState.isAtLeast(Lifecycle.State.STARTED) && !canInstallUpdates(context)) {
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    modifier = Modifier.fillMaxWidth(0.85f),
                    contentAlignment = Alignment.Center
                ) {
                    ThemedButton(
                        text = "Разрешить обновления",
                        onClick = { requestUnknownSources(context) }
                    )
                }
            }

            if (currentStep.value == WizardStep.BACKGROUND_DATA) {
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    modifier = Modifier.fillMaxWidth(0.85f),
                    contentAlignment = Alignment.Center
                ) {
                    ThemedButton(
                        text = "Открыть настройки",
                        onClick = { openBackgroundDataSettings(context) }
                    )
                }
            }

            if (currentStep.value == WizardStep.NOTIFICATIONS && showNotificationSettingsButton.value) {
                Spacer(modifier = Modifier.height(8.dp))
                Box(
                    modifier = Modifier.fillMaxWidth(0.85f),
                    contentAlignment = Alignment.Center
                ) {
                    ThemedButton(
                        text = "Открыть настройки",
                        onClick = { openNotificationSettings(context) }
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // A null or empty guideDescription hides this plate entirely; description below is
            // non-null and is hidden only when empty.
            val guideDesc = currentStep.value.guideDescription
            if (!guideDesc.isNullOrEmpty()) {
                SilverTextPlate(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = guideDesc,
                        modifier = Modifier.fillMaxWidth(),
                        color = ThemeFontColor.color,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

            if (currentStep.value.description.isNotEmpty()) {
                SilverTextPlate(
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        text = currentStep.value.description,
                        modifier = Modifier.fillMaxWidth(),
                        color = ThemeFontColor.color,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Pairs with the settings button above; both depend on the same two conditions.
            if (currentStep.value == WizardStep.NOTIFICATIONS && showNotificationSettingsButton.value) {
                Text(
                    text = "Разрешение не получено. Откройте настройки и включите уведомления вручную.",
                    modifier = Modifier.fillMaxWidth(),
                    color = ThemeFontColor.color,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )
            }

            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}

/**
 * POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older versions report
 * it as granted.
 */
private fun checkNotificationPermission(context: Context): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
    } else {
        true
    }
}

/**
 * Reverses the forward order used by goNext, one step at a time; for example, GUIDE_IMPORT goes
 * back to CAMERA. NOTIFICATIONS falls to the else branch and stays where it is.
 */
private fun goBack(currentStepState: MutableState<WizardStep>) {
    // The delegate makes the assignment below write through to the shared MutableState, which
    // recomposes the screen.
    var currentStep by currentStepState
    currentStep = when (currentStep) {
        WizardStep.VPN_PERMISSION -> WizardStep.NOTIFICATIONS
        WizardStep.BACKGROUND_DATA -> WizardStep.VPN_PERMISSION
        WizardStep.CAMERA -> WizardStep.BACKGROUND_DATA
        WizardStep.GUIDE_IMPORT -> WizardStep.CAMERA
        WizardStep.GUIDE_CONNECT -> WizardStep.GUIDE_IMPORT
        WizardStep.GUIDE_ROUTING -> WizardStep.GUIDE_CONNECT
        WizardStep.GUIDE_LOGS -> WizardStep.GUIDE_ROUTING
        WizardStep.UPDATE_PERMISSION -> WizardStep.GUIDE_LOGS
        WizardStep.COMPLETED -> WizardStep.UPDATE_PERMISSION
        else -> currentStep
    }
}

private fun finishWizard(context: Context, onClose: () -> Unit) {
    // apply() writes in the background, so onClose runs at once without waiting for the disk
    // write.
    context.getSharedPreferences("wizard", Context.MODE_PRIVATE).edit().putBoolean("completed", true).apply()
    onClose()
}

/**
 * The step to leave comes from the caller rather than from the state, so a late launcher callback,
 * such as the camera result passing CAMERA, still moves to the step after CAMERA. For example,
 * from = GUIDE_LOGS sets UPDATE_PERMISSION, and from = COMPLETED stores the flag and closes.
 */
private fun goNext(context: Context, currentStepState: MutableState<WizardStep>, onClose: () -> Unit, from: WizardStep) {
    var currentStep by currentStepState
    when (from) {
        WizardStep.NOTIFICATIONS -> currentStep = WizardStep.VPN_PERMISSION
        WizardStep.VPN_PERMISSION -> currentStep = WizardStep.BACKGROUND_DATA
        WizardStep.BACKGROUND_DATA -> currentStep = WizardStep.CAMERA
        WizardStep.CAMERA -> currentStep = WizardStep.GUIDE_IMPORT
        WizardStep.GUIDE_IMPORT -> currentStep = WizardStep.GUIDE_CONNECT
        WizardStep.GUIDE_CONNECT -> currentStep = WizardStep.GUIDE_ROUTING
        WizardStep.GUIDE_ROUTING -> currentStep = WizardStep.GUIDE_LOGS
        WizardStep.GUIDE_LOGS -> currentStep = WizardStep.UPDATE_PERMISSION
        // The completed flag is stored here, on entering COMPLETED, so the wizard counts as done
        // even if the user then leaves with the close button instead of "Завершить".
        WizardStep.UPDATE_PERMISSION -> {
            currentStep = WizardStep.COMPLETED
            context.getSharedPreferences("wizard", Context.MODE_PRIVATE).edit().putBoolean("completed", true).apply()
        }
        WizardStep.COMPLETED -> finishWizard(context, onClose)
    }
}

/**
 * On API 33 and up it either advances, when permission is already granted, or creates the channel
 * and launches the permission request. Below 33 it only sets the granted flag, which the keyed
 * effect turns into a move to VPN_PERMISSION.
 */
private fun requestNotification(
    context: Context,
    notificationLauncher: ActivityResultLauncher<String>,
    isNotificationGrantedState: MutableState<Boolean>,
    currentStep: MutableState<WizardStep>,
    onClose: () -> Unit
) {
    var isNotificationGranted by isNotificationGrantedState
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        if (isNotificationGranted) goNext(context, currentStep, onClose, WizardStep.NOTIFICATIONS)
        else {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Creates the "vpn_channel" channel before the request; creating a channel whose id
            // already exists does not change its importance, so pressing the button again leaves
            // the existing channel as it was.
            val channel = NotificationChannel("vpn_channel", "VPN", NotificationManager.IMPORTANCE_DEFAULT)
            nm.createNotificationChannel(channel)
            notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    } else isNotificationGranted = true
}

/**
 * Opens the system page for this app's package, where notifications can be switched on by hand.
 * Nothing here rechecks the permission on return: isNotificationGranted changes only through the
 * launcher callback and the checks made when the screen first composes.
 */
private fun openNotificationSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { data = Uri.fromParts("package", context.packageName, null) }
    context.startActivity(intent)
}

private fun requestVpnPermission(context: Context, vpnPermissionLauncher: ActivityResultLauncher<Intent>, isVpnPreparedState: MutableState<Boolean>) {
    var isVpnPrepared by isVpnPreparedState
    // VpnService.prepare returns null when this app is already the prepared VPN, and otherwise an
    // intent for the system consent dialog.
    val intent = VpnService.prepare(context)
    if (intent != null) vpnPermissionLauncher.launch(intent) else isVpnPrepared = true
}

/**
 * Uses the same app details page as openNotificationSettings; the user has to find the background
 * data option there.
 */
private fun openBackgroundDataSettings(context: Context) {
    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply { data = Uri.fromParts("package", context.packageName, null) }
    context.startActivity(intent)
}

private fun requestUnknownSources(context: Context) {
    // ACTION_MANAGE_UNKNOWN_APP_SOURCES exists only from API 26 (O), so below that nothing
    // happens. That matches canInstallUpdates returning true there, so the button is never shown
    // on those versions.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply { data = Uri.fromParts("package", context.packageName, null) }
        // Any failure to start the settings activity, such as a missing handler, is ignored, and
        // the press then has no effect.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {}
    }
}

private fun canInstallUpdates(context: Context): Boolean {
    // Below API 26, installing from unknown sources is not a per-app grant, so the check counts as
    // passed. From API 26 on, canRequestPackageInstalls reports whether this app may request
    // installs.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()
}

/**
 * «Серебряная» плашка под текстом: серебряный градиентный корпус,
 * блик сверху, две тусклые насечки по краям и светлая рамка.
 * В теме GLASS вместо этого рисуется полупрозрачная стеклянная
 * плашка с рамкой цвета шрифта темы.
 */
@Composable
private fun SilverTextPlate(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Чтение ревизии подписывает плашку на перерисовку при смене темы.
    AppThemeState.revision
    // One shape is shared by clip and border, so the fill and the frame follow the same 14 dp
    // corners.
    val corner = RoundedCornerShape(14.dp)
    // Every theme other than GLASS gets the silver plate.
    if (AppThemeState.theme != UiTheme.GLASS) {
        // The five stops are spread evenly along the diagonal gradient drawn below.
        val silverColors = listOf(
            Color(0xFF7C828C), Color(0xFFD7DCE3), Color(0xFFF6F8FA),
            Color(0xFFAEB4BD), Color(0xFF868C96),
        )
        Box(
            modifier
                .clip(corner)
                .drawBehind {
                    // Padding comes after drawBehind and border in the modifier chain, so size
                    // here is the whole plate including the 12 dp and 8 dp padding, and the
                    // drawing covers the padded area too.
                    val w = size.width
                    val h = size.height
                    // Серебряный корпус.
                    drawRect(Brush.linearGradient(silverColors, start = Offset(0f, 0f), end = Offset(w, h)))
                    // Блик сверху, затемнение снизу.
                    drawRect(Brush.verticalGradient(listOf(
                        Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000),
                    ), startY = 0f, endY = h))
                    // Тусклые насечки по краям.
                    val insets = floatArrayOf(4f, 6f)
                    // Draws two outlined rectangles inset 4 and 6 px (raw pixels, not dp) from the
                    // edges. Example: on a 200 × 50 px plate the first sits at (4, 4) with size
                    // 192 × 42 and the second at (6, 6) with size 188 × 38; each 2 px stroke is
                    // centered on its outline.
                    for (i in 0 until 2) {
                        val inset = insets[i]
                        drawRect(
                            Color(0xFF000000).copy(alpha = 0.55f),
                            topLeft = Offset(inset, inset),
                            size = Size(w - inset * 2f, h - 2f * inset),
                            style = Stroke(2f),
                        )
                    }
                }
                .border(1.dp, Color(0xFFE9EDF2).copy(alpha = 0.8f), corner)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The content sits centered inside the padding.
            content()
        }
    } else {
        // Стеклянная плашка: полупрозрачный вертикальный градиент
        // и рамка цвета шрифта темы.
        Box(
            modifier
                .clip(corner)
                .drawBehind {
                    // Only the height is needed, since the gradient runs top to bottom. The border
                    // that follows takes ThemeFontColor, so it changes together with the theme's
                    // text color.
                    val h = size.height
                    drawRect(Brush.verticalGradient(listOf(
                        Color(0x33FFFFFF), Color(0x15FFFFFF), Color(0x33000000),
                    ), startY = 0f, endY = h))
                }
                .border(1.5.dp, ThemeFontColor.color.copy(alpha = 0.85f), corner)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            content()
        }
    }
}

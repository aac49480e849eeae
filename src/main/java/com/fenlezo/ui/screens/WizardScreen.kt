package com.fenlezo.ui.screens

import android.Manifest
import android.app.Activity
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import com.fenlezo.ui.components.AppBackgroundImage
import com.fenlezo.ui.components.SilverCloseButton
import com.fenlezo.ui.components.ThemedButton
import com.fenlezo.ui.theme.ThemeFontColor
import kotlinx.coroutines.delay

/**
 * The declaration order is the wizard's step order: NOTIFICATIONS first, COMPLETED last, guide
 * steps between CAMERA and COMPLETED.
 */
enum class WizardStep(
    val title: String,
    val description: String,
    val imageRes: Int,
    val guideDescription: String? = null
) {
    NOTIFICATIONS(
        "Разрешите уведомления \n",
        "",
        com.fenlezo.R.drawable.wizard_1
    ),
    VPN_PERMISSION(
        "Разрешите доступ к VPN",
        "",
        com.fenlezo.R.drawable.wizard_2
    ),
    BACKGROUND_DATA(
        "Разрешите работу в фоне",
        "",
        com.fenlezo.R.drawable.wizard_3
    ),
    UPDATE_PERMISSION(
        "Разрешите устанавливать \n обновления",
        "",
        com.fenlezo.R.drawable.wizard_4
    ),
    CAMERA(
        "Разрешите доступ к \n камере",
        "",
        com.fenlezo.R.drawable.wizard_5
    ),
    /**
     * guideDescription and description hold the same text here, so both plates below render and
     * the text appears twice; steps with an empty description show only the guide plate.
     */
    GUIDE_IMPORT(
        "Шаг 1: Импорт конфигурации",
        """1. Нажмите кнопку меню (≡) в верхнем левом углу
2. Выберите «Импорт» → «Сканировать QR-код»
3. Наведите камеру на один из QR-кодов выделенных на картинке, в результате он должен появится в списке конфигураций приложения Nimbus Connect""",
        com.fenlezo.R.drawable.ic_step_import,
        guideDescription = """1. Нажмите кнопку меню (≡) в верхнем левом углу
2. Выберите «Импорт» → «Сканировать QR-код»
3. Наведите камеру на один из QR-кодов выделенных на картинке, в результате он должен появится в списке конфигураций приложения Nimbus Connect"""
    ),
    GUIDE_CONNECT(
        "Шаг 2: Подключение",
        """1. Нажмите на любую конфигурацию из списка
2. Дождитесь статуса «Подключено» → Вы в сети!""",
        com.fenlezo.R.drawable.ic_step_connect,
        guideDescription = """1. Нажмите на любую конфигурацию из списка
2. Дождитесь статуса «Подключено» → Вы в сети!"""
    ),
    /**
     * In this step guideDescription and description differ slightly, so the two plates show
     * different wording of the same instructions.
     */
    GUIDE_ROUTING(
        "Шаг 3: Проверка подключения",
        """1. Откройте браузер и перейдите по ссылке:
👉 https://ads.example/filler
2. Значок должен быть зелёный.
Зелёный = доступ есть. VPN работает корректно.
Красный = доступ выключен. Нужно проверить подключение к VPN, ссылка VPN ещё раз или сделать телефон в авиарежим, а потом опять включить связь.""",
        com.fenlezo.R.drawable.ic_step_routing,
        guideDescription = """1. Откройте браузер и перейдите по ссылке: https://ads.example/filler
Отобразится значок.
Зелёный = доступ есть. VPN работает корректно.
Красный = доступ выключен. Нужно проверить подключение к VPN, ссылку VPN ещё раз или сделать телефон в авиарежим, а потом опять включить связь."""
    ),
    GUIDE_LOGS(
        "Шаг 4: Проверьте, что обновления устанавливаются",
        """Вы можете отправить логи разработчикам, если возникли сбои.
1. Нажмите на меню → Логи
2.	Кнопка «Отправить логи» - позволит отправить логи к нам. Производится по желанию.""",
        com.fenlezo.R.drawable.ic_step_logs,
        guideDescription = """Вы можете отправить логи разработчикам, если возникли сбои.
1. Нажмите на меню → Логи
2.	Кнопка «Отправить логи» - позволит отправить логи к нам. Производится по желанию."""
    ),
    /**
     * Only the first and last steps hide the back button.
     */
    COMPLETED(
        "Настройка завершена! \n",
        "",
        com.fenlezo.R.drawable.wizard_7
    )
}

// Setup wizard: walks the user through the required permissions and the usage guide,
// showing the step image, its description and the navigation buttons.
@Composable
fun WizardScreen(onClose: () -> Unit) {
    val context = LocalContext.current
    // Assumes the composable is hosted directly in an Activity; a wrapped Context would make this
    // cast throw ClassCastException.
    val activity = context as Activity
    val currentStep = remember { mutableStateOf(WizardStep.NOTIFICATIONS) }

    // Seeded from the current system state, so a user who already granted notifications sees
    // "Далее" immediately.
    val isNotificationGranted = remember { mutableStateOf(checkNotificationPermission(context)) }
    // Starts false on every entry, so the VPN step always shows "Дать разрешение" first; only a
    // RESULT_OK from the launched activity flips it to "Далее".
    val isVpnPrepared = remember { mutableStateOf(false) }
    val showNotificationSettingsButton = remember { mutableStateOf(false) }

    val wizardFocus = remember { FocusRequester() }
    // The short delay lets the Box attach its focusRequester before focus is requested;
    // requestFocus throws if no node is attached yet, so the exception is swallowed.
    LaunchedEffect(Unit) {
        delay(300)
        try { wizardFocus.requestFocus() } catch (_: Exception) {}
    }

    // Only on a permanent denial (rationale no longer offered) is the settings button shown; a
    // first or second denial keeps the in-app request path.
    val notificationLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            isNotificationGranted.value = granted
            // Permanently denied: the user has to enable notifications in the system settings
            if (!granted && !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.POST_NOTIFICATIONS)) {
                showNotificationSettingsButton.value = true
            }
        }
    )

    val vpnPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult(),
        onResult = { result ->
            isVpnPrepared.value = result.resultCode == Activity.RESULT_OK
        }
    )

    // A granted camera permission advances immediately; a denial leaves the user on CAMERA, where
    // the separate "Далее" button still lets them skip.
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted -> if (granted) goNext(context, currentStep, onClose, WizardStep.CAMERA) }
    )

    // Re-reads the permission once after first composition, since the remembered initial value is
    // computed only once and may differ from the state after composition settles.
    LaunchedEffect(Unit) {
        isNotificationGranted.value = checkNotificationPermission(context)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(wizardFocus)
            .focusGroup()
            .focusable()
    ) {
        AppBackgroundImage(modifier = Modifier.fillMaxSize())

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
                    // Matches the close button's width on the right so the title stays centered in
                    // the plate.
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
                    SilverCloseButton(onClick = onClose)
                }
            }

            Spacer(modifier = Modifier.height(5.dp))

            // The height cap keeps tall step images from pushing the buttons off screen;
            // ContentScale.Fit scales the image down inside it.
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

            // Fixed 48dp height keeps the button row from jumping when buttons appear or disappear
            // between steps.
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
                    // NOTIFICATIONS and COMPLETED have no back button, so the first step can only
                    // move forward and the final one only finishes.
                    if (currentStep.value != WizardStep.NOTIFICATIONS &&
                        currentStep.value != WizardStep.COMPLETED) {
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                            ThemedButton(
                                text = "Назад",
                                onClick = { goBack(currentStep) }
                            )
                        }
                    }
                    // Every enum value has a branch, so the when stays exhaustive; a new
                    // WizardStep must add its own button here.
                    when (currentStep.value) {
                        WizardStep.NOTIFICATIONS -> {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                if (isNotificationGranted.value) {
                                    ThemedButton(
                                        text = "Далее",
                                        onClick = { goNext(context, currentStep, onClose, WizardStep.NOTIFICATIONS) }
                                    )
                                } else {
                                    ThemedButton(
                                        text = "Дать разрешение",
                                        onClick = {
                                            requestNotification(context, notificationLauncher, isNotificationGranted, currentStep, onClose)
                                        }
                                    )
                                }
                            }
                        }
                        WizardStep.VPN_PERMISSION -> {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                if (isVpnPrepared.value) {
                                    ThemedButton(
                                        text = "Далее",
                                        onClick = { goNext(context, currentStep, onClose, WizardStep.VPN_PERMISSION) }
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
                                    onClick = { goNext(context, currentStep, onClose, WizardStep.BACKGROUND_DATA) }
                                )
                            }
                        }
                        WizardStep.UPDATE_PERMISSION -> {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                ThemedButton(
                                    text = "Дальше",
                                    onClick = { goNext(context, currentStep, onClose, WizardStep.UPDATE_PERMISSION) }
                                )
                            }
                        }
                        WizardStep.CAMERA -> {
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                // Below API 23 runtime permissions do not exist and the click does
                                // nothing; the extra "Далее" button under this step is then the
                                // only way forward.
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
                                    onClick = { finishWizard(context, onClose) }
                                )
                            }
                        }
                        WizardStep.GUIDE_IMPORT,
                        WizardStep.GUIDE_CONNECT,
                        WizardStep.GUIDE_ROUTING,
                        WizardStep.GUIDE_LOGS -> {
                            // Reads the step at click time, so goNext receives the step shown when
                            // the button was pressed.
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                                ThemedButton(
                                    text = "Далее →",
                                    onClick = {
                                        val step = currentStep.value
                                        goNext(context, currentStep, onClose, step)
                                    }
                                )
                            }
                        }
                    }
                }
            }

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
                            onClick = { goNext(context, currentStep, onClose, WizardStep.CAMERA) }
                        )
                    }
                }
            }

            // canInstallUpdates is checked on every recomposition, so the button disappears once
            // the user returns with the permission granted and the screen recomposes.
            if (currentStep.value == WizardStep.UPDATE_PERMISSION && !canInstallUpdates(context)) {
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

            // Same condition as the explanatory text further down; both appear only after a
            // permanent denial and only on the notifications step.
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

            // Guide steps are the only ones with a non-null guideDescription, so this plate
            // appears only for them.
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

            // Permission steps and COMPLETED carry an empty description, so this plate is skipped
            // for them.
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

/*
 * Hosts the whole Compose UI in one activity, with navigation held as a single observable
 * destination. Screen callbacks, the back button and incoming intents all switch that destination,
 * and it is saved to and restored from the instance-state bundle as a string name. onCreate sets
 * up logging and theme state, makes the system bars transparent, applies the launching intent
 * before restoring saved state, then composes a density-scaled tree with the current screen, a
 * bottom nav bar and overlay dialogs. Update checks from startup, settings and the update dialog
 * share one pending-update state and skip while a download runs. On TV, key dispatch moves a
 * shared cursor and turns OK presses into taps.
 */
package com.fenlezo

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenlezo.ui.dialogs.SpeedTestDialog
import com.fenlezo.ui.screens.AppSettingsScreen
import com.fenlezo.ui.screens.AppsRoutingScreen
import com.fenlezo.ui.screens.BackgroundSettingsScreen
import com.fenlezo.ui.screens.HomeNavBar
import com.fenlezo.ui.screens.HomeScreen
import com.fenlezo.ui.screens.PaymentScreen
import com.fenlezo.ui.screens.SettingsScreen
import com.fenlezo.ui.screens.ThemesScreen
import com.fenlezo.ui.screens.WizardScreen
import com.fenlezo.ui.theme.SmartVPNTheme
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.rememberUiScale
import com.fenlezo.ui.viewmodel.VpnViewModel
import com.fenlezo.util.AppLogCollector
import com.fenlezo.util.UpdateChecker
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Observable state kept on the activity rather than in the composition, so writes from
     * onBackPressed, processIntent and onNewIntent, which run outside Compose, still trigger
     * recomposition. It is not saveable by itself, which is why onSaveInstanceState persists it by
     * name.
     */
    private val currentDestination = mutableStateOf<Destination>(Destination.Home)
    /**
     * Wall-clock millis of the last back press on Home that showed the exit toast. Starting at 0
     * means the first press on Home always shows the toast instead of exiting.
     */
    private var lastBackPressTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Logging is set up before the start marker and environment lines below are written.
        AppLogCollector.init(this)
        AppThemeState.load(this)
        AppLogCollector.i("MainActivity", "=== APP START ===")
        AppLogCollector.logEnvironment(this)
        // Scheduling errors are swallowed so a failure here never stops the activity from
        // starting.
        try {
            UpdateChecker.schedule(this)
        } catch (e: Exception) {
        }
        // Content is drawn edge-to-edge under the system bars, which is why the nav bar below adds
        // navigationBarsPadding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        // Contrast enforcement properties exist only from API 29, hence the version check; turning
        // them off keeps the bars from getting an automatic scrim over the transparent colors.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        // The intent is handled before saved state is restored, so on recreation the saved
        // destination wins. For example, if the activity was started by a payment link and
        // recreated while on Settings, the destination is first set to Payment and then
        // overwritten with "settings".
        processIntent(intent)
        if (savedInstanceState != null) {
            // An unrecognised or missing name falls back to Home through destinationFromName.
            savedInstanceState.getString(KEY_DESTINATION)?.let { name ->
                currentDestination.value = destinationFromName(name)
            }
        }

        setContent {
            SmartVPNTheme {
                // Масштаб интерфейса задаётся через density: все dp / sp учитывают uiScale.
                val baseDensity = LocalDensity.current
                val uiScale = rememberUiScale()
                // The scaled density is rebuilt only when the base density or uiScale changes.
                // With a base density of 2.0 and uiScale 1.25, one dp becomes 2.5 px. fontScale is
                // passed through unchanged, so sp values keep the user's font setting on top of
                // the scaled density.
                val scaledDensity = remember(baseDensity, uiScale) {
                    Density(
                        density = baseDensity.density * uiScale,
                        fontScale = baseDensity.fontScale,
                    )
                }

                // Everything composed inside this provider measures with the scaled density. Code
                // that reads raw display pixels, such as the TV cursor, does not use this scaling.
                CompositionLocalProvider(LocalDensity provides scaledDensity) {

                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                        val destination by currentDestination
                        val context = LocalContext.current
                        // viewModel() returns the activity-scoped instance that survives
                        // configuration changes. remember keyed on it runs init once per
                        // composition, so after recreation init is called again on the retained
                        // instance.
                        val vpnViewModel: VpnViewModel = viewModel()
                        remember(vpnViewModel) { vpnViewModel.init(context) }
                        val useCreatorRouting by vpnViewModel.useCreatorRouting
                        // Saveable, so an open speed-test dialog survives recreation.
                        var showSpeedTest by rememberSaveable { mutableStateOf(false) }
                        // Plain remember: the wizard flag is read from the "wizard" preferences
                        // once per composition and shown until "completed" is true. onFinish below
                        // only hides the wizard here and does not write that preference.
                        val showWizard = remember {
                            mutableStateOf(
                                !context.getSharedPreferences("wizard", Context.MODE_PRIVATE)
                                    .getBoolean("completed", false)
                            )
                        }

                        // Авто-обновление: восстанавливаем pending APK при запуске,
                        // затем запускаем проверку через 2-5 минут (в фоне).
                        val updateReady = remember { mutableStateOf<Pair<File, String>?>(null) }
                        // Coroutines launched from this scope are cancelled when this composition
                        // leaves.
                        val scope = rememberCoroutineScope()
                        // Keyed on Unit, so the effect runs once per composition. After activity
                        // recreation it starts over, including the random delay.
                        androidx.compose.runtime.LaunchedEffect(Unit) {
                            // Any already-downloaded APK is restored first, so the update dialog
                            // can appear immediately without waiting for the delay.
                            UpdateChecker.pendingApk(context)?.let { updateReady.value = it }
                            // The range gives whole minutes only, 2, 3, 4 or 5, so the wait is
                            // 120000, 180000, 240000 or 300000 ms.
                            delay((2..5).random() * 60_000L)
                            // The check is skipped entirely if a download is already in progress.
                            if (!UpdateChecker.isDownloading()) {
                                val res = UpdateChecker.checkAndDownload(context)
                                if (res != null) {
                                    updateReady.value = res
                                }
                                // The notification is cancelled whenever an update is ready,
                                // whether it came from the restored pending APK or from the fresh
                                // check.
                                if (updateReady.value != null) {
                                    com.fenlezo.util.UpdateNotificationManager.cancel(context)
                                }
                            }
                            // Через ~5-6 минут один раз обновляем кэш списка приложений.
                            delay(300_000L + (0L..60_000L).random())
                            // Refresh failures are ignored, and no retry is made in this effect.
                            try {
                                com.fenlezo.data.AppListManager.refreshCache(context)
                            } catch (e: Exception) {
                            }
                        }

                        // The current screen and the nav bar share this box. Focus is blocked for
                        // the whole box while the wizard is visible, so D-pad focus cannot reach
                        // views hidden behind it.
                        Box(
                            // Обёртка заполняет scaled-viewport; CompositionLocalProvider выше
                            // уже «раскрутил» масштаб через density, поэтому можно безопасно
                            // использовать fillMaxSize() без умножения на коэффициент.
                            modifier = Modifier
                                .fillMaxSize()
                                // Пока мастер открыт — экраны и нижнее меню не получают фокус.
                                .then(
                                    if (showWizard.value) Modifier.focusProperties { canFocus = false }
                                    else Modifier
                                ),
                            contentAlignment = Alignment.TopStart
                        ) {
                            // Each screen's callbacks only write currentDestination. The parent
                            // screens used here match onBackPressed: Payment, Apps and Settings
                            // return Home, AppsRouting and Themes return to Settings, and
                            // Background returns to Themes.
                            when (destination) {
                                Destination.Home -> HomeScreen(
                                    onOpenSettings = {
                                        currentDestination.value = Destination.Apps
                                    },
                                    onOpenPayment = {
                                        currentDestination.value = Destination.Payment
                                    }
                                )
                                // Both backing out and completing a purchase land on Home.
                                Destination.Payment -> PaymentScreen(
                                    onBack = { currentDestination.value = Destination.Home },
                                    onPurchased = { currentDestination.value = Destination.Home }
                                )
                                Destination.Apps -> AppSettingsScreen(
                                    onBack = {
                                        currentDestination.value = Destination.Home
                                    }
                                )
                                Destination.Settings -> SettingsScreen(
                                    onBack = {
                                        currentDestination.value = Destination.Home
                                    },
                                    onOpenRoutingApps = {
                                        currentDestination.value = Destination.AppsRouting
                                    },
                                    onOpenThemes = {
                                        currentDestination.value = Destination.Themes
                                    },
                                    onCheckUpdates = {
                                        scope.launch {
                                            // Unlike the startup effect, this manual check cancels
                                            // the notification only when the check returns a new
                                            // result.
                                            if (!UpdateChecker.isDownloading()) {
                                                val res = UpdateChecker.checkAndDownload(context)
                                                if (res != null) {
                                                    updateReady.value = res
                                                    com.fenlezo.util.UpdateNotificationManager.cancel(context)
                                                }
                                            }
                                        }
                                    }
                                )
                                Destination.AppsRouting -> AppsRoutingScreen(
                                    onBack = {
                                        currentDestination.value = Destination.Settings
                                    }
                                )
                                Destination.Background -> BackgroundSettingsScreen(
                                    onBack = { currentDestination.value = Destination.Themes }
                                )
                                Destination.Themes -> ThemesScreen(
                                    onBack = { currentDestination.value = Destination.Settings },
                                    onOpenBackground = { currentDestination.value = Destination.Background }
                                )
                            }

                            // Global menu, pinned to the bottom.
                            HomeNavBar(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .navigationBarsPadding()
                                    .padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 5.dp),
                                useCreatorRouting = useCreatorRouting,
                                onSettings = {
                                    currentDestination.value = Destination.Settings
                                },
                                onToggleRouting = {
                                    vpnViewModel.setCreatorRouting(context, !useCreatorRouting)
                                    vpnViewModel.reconnect(context)
                                },
                                onSpeedTest = {
                                    showSpeedTest = true
                                },
                                onWizard = {
                                    showWizard.value = true
                                }
                            )
                        }

                        // The dialogs and overlays below are composed after the Box, so they draw
                        // above the screens and nav bar.
                        if (showSpeedTest) {
                            SpeedTestDialog(onDismiss = { showSpeedTest = false })
                        }

                        // The wizard covers the screens, and its visibility also drives the focus
                        // block on the Box above.
                        if (showWizard.value) {
                            WizardScreen(onFinish = { showWizard.value = false })
                        }

                        // ── TV-курсор поверх всех экранов (только на TV), управляется из dispatchKeyEvent.
                        if (com.fenlezo.ui.components.TvCursor.isTv(context)) {
                            // Raw display pixels are used here, not the scaled density, so the
                            // overlay matches the coordinates dispatchKeyEvent clamps the cursor
                            // to.
                            val dm = context.resources.displayMetrics
                            com.fenlezo.ui.components.TvCursorOverlay(dm.widthPixels, dm.heightPixels)
                        }

                        // Диалог обновления — поверх всех экранов.
                        updateReady.value?.let { (apk, ver) ->
                            com.fenlezo.ui.dialogs.UpdateDialog(
                                versionName = ver,
                                onInstall = { com.fenlezo.util.UpdateChecker.installApk(context, apk) },
                                onRedownload = {
                                    updateReady.value = null
                                    UpdateChecker.clearPending(context)
                                    // Повторная проверка обновления
                                    scope.launch {
                                        // The pending APK is cleared before this runs. If a
                                        // download is already in progress nothing is retried, and
                                        // the dialog stays closed until some other check sets
                                        // updateReady again.
                                        if (!UpdateChecker.isDownloading()) {
                                            val res = UpdateChecker.checkAndDownload(context)
                                            if (res != null) {
                                                updateReady.value = res
                                                com.fenlezo.util.UpdateNotificationManager.cancel(context)
                                            }
                                        }
                                    }
                                },
                                onDismiss = { updateReady.value = null },
                            )
                        }
                    }
                }
            }
        }
    }

    /** На TV стрелки D-Pad двигают курсор, ОК нажимает под ним; остальные клавиши идут дальше. */
    override fun dispatchKeyEvent(event: android.view.KeyEvent): Boolean {
        // Cursor handling applies only on TV and only while no dialog has set TvCursor.dialogOpen;
        // otherwise every key goes to normal dispatch.
        if (com.fenlezo.ui.components.TvCursor.isTv(this) &&
            !com.fenlezo.ui.components.TvCursor.dialogOpen) {
            val isNav = event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT ||
                        event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_RIGHT ||
                        event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP ||
                        event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN
            val isOk = event.keyCode == android.view.KeyEvent.KEYCODE_DPAD_CENTER ||
                        event.keyCode == android.view.KeyEvent.KEYCODE_ENTER ||
                        event.keyCode == android.view.KeyEvent.KEYCODE_NUMPAD_ENTER
            // The cursor is initialised from the current screen size before it is moved or used
            // for a tap.
            if (isNav || isOk) {
                val dm = resources.displayMetrics
                com.fenlezo.ui.components.TvCursor.ensureInit(dm.widthPixels, dm.heightPixels)
                // Only ACTION_DOWN moves the cursor or taps. Auto-repeated key presses arrive as
                // further ACTION_DOWN events, so holding an arrow keeps moving the cursor.
                if (event.action == android.view.KeyEvent.ACTION_DOWN) {
                    // Each press moves 30 px, clamped to 0 and the screen width or height. For
                    // example, x = 20 with LEFT gives -10, which is clamped to 0.
                    val step = 30f
                    when (event.keyCode) {
                        android.view.KeyEvent.KEYCODE_DPAD_LEFT ->
                            com.fenlezo.ui.components.TvCursor.x = (com.fenlezo.ui.components.TvCursor.x - step).coerceAtLeast(0f)
                        android.view.KeyEvent.KEYCODE_DPAD_RIGHT ->
                            com.fenlezo.ui.components.TvCursor.x = (com.fenlezo.ui.components.TvCursor.x + step).coerceAtMost(dm.widthPixels.toFloat())
                        android.view.KeyEvent.KEYCODE_DPAD_UP ->
                            com.fenlezo.ui.components.TvCursor.y = (com.fenlezo.ui.components.TvCursor.y - step).coerceAtLeast(0f)
                        android.view.KeyEvent.KEYCODE_DPAD_DOWN ->
                            com.fenlezo.ui.components.TvCursor.y = (com.fenlezo.ui.components.TvCursor.y + step).coerceAtMost(dm.heightPixels.toFloat())
                        else -> {
                            // ОК — нажатие под курсором
                            com.fenlezo.ui.components.TvCursor.tapAt(this, com.fenlezo.ui.components.TvCursor.x, com.fenlezo.ui.components.TvCursor.y)
                        }
                    }
                    // Handled presses are consumed, so arrow keys never move Compose focus while
                    // the cursor is active.
                    return true
                }
                // The release of an OK key is consumed as well, so it never reaches normal
                // dispatch. Arrow-key releases fall through to super.
                if (event.action == android.view.KeyEvent.ACTION_UP && isOk) {
                    return true
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * An intent delivered to an already running activity goes through the same handling, so a
     * payment link switches screens while the app is open.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        processIntent(intent)
    }

    @Suppress("DEPRECATION")
    override fun onBackPressed() {
        // Nested screens step back to their parent, Home needs a double press to exit, and every
        // other screen returns to Home.
        when (currentDestination.value) {
            Destination.AppsRouting -> currentDestination.value = Destination.Settings
            Destination.Background  -> currentDestination.value = Destination.Themes
            Destination.Themes      -> currentDestination.value = Destination.Settings
            Destination.Home -> {
                val now = System.currentTimeMillis()
                // A second press within 2000 ms exits. If the first press is at time t, a second
                // press at t+1500 exits, while one at t+2500 shows the toast again and resets the
                // timestamp.
                if (now - lastBackPressTime < 2000) {
                    @Suppress("DEPRECATION")
                    super.onBackPressed()
                } else {
                    lastBackPressTime = now
                    android.widget.Toast.makeText(this, "Нажмите ещё раз для выхода", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            else -> currentDestination.value = Destination.Home
        }
    }

    /**
     * Any exception is logged rather than thrown, so a malformed intent cannot crash onCreate or
     * onNewIntent.
     */
    private fun processIntent(intent: Intent?) {
        try {
            if (intent?.action == Intent.ACTION_VIEW) {
                val uri = intent.data
                // Both the scheme and the host must match; any other VIEW link leaves the
                // destination unchanged.
                if (uri?.scheme == "fenlezo" && uri.host == "payment") {
                    currentDestination.value = Destination.Payment
                }
            }
            // The start request is only recorded as a preference flag here; consumePendingStart
            // clears it. A missing extra counts as false.
            if (intent?.getBooleanExtra("start_vpn", false) == true) {
                getSharedPreferences("vpn_prefs", MODE_PRIVATE).edit()
                    .putBoolean("pending_start", true).apply()
            }
        } catch (e: Exception) {
            android.util.Log.e("MainActivity", "processIntent error", e)
        }
    }

    /** Сбрасывает флаг отложенного запуска VPN. */
    fun consumePendingStart() {
        // Uses the same preferences file and key that processIntent sets, and apply writes the
        // value asynchronously.
        getSharedPreferences("vpn_prefs", MODE_PRIVATE).edit().putBoolean("pending_start", false).apply()
    }

    // Persist the current navigation destination.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The destination is stored as a string name that destinationFromName maps back when the
        // activity is recreated.
        outState.putString(KEY_DESTINATION, destinationName(currentDestination.value))
    }

    companion object {
        private const val KEY_DESTINATION = "current_destination"

        /**
         * The when is exhaustive, so adding a Destination fails to compile until it is named here.
         * Its name must also be added to destinationFromName, or the new screen would restore as
         * Home.
         */
        private fun destinationName(d: Destination): String = when (d) {
            Destination.Home -> "home"
            Destination.Payment -> "payment"
            Destination.Apps -> "apps"
            Destination.Settings -> "settings"
            Destination.AppsRouting -> "apps_routing"
            Destination.Background -> "background"
            Destination.Themes -> "themes"
        }

        /**
         * A null or unknown name, such as one left over from a removed screen, maps to Home.
         */
        private fun destinationFromName(name: String?): Destination = when (name) {
            "home" -> Destination.Home
            "payment" -> Destination.Payment
            "apps" -> Destination.Apps
            "settings" -> Destination.Settings
            "apps_routing" -> Destination.AppsRouting
            "background" -> Destination.Background
            "themes" -> Destination.Themes
            else -> Destination.Home
        }
    }
}

package com.fenlezo.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.fenlezo.model.Tariff
import com.fenlezo.ui.components.AppBackgroundImage
import com.fenlezo.ui.components.LiquidGlassCloseButton
import com.fenlezo.ui.components.SilverCloseButton
import com.fenlezo.ui.components.EngravedText
import com.fenlezo.ui.components.TvCursor
import com.fenlezo.ui.dialogs.NickEntryDialog
import com.fenlezo.ui.dialogs.PaymentSuccessDialog
import com.fenlezo.ui.dialogs.StatusDialog
import com.fenlezo.ui.payment.PaymentViewModel
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.ui.theme.rememberUiScale

@Composable
fun PaymentScreen(
    onBack: () -> Unit,
    onKeyReceived: (String) -> Unit,
    viewModel: PaymentViewModel = viewModel()
) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    val s = rememberUiScale()
    // Альбомная ориентация — компактная раскладка.
    val cfg = LocalConfiguration.current
    val isLandscape = cfg.screenWidthDp > cfg.screenHeightDp
    // В альбомной зазор между карточками тарифов уменьшен.
    val tariffScale = if (isLandscape) 0.4f else 1f
    // Подписка на смену палитры → экран перерисовывается в выбранных цветах.
    AppThemeState.revision
    // Defaults to the second tariff, so Tariff.ALL must hold at least two entries. Unlike nick,
    // the selection is not saveable and is restored from preferences instead.
    val selectedTariffState = remember { mutableStateOf(Tariff.ALL[1]) }
    var selectedTariff by selectedTariffState
    val nickState = rememberSaveable { mutableStateOf("") }
    var nick by nickState
    val isCheckingState = remember { mutableStateOf(false) }
    var isChecking by isCheckingState
    val keySavedState = rememberSaveable { mutableStateOf(false) }
    var keySaved by keySavedState
    val purchasedKeyState = rememberSaveable { mutableStateOf("") }
    var purchasedKey by purchasedKeyState
    val purchasedNameState = rememberSaveable { mutableStateOf("") }
    var purchasedName by purchasedNameState
    val showSuccessDialogState = rememberSaveable { mutableStateOf(false) }
    var showSuccessDialog by showSuccessDialogState
    var showNickDialog by rememberSaveable { mutableStateOf(false) }
    // URL страницы оплаты; пока он задан, страница показывается во WebView
    // с кнопкой «закрыть» (LiquidGlass) поверх.
    var payUrl by rememberSaveable { mutableStateOf<String?>(null) }
    // Увеличивается из WebView, чтобы запустить проверку оплаты.
    var checkTrigger by remember { mutableIntStateOf(0) }
    // Сообщение о результате проверки оплаты и его диалог.
    var statusDialogMessage by rememberSaveable { mutableStateOf("") }
    var showStatusDialog by rememberSaveable { mutableStateOf(false) }
    val isDisposed = remember { mutableStateOf(false) }
    // isDisposed is set after the screen leaves composition so startPaymentCheck can skip writing
    // to state that nobody reads anymore.
    DisposableEffect(Unit) { onDispose { viewModel.onServiceDisposed(); isDisposed.value = true } }
    // Системная «Назад» закрывает экран, только пока страница оплаты не открыта.
    BackHandler(enabled = payUrl == null, onBack = onBack)

    // Восстанавливаем тариф, выбранный перед уходом на оплату.
    LaunchedEffect(Unit) {
        val prefs = ctx.getSharedPreferences("payment", android.content.Context.MODE_PRIVATE)
        val pendingTariff = prefs.getString("pending_tariff", "") ?: ""
        if (pendingTariff.isNotEmpty()) {
            Tariff.ALL.firstOrNull { it.id == pendingTariff }?.let { selectedTariff = it }
        }
    }

    // По сигналу из страницы оплаты закрываем её и запускаем проверку оплаты.
    LaunchedEffect(checkTrigger) {
        // The initial value 0 must not start a check; only increments coming from the WebView do.
        if (checkTrigger > 0) {
            // Clearing payUrl first removes the WebView from composition before the check result
            // is shown, and re-enables the system Back handler.
            payUrl = null
            startPaymentCheck(ctx, viewModel, isCheckingState, nickState, selectedTariffState, isDisposed, purchasedKeyState, purchasedNameState, keySavedState, showSuccessDialogState)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // После возврата на экран — автоматически проверяем оплату для сохранённого ника
    val autoCheck by rememberUpdatedState {
        val prefs = ctx.getSharedPreferences("payment", android.content.Context.MODE_PRIVATE)
        val savedNick = prefs.getString("pending_nick", "") ?: ""
        // Skipped when the key is already stored, a check is running, or the payment page is still
        // open; otherwise every ON_RESUME would start a duplicate check.
        if (savedNick.isNotEmpty() && !keySaved && !isChecking && payUrl == null) {
            startPaymentCheck(ctx, viewModel, isCheckingState, nickState, selectedTariffState, isDisposed, purchasedKeyState, purchasedNameState, keySavedState, showSuccessDialogState)
        }
    }
    // Keyed on lifecycleOwner so a new owner gets its own observer and the old one is removed.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) autoCheck()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppBackgroundImage(Modifier.fillMaxSize())

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding((16f * s).dp)
        ) {
            Box(modifier = Modifier.fillMaxWidth()) {
                EngravedText(
                    "Купить ключ",
                    fontSize = 22.sp,
                    textAlign = true,
                    modifier = Modifier.align(Alignment.Center)
                )
                // Кнопка «Назад» в стиле меню настроек.
                SilverCloseButton(onBack, Modifier.align(Alignment.CenterEnd))
            }
            Spacer(modifier = Modifier.height(if (isLandscape) 4.dp else 10.dp))
            EngravedText(
                "Выбирайте тариф",
                fontSize = if (isLandscape) 16.sp else 22.sp,
                modifier = Modifier.align(Alignment.CenterHorizontally)
            )
            Spacer(modifier = Modifier.height(if (isLandscape) 6.dp else 16.dp))

            if (keySaved) {
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    "Ключ сохранён в приложении",
                    color = Color(0xFF00FF00),
                    fontSize = 12.sp,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                )
            }

            // Тарифы закреплены снизу; здесь оставляем под них запас, чтобы
            // прокручиваемый текст не заходил под карточки.
            val reserve = if (isLandscape) 198f * s + 8f * 2f + 61f * s
                          else 320f * s
            Spacer(modifier = Modifier.height(reserve.dp))
        }

        // Тарифы закреплены у нижнего края вне прокручиваемой колонки;
        // navigationBarsPadding поднимает их над панелью навигации.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.BottomCenter)
                .navigationBarsPadding()
                .padding(
                    start = (16f * s).dp, end = (16f * s).dp,
                    bottom = (56f * s).dp + (5f * s).dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Tariff.ALL.forEach { tariff ->
                val isSelected = selectedTariff.id == tariff.id
                // В альбомной карточки и зазоры уменьшены.
                val pillScale = if (isLandscape) 0.62f else 1f
                val gapScale = if (isLandscape) 0.5f else 1f
                TariffCard(
                    tariff, isSelected, s, pillScale, gapScale, isLandscape,
                    onClick = { selectedTariff = tariff; showNickDialog = true },
                    onLongClick = {
                        selectedTariff = tariff
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                )
                // Gap between cards is 8 dp in portrait and 3.2 dp in landscape.
                Spacer(modifier = Modifier.height((8f * tariffScale).dp))
            }
        }

        // Страница оплаты во WebView с кнопкой «закрыть» (LiquidGlass) поверх.
        payUrl?.let { url ->
            val webViewRef = remember { mutableStateOf<android.webkit.WebView?>(null) }
            val scrollStepPx = 120

            // TV-курсор у края экрана (зона 12%) прокручивает страницу
            // по 24 px каждые 30 мс.
            var edgeDx by remember { mutableIntStateOf(0) }
            var edgeDy by remember { mutableIntStateOf(0) }
            val cfg = LocalConfiguration.current
            val density = androidx.compose.ui.platform.LocalDensity.current
            val screenWPx = with(density) { cfg.screenWidthDp.dp.toPx() }
            val screenHPx = with(density) { cfg.screenHeightDp.dp.toPx() }
            // Polls TvCursor every 50 ms rather than observing it. While no WebView exists both
            // directions are forced to 0 so the scroll loop ends instead of spinning on a null
            // reference.
            LaunchedEffect(screenWPx, screenHPx) {
                while (true) {
                    kotlinx.coroutines.delay(50)
                    if (webViewRef.value == null) {
                        edgeDx = 0; edgeDy = 0
                        continue
                    }
                    // A 12% margin of the screen size on each axis; on a 1920 px wide screen that
                    // is about 230 px, so x below 230 scrolls left and x above 1690 scrolls right.
                    val edge = (screenWPx * 0.12f)
                    val edgeY = (screenHPx * 0.12f)
                    edgeDx = when {
                        TvCursor.x < edge -> -1
                        TvCursor.x > screenWPx - edge -> 1
                        else -> 0
                    }
                    edgeDy = when {
                        TvCursor.y < edgeY -> -1
                        TvCursor.y > screenHPx - edgeY -> 1
                        else -> 0
                    }
                }
            }
            // Restarts whenever edgeDx or edgeDy changes, so the loop below is cancelled and
            // relaunched with the new direction; with both zero the loop body never runs and
            // scrolling stops.
            LaunchedEffect(edgeDx, edgeDy) {
                while (edgeDx != 0 || edgeDy != 0) {
                    // Each 30 ms tick moves 24 px per active axis, roughly 800 px per second; a
                    // diagonal corner scrolls both axes at once.
                    webViewRef.value?.scrollBy(edgeDx * 24, edgeDy * 24)
                    kotlinx.coroutines.delay(30)
                }
            }

            Box(
                modifier = Modifier
                    .fillMaxSize()
                    // D-pad вверх/вниз и PageUp/PageDown прокручивают WebView на 120 px,
                    // OK/Enter переводят фокус на WebView.
                    .onPreviewKeyEvent { e ->
                        val ne = e.nativeKeyEvent
                        // Only ACTION_DOWN is handled; key-up events fall through unconsumed so
                        // one press scrolls once, not twice.
                        if (ne.action != android.view.KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                        val wv = webViewRef.value
                        when (ne.keyCode) {
                            // 92 and 93 are the raw key codes for PageUp and PageDown, grouped
                            // with the D-pad so both scroll by scrollStepPx.
                            android.view.KeyEvent.KEYCODE_DPAD_UP, 92 -> { wv?.scrollBy(0, -scrollStepPx); true }
                            android.view.KeyEvent.KEYCODE_DPAD_DOWN, 93 -> { wv?.scrollBy(0, scrollStepPx); true }
                            // The key is consumed even when the WebView is not created yet, so
                            // OK/Enter never reach controls underneath the payment page.
                            android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> { wv?.requestFocus(); true }
                            else -> false
                        }
                    },
                contentAlignment = Alignment.TopStart
            ) {
                AndroidView(
                    factory = { c ->
                        createWebView(url, webViewRef, { checkTrigger++ }, { statusDialogMessage = it }, { showStatusDialog = true }, c)
                    },
                    modifier = Modifier.fillMaxSize()
                )

                // Кнопка «закрыть» (LiquidGlass) справа сверху закрывает страницу оплаты.
                LiquidGlassCloseButton(
                    onClick = { payUrl = null },
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .statusBarsPadding()
                        .padding((16f * s).dp)
                )
            }
        }
    }

    if (showNickDialog) {
        NickEntryDialog(
            onConfirm = { n ->
                nick = n
                showNickDialog = false
                startPayment(ctx, viewModel, selectedTariff, n, { payUrl = it }, { statusDialogMessage = it }, { showStatusDialog = it })
            },
            onDismiss = { showNickDialog = false }
        )
    }

    // Результат проверки оплаты/ключа на своей плашке.
    if (showStatusDialog) {
        StatusDialog(
            message = statusDialogMessage,
            isSuccess = true,
            onDismiss = { showStatusDialog = false },
            onOk = { showStatusDialog = false }
        )
    }

    if (showSuccessDialog) {
        PaymentSuccessDialog(
            purchasedName,
            { onPurchaseDismissed(ctx, onKeyReceived, showSuccessDialogState, purchasedKeyState) },
            { onSuccessConfirmed(onKeyReceived, showSuccessDialogState, purchasedKeyState) }
        )
    }
}

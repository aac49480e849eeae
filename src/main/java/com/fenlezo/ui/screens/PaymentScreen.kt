/*
 * Runs a key purchase on one screen: a tariff card and a nick are chosen, the view model registers
 * the nick, the tariff's payment page opens in a WebView, and a payment check stores the returned
 * key and hands it on. PaymentScreen owns all state and passes the state holders to top-level
 * helpers, whose writes from view-model callbacks recompose the screen. The "payment" preferences
 * keep pending_nick and pending_tariff from a successful registration until a successful check
 * removes them. A check starts from the WebView's trigger counter, or on ON_RESUME while a nick is
 * pending. TariffCard and TariffEngravedText draw the pinned cards and shrink their text to fit.
 */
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
import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.fenlezo.data.KeyStorage
import com.fenlezo.ui.payment.PaymentResult
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import com.fenlezo.ui.components.ThemedButton
import androidx.compose.foundation.layout.offset
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.times

/**
 * onBack leaves the screen, and onPurchased receives the purchased key string after the success
 * dialog is closed by either button. Saveable holders survive recreation. selectedTariff,
 * isChecking and checkTrigger use plain remember and start over, and the tariff is then re-read
 * from preferences by the first LaunchedEffect.
 */
@Composable
fun PaymentScreen(
    onBack: () -> Unit,
    onPurchased: (String) -> Unit,
    viewModel: PaymentViewModel = viewModel()
) {
    val ctx = LocalContext.current
    val haptic = LocalHapticFeedback.current
    // s is the value from rememberUiScale, multiplied into most dp sizes below; for example (16f *
    // s).dp gives 16 dp at s = 1 and 24 dp at s = 1.5.
    val s = rememberUiScale()
    // Альбомная ориентация — компактная раскладка.
    val cfg = LocalConfiguration.current
    // A square screen counts as portrait, since only a strictly greater width selects landscape.
    val isLandscape = cfg.screenWidthDp > cfg.screenHeightDp
    // В альбомной зазор между карточками тарифов уменьшен.
    val tariffScale = if (isLandscape) 0.4f else 1f
    // Подписка на смену палитры → экран перерисовывается в выбранных цветах.
    AppThemeState.revision
    // Defaults to the second entry of Tariff.ALL, so the list needs at least two tariffs; the
    // first LaunchedEffect may replace it with the tariff of an unfinished payment.
    val selectedTariffState = remember { mutableStateOf(Tariff.ALL[1]) }
    var selectedTariff by selectedTariffState
    // The nick is what the payment check sends as the username; when it is empty,
    // startPaymentCheck falls back to pending_nick from preferences.
    val nickState = rememberSaveable { mutableStateOf("") }
    var nick by nickState
    // Guards against overlapping checks: startPaymentCheck returns at once while this is true, and
    // only a received result resets it.
    val isCheckingState = remember { mutableStateOf(false) }
    var isChecking by isCheckingState
    // Becomes true only after a successful check; it shows the green notice and stops the resume
    // auto-check from firing again.
    val keySavedState = rememberSaveable { mutableStateOf(false) }
    var keySaved by keySavedState
    val purchasedKeyState = rememberSaveable { mutableStateOf("") }
    var purchasedKey by purchasedKeyState
    val purchasedNameState = rememberSaveable { mutableStateOf("") }
    var purchasedName by purchasedNameState
    val showSuccessDialogState = rememberSaveable { mutableStateOf(false) }
    var showSuccessDialog by showSuccessDialogState
    val showNickDialogState = rememberSaveable { mutableStateOf(false) }
    var showNickDialog by showNickDialogState
    // URL страницы оплаты; пока он задан, страница показывается во WebView
    // с кнопкой «закрыть» (LiquidGlass) поверх.
    val payUrlState = rememberSaveable { mutableStateOf<String?>(null) }
    var payUrl by payUrlState
    // Увеличивается из WebView, чтобы запустить проверку оплаты.
    val checkTriggerState = remember { mutableIntStateOf(0) }
    var checkTrigger by checkTriggerState
    // Сообщение о результате проверки оплаты и его диалог.
    val statusDialogMessageState = rememberSaveable { mutableStateOf("") }
    var statusDialogMessage by statusDialogMessageState
    val showStatusDialogState = rememberSaveable { mutableStateOf(false) }
    var showStatusDialog by showStatusDialogState
    // Passed to PaymentDisposeEffect and read by startPaymentCheck, which drops a check result
    // once this is true.
    val isDisposed = remember { mutableStateOf(false) }
    DisposableEffect(Unit) { PaymentDisposeEffect(viewModel, isDisposed) }
    // Системная «Назад» закрывает экран, только пока страница оплаты не открыта.
    BackHandler(enabled = payUrl == null, onBack = onBack)

    // Восстанавливаем тариф, выбранный перед уходом на оплату.
    LaunchedEffect(Unit) {
        // The "payment" preferences carry pending_nick and pending_tariff between registration,
        // leaving the screen, and the later check; registerNick writes them and a successful check
        // removes them.
        val prefs = ctx.getSharedPreferences("payment", android.content.Context.MODE_PRIVATE)
        val pendingTariff = prefs.getString("pending_tariff", "") ?: ""
        if (pendingTariff.isNotEmpty()) {
            // An id not found in Tariff.ALL leaves the default selection unchanged.
            Tariff.ALL.firstOrNull { it.id == pendingTariff }?.let { selectedTariff = it }
        }
    }

    // По сигналу из страницы оплаты закрываем её и запускаем проверку оплаты.
    LaunchedEffect(checkTrigger) {
        // Skips the initial 0. Each later value (1, 2, …) first clears payUrl, which removes the
        // WebView from composition, and then starts the check.
        if (checkTrigger > 0) {
            payUrl = null
            startPaymentCheck(ctx, viewModel, isCheckingState, nickState, selectedTariffState, isDisposed, purchasedKeyState, purchasedNameState, keySavedState, showSuccessDialogState)
        }
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    // После возврата на экран — автоматически проверяем оплату для сохранённого ника
    val autoCheck by rememberUpdatedState {
        val prefs = ctx.getSharedPreferences("payment", android.content.Context.MODE_PRIVATE)
        val savedNick = prefs.getString("pending_nick", "") ?: ""
        if (savedNick.isNotEmpty() && !keySaved && !isChecking && payUrl == null) {
            startPaymentCheck(ctx, viewModel, isCheckingState, nickState, selectedTariffState, isDisposed, purchasedKeyState, purchasedNameState, keySavedState, showSuccessDialogState)
        }
    }
    // Keyed on the lifecycle owner, so a new owner swaps the observer. Adding an observer to an
    // already resumed lifecycle replays events up to ON_RESUME, so an auto-check also runs when
    // the screen first appears.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) autoCheck()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AppBackgroundImage(Modifier.fillMaxSize())

        // Scrolling layer under the pinned tariffs. It holds the title row, the heading and the
        // saved-key notice, followed by a spacer that reserves room for the cards.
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
                    bold = true,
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

            // keySaved is saveable, so once a check succeeds the notice persists across
            // recreation.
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
            // Worked values: at s = 1 the landscape reserve is 198 + 16 + 61 = 275 dp and the
            // portrait one is 320 dp; at s = 1.2 landscape gives 237.6 + 16 + 73.2 = 326.8 dp.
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
            // Tapping a card selects it and fires a long-press haptic every time, even when it is
            // already selected. The pay button selects the card without haptics and opens the nick
            // dialog.
            Tariff.ALL.forEach { tariff ->
                val isSelected = selectedTariff.id == tariff.id
                // В альбомной карточки и зазоры уменьшены.
                val pillScale = if (isLandscape) 0.62f else 1f
                // In landscape each card takes half the column width, centred by wrapContentWidth
                // inside TariffCard.
                val cardWidthFraction = if (isLandscape) 0.5f else 1f
                TariffCard(
                    tariff, isSelected, s, pillScale, cardWidthFraction, isLandscape,
                    onPayClick = { selectedTariff = tariff; showNickDialog = true },
                    onClick = {
                        selectedTariff = tariff
                        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    }
                )
                // Gap between cards: 8 dp in portrait, 8 × 0.4 = 3.2 dp in landscape.
                Spacer(modifier = Modifier.height((8f * tariffScale).dp))
            }
        }

        // Страница оплаты во WebView с кнопкой «закрыть» (LiquidGlass) поверх.
        payUrl?.let { url ->
            val webViewRef = remember { mutableStateOf<android.webkit.WebView?>(null) }
            // Pixel step for each D-pad or page key press handled by the key handler below.
            val scrollStepPx = 120

            // TV-курсор у края экрана (зона 12%) прокручивает страницу
            // по 24 px каждые 30 мс.
            var edgeDx by remember { mutableIntStateOf(0) }
            var edgeDy by remember { mutableIntStateOf(0) }
            val cfg = LocalConfiguration.current
            val density = androidx.compose.ui.platform.LocalDensity.current
            val screenWPx = with(density) { cfg.screenWidthDp.dp.toPx() }
            val screenHPx = with(density) { cfg.screenHeightDp.dp.toPx() }
            // Polls TvCursor every 50 ms and sets a direction of −1, 0 or 1 per axis when the
            // cursor lies within 12% of an edge. For example, a 1920 px wide screen gives a 230.4
            // px zone, so x < 230.4 scrolls left and x > 1689.6 scrolls right. The loop restarts
            // when the screen size changes and is cancelled when payUrl becomes null and this
            // block leaves composition. Until the WebView exists, both directions are held at 0.
            LaunchedEffect(screenWPx, screenHPx) {
                while (true) {
                    kotlinx.coroutines.delay(50)
                    if (webViewRef.value == null) {
                        edgeDx = 0; edgeDy = 0
                        continue
                    }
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
            // Restarted on every direction change. While either axis is non-zero it scrolls 24 px
            // per axis every 30 ms, about 800 px per second, and it ends as soon as both axes
            // return to 0.
            LaunchedEffect(edgeDx, edgeDy) {
                while (edgeDx != 0 || edgeDy != 0) {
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
                        // Only ACTION_DOWN is acted on. A held key keeps sending ACTION_DOWN
                        // repeats, so holding D-pad down keeps scrolling, while key-up events pass
                        // on unhandled.
                        if (ne.action != android.view.KeyEvent.ACTION_DOWN) return@onPreviewKeyEvent false
                        val wv = webViewRef.value
                        // Handled keys return true even while the WebView is still null, so they
                        // stop here. Any other key returns false and continues through normal
                        // dispatch.
                        when (ne.keyCode) {
                            // PageUp and PageDown are grouped
                            // with the D-pad so both scroll by scrollStepPx.
                            android.view.KeyEvent.KEYCODE_DPAD_UP, android.view.KeyEvent.KEYCODE_PAGE_UP -> { wv?.scrollBy(0, -scrollStepPx); true }
                            android.view.KeyEvent.KEYCODE_DPAD_DOWN, android.view.KeyEvent.KEYCODE_PAGE_DOWN -> { wv?.scrollBy(0, scrollStepPx); true }
                            // OK and Enter are consumed after moving focus into the WebView.
                            android.view.KeyEvent.KEYCODE_DPAD_CENTER, android.view.KeyEvent.KEYCODE_ENTER, android.view.KeyEvent.KEYCODE_NUMPAD_ENTER -> { wv?.requestFocus(); true }
                            else -> false
                        }
                    },
                contentAlignment = Alignment.TopStart
            ) {
                // The factory runs once per AndroidView instance. It stores the WebView in
                // webViewRef and wires its client to checkTrigger and the status dialog state.
                AndroidView(
                    factory = { c ->
                        createWebView(url, webViewRef, checkTriggerState, statusDialogMessageState, showStatusDialogState, c)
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

    // Confirming writes the nick and hides the dialog here, then registerNick repeats both and
    // registers the purchase. Cancelling only hides the dialog.
    if (showNickDialog) {
        NickEntryDialog(
            onConfirm = { n ->
                nick = n
                showNickDialog = false
                registerNick(viewModel, nickState, showNickDialogState, selectedTariffState, ctx, payUrlState, statusDialogMessageState, showStatusDialogState, n)
            },
            onDismiss = { showNickDialog = false }
        )
    }

    // Результат проверки оплаты/ключа на своей плашке.
    if (showStatusDialog) {
        // Both callbacks only hide the dialog; statusDialogMessage keeps its text until it is
        // overwritten.
        StatusDialog(
            message = statusDialogMessage,
            autoStarted = true,
            onDismiss = { showStatusDialog = false },
            onPrimary = { showStatusDialog = false }
        )
    }

    if (showSuccessDialog) {
        // Both buttons hide the dialog and pass the purchased key to onPurchased. Only confirm
        // first sets pending_start in "vpn_prefs".
        PaymentSuccessDialog(
            purchasedName,
            { onPaymentSuccessConfirm(ctx, onPurchased, showSuccessDialogState, purchasedKeyState) },
            { onPaymentSuccessDismiss(onPurchased, showSuccessDialogState, purchasedKeyState) }
        )
    }
}

/**
 * Each of these pairs reads or writes one state holder. They let the top-level helpers, which run
 * inside view-model callbacks outside composition, update the screen's state and trigger
 * recomposition.
 */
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

private fun payUrlOf(state: MutableState<String?>) = state.value
private fun setPayUrl(state: MutableState<String?>, value: String) {
    state.value = value
}

/**
 * internal rather than private, so these are visible to other files of the same module.
 */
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

/**
 * Runs one payment check for the current or pending nick. It returns without work when a check is
 * already running or no nick is known from state or preferences. Otherwise it marks the check as
 * running and calls checkPayment. On Success it stores the key, clears the pending entries and
 * opens the success dialog. Any other result only clears isChecking.
 */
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
    if (isCheckingOf(isChecking)) {
        return
    }

    val prefs = context.getSharedPreferences("payment", android.content.Context.MODE_PRIVATE)
    // The nick in state wins. For example, with nick "" and pending_nick "user1" stored, the check
    // uses "user1".
    val n = nickOf(nick).ifEmpty {
        prefs.getString("pending_nick", "") ?: ""
    }
    // Сохранённый тариф незавершённой оплаты важнее выбранного сейчас
    val pendingTariff = prefs.getString("pending_tariff", "") ?: ""
    // Example: with pending_tariff "year" stored and "quarter" selected now, the check uses
    // "year"; the selected tariff id is used only when nothing is pending.
    val effectiveTariff = pendingTariff.ifEmpty { selectedTariffOf(selectedTariff).id }
    // This returns before isChecking is set, so an empty nick leaves no flag behind.
    if (n.isEmpty()) return

    // Set before the call so that a second trigger, such as ON_RESUME arriving while the request
    // runs, returns at the guard above.
    setIsChecking(isChecking, true)
    viewModel.checkPayment(
        username = n,
        tariff = effectiveTariff,
        onUpdate = { },
        onResult = { result ->
            if (isDisposedOf(isDisposed)) return@checkPayment
            setIsChecking(isChecking, false)

            if (result is PaymentResult.Success) {
                // A blank name from the result falls back to the nick; for example, name "" with
                // nick "user1" stores the key under "user1".
                val displayName = result.name.ifBlank { n }
                KeyStorage.add(context, displayName, result.key)
                // Marks as active the entry at the last index of KeyStorage.all, which is read
                // after add.
                KeyStorage.setActive(context, KeyStorage.all(context).size - 1)

                // Removing both pending entries stops the resume auto-check, which requires a
                // non-empty pending_nick.
                context.getSharedPreferences("payment", android.content.Context.MODE_PRIVATE).edit()
                    .remove("pending_nick")
                    .remove("pending_tariff")
                    .apply()

                // These writes go to saveable holders, so the success dialog and its key survive
                // recreation until a button is pressed.
                setPurchasedKey(purchasedKey, result.key)
                setPurchasedName(purchasedName, displayName)
                setKeySaved(keySaved, true)
                setShowSuccessDialog(showSuccessDialog, true)
            }
        }
    )
}

private fun autoCheckOf(autoCheck: State<() -> Unit>) = autoCheck.value

private fun DisposableEffectScope.disposableEffectResult(
    lifecycleOwner: androidx.lifecycle.LifecycleOwner,
    autoCheck: State<() -> Unit>
): DisposableEffectResult {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_START || event == Lifecycle.Event.ON_RESUME) {
            autoCheckOf(autoCheck)()
        }
    }

    lifecycleOwner.lifecycle.addObserver(observer)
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

/**
 * Builds the payment WebView with JavaScript and DOM storage on. Wide viewport with overview mode
 * scales the page to the view's width. The reference is stored before loadUrl, so key and edge
 * scrolling can act on the view while the page loads.
 */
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
                        setWebViewRef(webViewRef, this)
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.useWideViewPort = true
                        settings.loadWithOverviewMode = true
                        // The client receives only the trigger counter and the two status dialog
                        // holders from this screen.
                        webViewClient = PaymentScreenWebClient(
                            checkTrigger,
                            statusDialogMessage,
                            showStatusDialog
                        )
                        loadUrl(url)
                    }
}

/**
 * Registers the nick with the selected tariff through the view model. On success it saves
 * pending_nick and pending_tariff before setting payUrl, so a later check, even after leaving the
 * screen, knows which nick and tariff to check. On failure it shows the connection message in the
 * status dialog, and the page stays closed.
 */
private fun registerNick(
    viewModel: PaymentViewModel,
    nick: MutableState<String>,
    showNickDialog: MutableState<Boolean>,
    selectedTariff: MutableState<Tariff>,
    context: android.content.Context,
    payUrl: MutableState<String?>,
    statusDialogMessage: MutableState<String>,
    showStatusDialog: MutableState<Boolean>,
    n: String
) {
    setNick(nick, n)
    setShowNickDialog(showNickDialog, false)
    viewModel.registerUsername(n, selectedTariffOf(selectedTariff).id) { success ->
        if (success) {
            context.getSharedPreferences("payment", android.content.Context.MODE_PRIVATE).edit()
                .putString("pending_nick", n)
                .putString("pending_tariff", selectedTariffOf(selectedTariff).id)
                .apply()

            // Setting a non-null URL is what makes PaymentScreen compose the WebView block.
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
                // apply updates the in-memory preferences at once and writes to disk in the
                // background, so pending_start is already readable when onKeyReceived runs next.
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
                // Same close and hand-off as the confirm path, without the pending_start flag.
                setShowSuccessDialog(showSuccessDialog, false)
                onKeyReceived(purchasedKeyOf(purchasedKey))
}

/**
 * Picks the Russian plural form. A last digit of 1, except 11, gives "день"; a last digit of 2–4,
 * except 12–14, gives "дня"; everything else gives "дней". For example, 21 gives "день", 3 gives
 * "дня", and 12 and 0 give "дней".
 */
private fun pluralDays(n: Int) = when {
    n % 10 == 1 && n % 100 != 11 -> "день"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "дня"
    else -> "дней"
}

/**
 * Same rule for devices: 1 and 21 give "устройство", 2 and 24 give "устройства", and 5, 11 and 0
 * give "устройств".
 */
private fun pluralDevices(n: Int) = when {
    n % 10 == 1 && n % 100 != 11 -> "устройство"
    n % 10 in 2..4 && n % 100 !in 12..14 -> "устройства"
    else -> "устройств"
}

// Карточка тарифа: бейдж, название, кнопка оплаты; ниже цена, дни, устройства и отметка выбора.
@Composable
private fun TariffCard(
    tariff: Tariff,
    isSelected: Boolean,
    uiScale: Float,
    scale: Float = 1f,
    widthFraction: Float = 1f,
    landscape: Boolean = false,
    onPayClick: () -> Unit = {},
    onClick: () -> Unit
) {
    // days and devices arrive as strings; a value that is not an integer shows as 0, for example
    // "0 дней".
    val days = tariff.days.toIntOrNull() ?: 0
    val devices = tariff.devices.toIntOrNull() ?: 0
    val neon = Color(0xFF00FF00)

    val contentInsetH = (6f * uiScale).dp   // левый/правый отступ основного содержимого

    val bgColors: List<Color>
    val borderColor: Color
    val badge: String
    val engraveColor: Color
    val lightColor: Color
    // Styling is chosen by tariff id: "year" gets the gold set, "quarter" the silver set, and any
    // other id, including unknown ones, the copper set.
    when (tariff.id) {
        "year"    -> {
            bgColors = listOf(Color(0xFF8A6A12), Color(0xFFE8C34A), Color(0xFFFBE38A), Color(0xFFC89B2B), Color(0xFF9A7518))
            borderColor = Color(0xFFFFE066)
            engraveColor = Color(0xFF4A3300)  // emboss dark / warm cream light
            lightColor = Color(0xFFFFF3B0)
            badge = "🏆"
        }
        "quarter" -> {
            bgColors = listOf(Color(0xFF7C828C), Color(0xFFD7DCE3), Color(0xFFF6F8FA), Color(0xFFAEB4BD), Color(0xFF868C96))
            borderColor = Color(0xFFE9EDF2)
            engraveColor = Color(0xFF2A2F36)
            lightColor = Color(0xFFFFFFFF)
            badge = "🥈"
        }
        else      -> {
            bgColors = listOf(Color(0xFF6B3F1D), Color(0xFFC08552), Color(0xFFE0A96D), Color(0xFF8C5A2B), Color(0xFF5A3417))
            borderColor = Color(0xFFE8B87A)
            // copper bottom
            engraveColor = Color(0xFF2E1808)
            lightColor = Color(0xFFF7D9AE)
            badge = "🥉"
        }
    }

    // clip comes before border and drawBehind, so the painted fill follows the 16 dp rounded
    // shape. A selected card gets a 4 dp neon border instead of a 1 dp half-transparent one. In
    // landscape the card height is capped at 66 dp × uiScale.
    Box(
        modifier = Modifier
            .fillMaxWidth(widthFraction)
            .wrapContentWidth(Alignment.CenterHorizontally)
            .then(if (landscape) Modifier.heightIn(max = (66f * uiScale).dp) else Modifier)
            .clip(RoundedCornerShape(16.dp))
            .border(
                if (isSelected) 4.dp else 1.dp,
                if (isSelected) neon else borderColor.copy(alpha = 0.5f),
                RoundedCornerShape(16.dp)
            )
            .drawBehind {
                // Layers are drawn in order: a diagonal gradient of the five tariff colours from
                // top-left to bottom-right, then a light-to-dark vertical sheen, then, for
                // unselected cards only, a dark overlay on top.
                val w = size.width; val h = size.height
                drawRect(
                    brush = Brush.linearGradient(
                        colors = bgColors,
                        start = Offset(0f, 0f),
                        end = Offset(w, h)
                    )
                )
                drawRect(
                    brush = Brush.verticalGradient(
                        colors = listOf(Color(0x55FFFFFF), Color(0x00FFFFFF), Color(0x22000000)),
                        startY = 0f, endY = h
                    )
                )

                if (!isSelected) drawRect(Color(0x66000000)) // тёмный оверлей неактивных, поверх слоёв
            }
            .clickable(onClick = onClick)
            // Отступы основного содержимого
            .padding(horizontal = contentInsetH, vertical = if (landscape) 1f * uiScale.dp else 2f * uiScale.dp)
    )
    {
        // Столбец: бейдж+название+кнопка / цена+отметка выбора
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Строка 1: бейдж + название + кнопка оплаты.
            Row(
                modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The badge and name scale by scale (0.62 in landscape); for example, the name's
                // 16 sp becomes 9.92 sp before any fitting.
                Text(badge, fontSize = (18f * scale).sp)
                Spacer(Modifier.width(8.dp))
                // The weight gives the name the width left after the badge, spacers and button,
                // and TariffEngravedText shrinks the name to that width.
                TariffEngravedText(
                    text = tariff.name,
                    fontSize = (16f * scale).sp,
                    engrave = engraveColor,
                    light = lightColor,
                    bold = true,
                    maxHeightDp = null,
                    modifier = Modifier.weight(1f, fill = true)   // единственный flex-ребёнок
                )
                Spacer(Modifier.width(6.dp))
                // The button keeps its own width; in landscape its height is capped at 40 dp ×
                // uiScale.
                ThemedButton(
                    "Перейти к оплате",
                    onPayClick,
                    Modifier.padding(end = 4.dp)
                        .then(if (landscape) Modifier.heightIn(max = (40f * uiScale).dp) else Modifier),
                    fontSize = 11
                )
            }

            // Строка 2: цена | дни | устройства + отметка выбора.
            Row(
                modifier = Modifier.fillMaxWidth().wrapContentHeight(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Example: price "199", 30 days and 3 devices give "199 ₽ | 30 дней | 3
                // устройства". Font size is 14 sp × uiScale in landscape and 20 sp × scale
                // otherwise, and the line then shrinks to the width left beside the tick.
                TariffEngravedText(
                    text = "${tariff.price} ₽ | $days ${pluralDays(days)} | $devices ${pluralDevices(devices)}",
                    fontSize = (if (landscape) 14f * uiScale else 20f * scale).sp,
                    engrave = engraveColor,
                    light = lightColor,
                    bold = false,
                    maxHeightDp = null,
                    modifier = Modifier.weight(1f, fill = true)   // единственный flex-ребёнок, отметка всегда видна справа
                )
                if (isSelected && !landscape) {
                    // В landscape отметка "✓ Выбрано" не показывается.
                    Text(
                        "✓ Выбрано",
                        color = neon,
                        fontSize = (13f * scale).sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1
                    )
                }
            }
        }

    }
}

// Tariff text drawn twice (a light offset copy under the engraved one) that
// shrinks its font to fit the width of its box.
@Composable
private fun TariffEngravedText(
    text: String,
    fontSize: TextUnit,
    engrave: Color,
    light: Color,
    bold: Boolean,
    minFontSize: TextUnit = 5.sp,
    maxHeightDp: Float? = null,
    modifier: Modifier = Modifier,
) {
    // Shrink the ENTIRE string equally (never truncate) only when it cannot fit;
    // otherwise render it at the full style size.
    var fitted by remember { mutableStateOf(fontSize) }
    // Starts at 0 and is set by onSizeChanged; until then the effect leaves fitted at its start
    // value, the requested fontSize.
    var boxWidth by remember { mutableIntStateOf(0) }
    val measurer = rememberTextMeasurer(cacheSize = 8)
    val density = LocalDensity.current
    val layoutDir = LocalLayoutDirection.current
    // When maxHeightDp is null, as in every call here, the limit is Float.MAX_VALUE and only width
    // decides.
    val maxHeightPx = if (maxHeightDp != null) with(density) { maxHeightDp.dp.toPx() } else Float.MAX_VALUE
    // Reruns whenever the text, requested size, measured width or height limit changes, so a width
    // change after rotation refits the text.
    LaunchedEffect(text, fontSize, boxWidth, maxHeightPx) {
        // 3% safety margin; box width is measured live via onSizeChanged.
        val maxW = (boxWidth * 0.97f).toInt()
        // A 300 px box gives maxW 291. maxW ≤ 0 also covers boxWidth 1, since 1 × 0.97 truncates
        // to 0.
        if (boxWidth <= 0 || maxW <= 0) return@LaunchedEffect
        val minV = minFontSize.value
        val maxV = fontSize.value
        // When the requested size is at or below the floor (5 sp by default), the floor is used
        // without measuring.
        if (maxV <= minV) { fitted = minV.sp; return@LaunchedEffect }
        fun measureAt(raw: Float): IntSize = measurer.measure(
            text = text,
            style = TextStyle(fontSize = raw.sp, fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium),
            softWrap = false,
            maxLines = 1,
            layoutDirection = layoutDir,
            density = density,
        ).size

        // Full design size first.
        val full = measureAt(maxV)
        // When the text fits at full size, this single measurement settles it.
        if (full.width <= maxW && full.height <= maxHeightPx) { fitted = maxV.sp; return@LaunchedEffect }
        // Too long only then binary-search the whole text down to the readability floor.
        var lo = minV; var hi = maxV
        // The bisection keeps lo as the largest size found to fit (or the floor) and hi as a size
        // that does not fit. Fourteen halvings of, for example, 16 − 5 = 11 sp leave an interval
        // under 0.001 sp. The floor itself is never measured, so text too wide even at 5 sp stays
        // at 5 sp and is clipped by TextOverflow.Clip.
        repeat(14) {
            val mid = (lo + hi) / 2f
            val sz = measureAt(mid)
            if (sz.width <= maxW && sz.height <= maxHeightPx) lo = mid else hi = mid
        }
        fitted = lo.sp
    }
    // onSizeChanged reports the width the parent's weight assigns, which feeds boxWidth and so the
    // fitting effect.
    Box(
        modifier = modifier.wrapContentHeight(Alignment.CenterVertically)
            .onSizeChanged { boxWidth = it.width },
        contentAlignment = Alignment.CenterStart,
    ) {
        // The light copy is drawn first and 1 dp lower, so it shows as a highlight under the
        // engraved copy drawn on top. Both copies use the same fitted size, so they stay aligned.
        Text(
            text = text,
            fontSize = fitted,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            color = light.copy(alpha = 0.9f),
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.offset(y = 1.dp),
        )
        Text(
            text = text,
            fontSize = fitted,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Medium,
            color = engrave,
            overflow = TextOverflow.Clip,
            softWrap = false,
            maxLines = 1,
        )
    }
}

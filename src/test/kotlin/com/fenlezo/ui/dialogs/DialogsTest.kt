/*
 * Compose tests of the app's dialogs, each hosted in a plain ComponentActivity under Robolectric.
 * A test sets a dialog as content, checks that its Russian texts show, saves a screenshot of the
 * newest dialog window, then drives it by taps, text replacement or key presses. It then checks
 * the callbacks it recorded, the keys in KeyStorage, the clipboard or the log collector. Every tap
 * moves the test's Compose clock a second ahead and waits for idle, so the dialog has settled
 * before the next step.
 */
package com.fenlezo.ui.dialogs

import android.content.ClipboardManager
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import com.fenlezo.data.KeyStorage
import com.fenlezo.ui.components.AppBackground
import com.fenlezo.ui.screens.saveScreenshot
import com.fenlezo.ui.theme.AppThemeState
import com.fenlezo.util.AppLogCollector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class DialogsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    /**
     * The rule's host activity, used as the context for storage, theme, log collector and
     * clipboard.
     */
    private val ctx get() = rule.activity

    // A phone in touch mode (so no field takes focus when a dialog opens), and as at app start the
    // saved theme (none here, so Silver) is loaded.
    @Before
    fun setUp() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
        AppThemeState.load(ctx)
    }

    /**
     * Searches the unmerged tree so a text inside a merged button is still found; index picks
     * among several nodes with the same text.
     */
    private fun tap(text: String, index: Int = 0) {
        rule.onAllNodesWithText(text, useUnmergedTree = true)[index].performTouchInput { click() }
        rule.mainClock.advanceTimeBy(1000)
        rule.waitForIdle()
    }

    /**
     * Passes when at least one node shows each text, so a text shown twice does not fail the
     * check.
     */
    private fun shows(vararg texts: String) = texts.forEach { rule.onAllNodesWithText(it).onFirst().assertExists() }

    /**
     * Runs on the UI thread and saves the decor view of the dialog that was shown last, under a
     * "dialog-" name.
     */
    private fun shot(name: String) =
        rule.runOnUiThread { saveScreenshot(ShadowDialog.getLatestDialog().window!!.decorView, "dialog-$name") }

    /**
     * The text of the clipboard's first item, or null when nothing has been copied.
     */
    private fun clip() = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip?.getItemAt(0)?.text?.toString()

    // A dialog with a text field never idles under Robolectric in a window wider than 320 dp.
    @Test
    @Config(qualifiers = "w320dp-h800dp-xhdpi")
    fun addKeyRefusesABlankNameAndANonVlessKeyAndPassesAGoodPair() {
        val added = mutableListOf<Pair<String, String>>()
        rule.setContent { AddKeyDialog(onDismiss = {}, onAdd = { n, k -> added += n to k }) }
        shows("Добавить ключ", "Вставить", "Отмена", "Добавить")
        shot("add-key")
        fun add(name: String, key: String) {
            // The first editable field takes the name and the second the key.
            rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(name)
            rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(key)
            tap("Добавить")
        }
        add(" ", "vless://a@127.0.0.1:443#A")
        add("Дом", "trojan://a@127.0.0.1:443#A")
        // Neither the blank name nor the trojan key reached onAdd.
        assertTrue(added.isEmpty())
        add("Дом", "vless://a@127.0.0.1:443#A")
        assertEquals(listOf("Дом" to "vless://a@127.0.0.1:443#A"), added)
    }

    @Test
    @Config(qualifiers = "w320dp-h800dp-xhdpi")
    fun nickEntryRefusesABadNickAndPassesAGoodOneTrimmed() {
        val nicks = mutableListOf<String>()
        rule.setContent { NickEntryDialog(onConfirm = { nicks += it }, onDismiss = {}) }
        shows("Введите ник", "Оплатить")
        shot("nick-entry")
        // The Cyrillic letters and the space break the nick rule, so the error line shows and
        // onConfirm is not called.
        rule.onNode(hasSetTextAction()).performTextReplacement("иван 1")
        tap("Оплатить")
        shows("Только английские буквы, цифры и _ (без пробелов)")
        assertTrue(nicks.isEmpty())
        rule.onNode(hasSetTextAction()).performTextReplacement(" ivan_1 ")
        tap("Оплатить")
        // The spaces around the nick are trimmed before onConfirm receives it.
        assertEquals(listOf("ivan_1"), nicks)
    }

    /** The key picker bound to KeyStorage: a select or delete updates the stored keys and the list shown. */
    private fun showKeyPickerOnStorage() {
        // keys and active are snapshot state reloaded from KeyStorage after each change, so the
        // dialog always draws what is stored.
        var keys by mutableStateOf(KeyStorage.all(ctx))
        var active by mutableIntStateOf(KeyStorage.activeIndex(ctx))
        rule.setContent {
            KeyPickerDialog(keys, active,
                onSelect = { KeyStorage.setActive(ctx, it); active = it },
                onDelete = { KeyStorage.remove(ctx, it); keys = KeyStorage.all(ctx); active = KeyStorage.activeIndex(ctx) },
                onDismiss = {})
        }
    }

    @Test
    fun keyPickerSelectsDeletesAndCopies() {
        val a = "vless://a@127.0.0.1:443#A"
        val b = "vless://b@127.0.0.1:443#B"
        KeyStorage.add(ctx, "A", a)
        KeyStorage.add(ctx, "B", b)
        showKeyPickerOnStorage()
        shows("Выберите ключ", "A", "B", "Активный", "Выбрать", "Удалить", "Копировать ключ")
        shot("key-picker")
        // A was added first and is active, so this copies A's key.
        tap("Копировать ключ")
        assertEquals(a, clip())
        // The first "Выбрать" is on B's row, since the active row A shows "Активный" instead.
        tap("Выбрать")
        assertEquals("B", KeyStorage.active(ctx)?.name)
        tap("Копировать ключ")
        // The same first copy button now yields B's key, so it copies whichever key is active.
        assertEquals(b, clip())
        tap("Удалить")
        // The delete took A, the key that is no longer active, and B stays active.
        assertEquals(listOf(KeyStorage.Item("B", b)), KeyStorage.all(ctx))
        assertEquals("B", KeyStorage.active(ctx)?.name)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun keyPickerTakesTheRemotesOkAndKeepsItsCursorOnTheListAfterADelete() {
        listOf("A", "B", "C").forEach { KeyStorage.add(ctx, it, "vless://$it@127.0.0.1:443#$it") }
        showKeyPickerOnStorage()
        // Lets the dialog finish opening before keys go to the focused node.
        rule.mainClock.advanceTimeBy(500)
        // Each key goes to whichever node holds focus at that moment, so the focus moves between
        // presses are part of the check.
        fun press(vararg codes: Long) = codes.forEach { rule.onNode(isFocused()).performKeyInput { pressKey(Key(it)) } }
        // OK on "Удалить" of the last row deletes C; Enter on "Выбрать" then acts on B, now last.
        press(Key.DirectionDown.keyCode, Key.DirectionDown.keyCode, Key.DirectionRight.keyCode, Key.DirectionCenter.keyCode)
        assertEquals(listOf("A", "B"), KeyStorage.all(ctx).map { it.name })
        press(Key.DirectionLeft.keyCode, Key.Enter.keyCode)
        assertEquals("B", KeyStorage.active(ctx)?.name)
    }

    @Test
    fun bgScalePreviewsConfirmsTheShownModeAndRestoresTheOriginal() {
        val calls = mutableListOf<String>()
        var mode by mutableStateOf(AppBackground.ScaleMode.FILL)
        rule.setContent {
            BgScaleDialog(mode, onPreview = { calls += "preview $it"; mode = it }, onConfirm = { calls += "confirm $it" },
                onOriginal = { calls += "original" }, onDismiss = {})
        }
        shows("Формат фона", "✓  Растянуть", "Вписать", "Заполнить", "По центру (1:1)", "Оригинальный фон", "Подтвердить")
        shot("bg-scale")
        tap("Вписать")
        // The check mark follows the preview because onPreview writes the mode back.
        shows("✓  Вписать")
        tap("Подтвердить")
        tap("Оригинальный фон")
        // Tapping a mode only previews it; confirm reports the mode now shown, and the
        // original-background button reports nothing else.
        assertEquals(listOf("preview FIT", "confirm FIT", "original"), calls)
    }

    @Test
    fun statusTrialUsedAndPaymentSuccessCallTheirActions() {
        val calls = mutableListOf<String>()
        var which by mutableIntStateOf(0)
        rule.setContent {
            // which swaps three dialogs within one composition, so one test covers all three in
            // turn.
            when (which) {
                0 -> StatusDialog("Ключ добавлен", autoStarted = false, onPrimary = { calls += "start" }, onDismiss = {})
                1 -> TrialUsedDialog("", onBuy = { calls += "buy" }, onDismiss = { calls += "close" })
                else -> PaymentSuccessDialog("Paid_ivan", onStartVpn = { calls += "vpn" }, onDismiss = {})
            }
        }
        shows("Ключ добавлен", "Запустить")
        shot("status")
        tap("Запустить")
        which = 1
        shows("Пробный ключ уже использован!", "Купить ключ")
        shot("trial-used")
        tap("Купить ключ")
        // On TrialUsedDialog the cross calls onDismiss.
        tap("\u2715")
        which = 2
        shows("Ключ успешно куплен!", "Paid_ivan", "Запустить VPN")
        shot("payment-success")
        tap("Запустить VPN")
        // Only tapped buttons fire, each once, in tap order.
        assertEquals(listOf("start", "buy", "close", "vpn"), calls)
    }

    @Test
    fun logsCopiesRunsDiagnosticsAndClears() {
        // The collector is set up with the activity before logging, so its line is in what
        // "Копировать" copies.
        AppLogCollector.init(ctx)
        AppLogCollector.i("Test", "первая строка")
        var cleared = false
        rule.setContent { LogsDialog(listOf("строка на экране"), onDismiss = {}, onClear = { cleared = true }) }
        shows("ЛОГИ", "строка на экране", "Копировать", "Очистить", "🩺 Диагностика")
        shot("logs")
        tap("Копировать")
        // The copied text comes from the collector, with level and tag before each message, not
        // only from the list shown.
        assertTrue(clip()!!.contains("I/Test: первая строка"))
        tap("🩺 Диагностика")
        // Diagnostics replace the clipboard with a report under its own header.
        assertTrue(clip()!!.contains("=== ДИАГНОСТИКА ==="))
        tap("Очистить")
        // "Очистить" both empties the collector's stored log and calls onClear.
        assertEquals("", AppLogCollector.readAll(ctx))
        assertTrue(cleared)
    }

    @Test
    fun updateInstallsDownloadsAgainAndDismisses() {
        val calls = mutableListOf<String>()
        rule.setContent {
            UpdateDialog(versionName = "2.0", onInstall = { calls += "install" }, onRedownload = { calls += "again" },
                onDismiss = { calls += "dismiss" })
        }
        shows("Обновление готово!", "⬇️ Установить", "Скачать заново")
        shot("update")
        tap("⬇️ Установить")
        tap("Скачать заново")
        tap("\u2715")
        // Install, download again and the close cross each call their own callback once.
        assertEquals(listOf("install", "again", "dismiss"), calls)
    }

    @Test
    fun speedTestAndUpdateProgressOpenShowingTheirControls() {
        var which by mutableIntStateOf(0)
        rule.setContent {
            if (which == 0) SpeedTestDialog(onDismiss = {})
            else UpdateProgressDialog(UpdateState("1.0", newVersion = "2.0", downloading = true, progress = 0.5f,
                downloadedBytes = 1572864, totalBytes = 3145728, speedBps = 2048), onDismiss = {})
        }
        // Only the opening controls are checked; no test is run.
        shows("Тест скорости", "Запустить тест")
        shot("speed-test")
        which = 1
        // 0.5 shows as 50%, 2048 B/s as 2 КБ/с, and 1572864 of 3145728 bytes as 1.5 МБ / 3.0 МБ,
        // so sizes count in 1024-based units.
        shows("Обновление", "Доступна новая версия: 2.0", "50%  •  2 КБ/с  •  1.5 МБ / 3.0 МБ")
        shot("update-progress")
    }
}

package com.fenlezo

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fenlezo.data.KeyStorage
import com.fenlezo.stubs.BackendStandIn
import com.fenlezo.stubs.UpdateServer
import com.fenlezo.ui.components.TvCursor
import com.fenlezo.ui.screens.QrScannerActivity
import com.fenlezo.util.UpdateChecker
import com.fenlezo.vpn.VpnHost
import java.io.File
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var scenario: ActivityScenario<MainActivity>

    private fun launch(intent: Intent = Intent(context, MainActivity::class.java), wizardDone: Boolean = true) {
        context.getSharedPreferences("wizard", Context.MODE_PRIVATE).edit().putBoolean("completed", wizardDone).commit()
        scenario = ActivityScenario.launch(intent)
        compose.waitForIdle()
    }

    // A phone in touch mode, so no field takes focus when a dialog opens.
    @Before
    fun touchMode() = InstrumentationRegistry.getInstrumentation().setInTouchMode(true)

    @After
    fun close() = scenario.close()

    private fun shown(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            compose.mainClock.advanceTimeBy(100)
            compose.waitForIdle()
            Thread.sleep(10)
        }
    }

    private fun tap(text: String, index: Int = 0) {
        compose.onAllNodesWithText(text, useUnmergedTree = true)[index].performTouchInput { click() }
        compose.mainClock.advanceTimeBy(1000)
        compose.waitForIdle()
    }

    // The connect button is the one focusable 112 dp circle.
    private fun tapPower() {
        val button = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Focused)).fetchSemanticsNodes()
            .first { it.boundsInRoot.width > 90f && it.boundsInRoot.width == it.boundsInRoot.height }.boundsInRoot
        compose.onAllNodes(isRoot())[0].performTouchInput { click(button.center) }
        compose.mainClock.advanceTimeBy(1000)
        compose.waitForIdle()
    }

    private fun tapIcon(description: String) {
        compose.onAllNodesWithContentDescription(description)[0].performTouchInput { click() }
        compose.mainClock.advanceTimeBy(1000)
        compose.waitForIdle()
    }

    private fun back() {
        scenario.onActivity { it.onBackPressed() }
        compose.waitForIdle()
    }

    private fun activity(): MainActivity { var a: MainActivity? = null; scenario.onActivity { a = it }; return a!! }

    private fun clipboard(text: String) =
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("k", text))

    @Test
    fun startsOnHomeWithTheWizardOnFirstRunOnly() {
        launch(wizardDone = false)
        assertTrue(shown("Мастер настройки"))
        assertTrue(compose.onAllNodesWithContentDescription("Тест скорости").fetchSemanticsNodes().isNotEmpty())
        scenario.close()

        launch(wizardDone = true)
        assertTrue(!shown("Мастер настройки") && shown("Пробный период"))
    }

    @Test
    fun plusImportsAClipboardKeyAndShowsItActive() {
        clipboard(LINK_A)
        launch()
        tap("+")
        assertTrue(shown("Ваш ключ 'Alpha' успешно добавлен."))
        assertEquals(listOf("Alpha"), KeyStorage.all(context).map { it.name })
        assertEquals(0, KeyStorage.activeIndex(context))
        assertTrue(shown("Alpha"))
    }

    // A dialog with a text field never idles under Robolectric in a window wider than 320 dp.
    @Test
    @Config(qualifiers = "w320dp-h891dp")
    fun addKeyDialogAddsAKey() {
        launch()
        tap("+")
        compose.onAllNodes(hasSetTextAction())[0].performTextReplacement("Manual")
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement(LINK_B)
        tap("Добавить")
        assertEquals(listOf("Manual"), KeyStorage.all(context).map { it.name })
        assertEquals(0, KeyStorage.activeIndex(context))
    }

    @Test
    fun qrResultAddsAKey() {
        launch()
        tap("QR")
        val started = shadowOf(activity()).nextStartedActivityForResult
        assertEquals(QrScannerActivity::class.java.name, started.intent.component!!.className)
        shadowOf(activity()).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra("name", "Scanned").putExtra("key", LINK_A))
        waitFor { shown("Ваш ключ 'Scanned' успешно добавлен.") }
        assertEquals(listOf("Scanned"), KeyStorage.all(context).map { it.name })
    }

    @Test
    fun keyPickerSelectsCopiesAndDeletes() {
        KeyStorage.add(context, "Alpha", LINK_A)
        KeyStorage.add(context, "Beta", LINK_B)
        launch()
        tap("Alpha")
        tap("Выбрать")
        assertEquals(1, KeyStorage.activeIndex(context))
        tap("Beta")
        tap("Копировать ключ")
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(LINK_B, clip.getItemAt(0).text.toString())
        tap("Удалить", 0)
        assertEquals(listOf("Beta"), KeyStorage.all(context).map { it.name })
        assertEquals(0, KeyStorage.activeIndex(context))
    }

    @Test
    fun connectButtonConnectsThroughTheServiceAndDisconnects() {
        val host = VpnHost()
        host.storeKey("127.0.0.1")
        launch()
        tapPower()
        host.runNextStart()
        host.waitUntil("connected") { host.running() }
        waitFor { shown("Подключено: Test") }

        tapPower()
        host.runNextStart()
        waitFor { shown("Готов к подключению") }
        assertTrue(!host.running())
        host.close()
    }

    @Test
    fun refusedTrialLeadsToPayment() {
        System.setProperty("fenlezo.backend_url", BackendStandIn.start())
        launch()
        tap("Пробный период")
        waitFor { shown("Пробный период закончился", substring = true) }
        // The dialog's own "Купить ключ" is the last one drawn.
        tap("Купить ключ", compose.onAllNodesWithText("Купить ключ", useUnmergedTree = true).fetchSemanticsNodes().size - 1)
        waitFor { shown("Выбирайте тариф") }
    }

    @Test
    fun routingRowOpensThePerAppListAndLogsButtonTheLogs() {
        launch()
        // The routing row is drawn, not labelled: it spans about a sixth to a third of the height.
        compose.onAllNodes(isRoot())[0].performTouchInput { click(Offset(width / 2f, height * 0.28f)) }
        compose.waitForIdle()
        assertTrue(shown("Отметьте приложения", substring = true))
        back()
        tap("Логи")
        assertTrue(shown("ЛОГИ") && shown("🩺 Диагностика"))
    }

    @Test
    fun backGoesToEachParentAndDoubleBackLeavesHome() {
        launch()
        tapIcon("Настройки приложений")
        tap("Маршрутизация приложений")
        assertTrue(shown("Авто"))
        back(); assertTrue(shown("Темы"))
        tap("Темы")
        tap("Фон приложения")
        assertTrue(shown("Сменить фон"))
        back(); assertTrue(shown("Сбросить цвет"))
        back(); assertTrue(shown("Темы"))
        back(); assertTrue(shown("Пробный период"))
        tap("Купить ключ")
        assertTrue(shown("Выбирайте тариф"))
        back(); assertTrue(shown("Пробный период"))
        back()
        assertTrue(!activity().isFinishing)
        back()
        assertTrue(scenario.state == Lifecycle.State.DESTROYED || activity().isFinishing)
    }

    @Test
    fun recreatedActivityRestoresItsDestination() {
        launch()
        tapIcon("Настройки приложений")
        scenario.recreate()
        compose.waitForIdle()
        assertTrue(shown("Темы") && !shown("Пробный период"))
    }

    @Test
    fun deepLinkOpensPayment() {
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("fenlezo://payment"), context, MainActivity::class.java))
        assertTrue(shown("Выбирайте тариф"))
    }

    @Test
    fun startChecksForAnUpdateAfterItsDelayAndAPendingOneIsOfferedAtTheNextStart() {
        val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(1000) { it.toByte() }) }
        val server = UpdateServer("999.0", apk).start()
        System.setProperty("fenlezo.update_url", server.url)
        try {
            launch()
            // The start-up check waits 2 to 5 minutes.
            compose.mainClock.advanceTimeBy(5 * 60_000L + 1000)
            waitFor { shown("Обновление готово!") }
            assertTrue(shown("Версия 999.0 уже скачана", substring = true))
            scenario.close()

            // With the server gone only the pending APK can offer it.
            server.stop()
            launch()
            assertTrue(shown("Обновление готово!"))
        } finally {
            System.setProperty("fenlezo.update_url", "http://127.0.0.1:9")
            UpdateChecker.clearPending(context)
        }
    }

    @Test
    fun tvDpadMovesTheCursorAndOkTaps() {
        shadowOf(context.packageManager).setSystemFeature("android.software.leanback", true)
        TvCursor.initialized = false
        launch()
        val startX = TvCursor.x
        fun key(code: Int) = scenario.onActivity {
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
        }
        key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertEquals(startX + 30f, TvCursor.x, 0.01f)

        val settings = compose.onAllNodesWithContentDescription("Настройки приложений")[0].fetchSemanticsNode().boundsInWindow
        TvCursor.x = settings.center.x
        TvCursor.y = settings.center.y
        key(KeyEvent.KEYCODE_DPAD_CENTER)
        compose.mainClock.advanceTimeBy(1000)
        compose.waitForIdle()
        assertTrue(shown("Темы"))
    }

    companion object {
        const val LINK_A = "vless://11111111-1111-1111-1111-111111111111@127.0.0.1:443?security=tls#Alpha"
        const val LINK_B = "vless://22222222-2222-2222-2222-222222222222@127.0.0.1:8443?security=tls#Beta"
    }
}

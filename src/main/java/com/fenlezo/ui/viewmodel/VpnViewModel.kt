/*
 * Holds Compose-observable VPN state for the UI and drives XrayVpnService through intents. init
 * must run first: it loads two settings from the "vpn_prefs" preferences, installs the service's
 * static status, log and speed callbacks, and then copies the state of a service instance that is
 * already running. The connect, disconnect and reconnect methods send intents to the service and
 * append a log line. The connection flags change mostly when the service later reports a status.
 * Key import and config building go through KeyStorage, KeyParser and XrayConfig, and setting
 * changes are written back to the same preferences file.
 */
package com.fenlezo.ui.viewmodel

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.fenlezo.data.KeyParser
import com.fenlezo.data.KeyStorage
import com.fenlezo.data.VlessConfig
import com.fenlezo.service.VpnTileService
import com.fenlezo.vpn.VpnReconnectManager
import com.fenlezo.vpn.XrayConfig
import com.fenlezo.vpn.XrayVpnService

class VpnViewModel : ViewModel() {
    /**
     * Filled by addLog and by the service's onLog callback; only entries arriving through onLog
     * trigger trimming.
     */
    val logs: SnapshotStateList<String> = mutableStateListOf<String>()
    var isConnected: MutableState<Boolean> = mutableStateOf(false)
    var isConnecting: MutableState<Boolean> = mutableStateOf(false)
    var useCreatorRouting: MutableState<Boolean> = mutableStateOf(false)
    var autoReconnect: MutableState<Boolean> = mutableStateOf(true)
    var pendingStart: MutableState<Boolean> = mutableStateOf(false)
    var uploadSpeed: MutableIntState = mutableIntStateOf(0)
    var downloadSpeed: MutableIntState = mutableIntStateOf(0)

    private var context: Context? = null

    fun init(context: Context) {
        this.context = context

        // Загрузить настройку RU-маршрутизации
        val prefs = context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
        // A missing key reads as true, so routing and auto-reconnect are on after init even though
        // creator routing starts as false before init runs.
        useCreatorRouting.value = prefs.getBoolean("creator_routing", true)
        autoReconnect.value = prefs.getBoolean("auto_reconnect", true)

        // Подписка на статусы от XrayVpnService
        com.fenlezo.vpn.XrayVpnService.onStatusChanged = { status, _, _, _ ->
            val connected = status == "connected"
            isConnected.value = connected
            isConnecting.value = false
            VpnTileService.setVpnActive(context, connected)
            
            if (status == "disconnected") {
                // Any status other than "connected", including "no_network", has already cleared
                // isConnected and isConnecting and marked the tile inactive; "no_network" keeps
                // the last speed values because it does not reach either speed reset.
                uploadSpeed.intValue = 0
                downloadSpeed.intValue = 0
                addLog("⏹ VPN ОТКЛЮЧЕН")
            } else if (status == "connected") {
                addLog("✅ VPN ПОДКЛЮЧЕН — трафик защищён")
            } else if (status == "no_network") {
                addLog("⚠️ Нет сети — ожидание...")
            } else if (!connected) {
                // Reached only for statuses other than the three named ones, and it adds no log
                // line.
                uploadSpeed.intValue = 0
                downloadSpeed.intValue = 0
            }
        }

        // Подписка на логи
        com.fenlezo.vpn.XrayVpnService.onLog = { log ->
            logs.add(log)
            // Ограничиваем размер логов
            if (logs.size > 500) {
                // Trimming begins when the 501st entry arrives: removeRange excludes its end
                // index, so the first 100 entries are dropped and 401 remain.
                logs.removeRange(0, 100)
            }
        }

        // Speed Callbacks
        com.fenlezo.vpn.XrayVpnService.onSpeedChanged = { downloadSpeedBytes, uploadSpeedBytes ->
            uploadSpeed.intValue = uploadSpeedBytes
            downloadSpeed.intValue = downloadSpeedBytes
        }


        // Проверяем, не работает ли уже сервис
        syncWithRunningService(context)
    }

    /**
     * Синхронизация состояния UI с реально запущенным сервисом.
     * Вызывается при init() — UI должен отражать реальный статус VPN.
     */
    private fun syncWithRunningService(context: Context) {
        // With no service instance the UI keeps its current values and adds no log line.
        val instance = com.fenlezo.vpn.XrayVpnService.instance ?: return
        val isRunning = instance.isVpnRunning()
        // This sync can only set isConnected to true; it never clears a flag.
        if (isRunning) {
            isConnected.value = true
            addLog("♻️ UI переподключился к активному VPN-соединению")
            VpnTileService.setVpnActive(context, true)
        }
    }


    fun addLog(msg: String) {
        logs.add(msg)
    }

    /**
     * Each failure logs and returns null, so callers must stop on null. The routing flag is read
     * at build time, so a routing change only affects configs built afterwards.
     */
    fun getConfigJson(context: Context): String? {
        val activeKey = KeyStorage.active(context)
        if (activeKey == null) {
            addLog("❌ Нет активного ключа")
            return null
        }
        val config: VlessConfig? = KeyParser.parse(activeKey.key)
        if (config == null) {
            addLog("❌ Не удалось распарсить ключ")
            return null
        }
        return XrayConfig.build(config, useCreatorRouting.value)
    }

    fun startVpnWithConfig(context: Context, configJson: String) {
        val intent = Intent(context, XrayVpnService::class.java).apply {
            putExtra("config_json", configJson)
        }
        // isConnecting is not set here; the flags update only when the service reports a status.
        context.startService(intent)
        addLog("🔗 Запуск VPN...")
    }

    fun stopVpn(context: Context) {
        val intent = Intent(context, XrayVpnService::class.java).apply {
            action = "DISCONNECT"
        }
        context.startService(intent)
        // Cleared immediately rather than waiting for the service; the tile is updated only when
        // the "disconnected" status arrives.
        isConnected.value = false
        addLog("⏹ Отключение...")
    }

    /**
     * Перезапустить VPN с текущим конфигом.
     */
    fun reconnect(context: Context) {
        // When not connected, the method returns without adding a log line.
        if (!isConnected.value) return
        val configJson = getConfigJson(context) ?: return
        val intent = Intent(context, XrayVpnService::class.java).apply {
            action = "RECONNECT"
            putExtra("config_json", configJson)
        }
        context.startService(intent)
        addLog("🔄 Переподключение...")
    }

    /**
     * Включить/выключить авто-реконнект в runtime.
     * Сохраняет настройку в SharedPreferences.
     */
    fun setAutoReconnect(context: Context, enabled: Boolean) {
        autoReconnect.value = enabled
        // apply() writes the preference asynchronously; the in-memory flag above is what the UI
        // reads.
        context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("auto_reconnect", enabled).apply()
        // Если сервис уже запущен — применить немедленно
        com.fenlezo.vpn.XrayVpnService.instance?.reconnectManager?.setEnabled(enabled)
        addLog("📡 Авто-реконнект: ${if (enabled) "включён" else "выключен"}")
    }

    /**
     * Попытаться переподключиться через ReconnectManager.
     */
    fun reconnectViaManager() {
        // Null either when no service instance exists or when that instance has no reconnect
        // manager; both cases log the same message.
        val mgr: VpnReconnectManager? = com.fenlezo.vpn.XrayVpnService.instance?.reconnectManager
        if (mgr != null) {
            addLog("🔄 Переподключение...")
            mgr.reconnectNow()
        } else {
            addLog("❌ Сервис не запущен")
        }
    }
    fun importFromClipboard(context: Context): Boolean {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // An empty or non-text clipboard becomes an empty string, which fails the case-sensitive
        // prefix check below.
        val text = clipboard.primaryClip?.getItemAt(0)?.text?.toString()?.trim() ?: ""
        if (!text.startsWith("vless://")) {
            addLog("❌ Буфер не содержит vless:// ключ")
            return false
        }
        val config = KeyParser.parse(text)
        if (config == null) {
            addLog("❌ Не удалось распарсить ключ из буфера")
            return false
        }
        // A blank or missing parsed name falls back to a count-based name: with 3 stored keys the
        // new key becomes "Ключ 4".
        val name = config.name?.takeIf { it.isNotEmpty() } ?: "Ключ ${KeyStorage.all(context).size + 1}"
        KeyStorage.add(context, name, text)
        addLog("📋 Ключ «$name» импортирован из буфера")
        return true
    }

    /**
     * Only stores the setting; a running VPN keeps its config until reconnect rebuilds it through
     * getConfigJson.
     */
    fun setCreatorRouting(context: Context, value: Boolean) {
        useCreatorRouting.value = value
        // Сохраняем настройку в SharedPreferences
        context.getSharedPreferences("vpn_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("creator_routing", value).apply()
        addLog("🛣️ Маршрутизация: ${if (value) "RU-трафик мимо VPN (напрямую)" else "Весь трафик через VPN"}")
    }
}

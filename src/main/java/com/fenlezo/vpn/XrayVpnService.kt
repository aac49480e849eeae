/*
 * Runs the device VPN by building a TUN interface with VpnService.Builder, handing it to a
 * tun2socks bridge on a daemon thread, and starting the Xray core controller with a JSON config.
 * Status, logs and traffic speeds go out through static callbacks and the foreground notification.
 * onStartCommand routes CONNECT (config built from the stored active key), RECONNECT, DISCONNECT
 * or a raw config extra into startVpn, which does the full start with a permission check and
 * retries. After a start, a speed monitor and a health check run in serviceScope, and
 * NetworkMonitor events and the health check feed VpnReconnectManager, which calls
 * performReconnect to rebuild tunnel, bridge and core from the saved config. Three volatile flags
 * (isStarting, isWarmingUp, isAutoReconnecting) keep starts, reconnects and network-change
 * handling from overlapping, and stopVpn is the full teardown that also clears the saved config.
 */
package com.fenlezo.vpn

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.util.Log

import com.fenlezo.data.KeyParser
import com.fenlezo.data.KeyStorage
import com.fenlezo.data.SplitTunnelConfig
import com.fenlezo.util.AppLogCollector
import com.fenlezo.vpn.notification.VpnNotificationManager

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import libv2ray.CoreCallbackHandler
import libv2ray.CoreController
import libv2ray.Libv2ray

/**
 * Implements both VpnService and the core's callback interface, so the controller created with
 * this as its handler can call shutdown and onEmitStatus back into the service.
 */
class XrayVpnService : VpnService(), CoreCallbackHandler {

    /**
     * Holds the established TUN descriptor; setupVpnInterface overwrites it on every build, and
     * closing it in stopVpn or stopVpnConnection removes the system VPN interface.
     */
    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * Null whenever no core exists; isVpnRunning and isConnected both read its isRunning, so
     * clearing it after stopLoop is what makes the service report not running.
     */
    private var coreController: CoreController? = null
    private var tProxyService: TProxyService? = null
    /**
     * SupervisorJob keeps one failing child (start, reconnect, speed monitor, health check) from
     * cancelling the others; the whole scope is cancelled only in onDestroy.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var networkMonitor: NetworkMonitor? = null

    companion object {
        private const val TAG = "SmartVPN"
        /**
         * Both actions are broadcast with setPackage, so only receivers inside this app get them.
         */
        const val ACTION_CONNECTED = "com.fenlezo.VPN_CONNECTED"
        const val ACTION_DISCONNECTED = "com.fenlezo.VPN_DISCONNECTED"

        // Callbacks для передачи данных в UI
        var onLog: ((String) -> Unit)? = null
        /**
         * Every call in this class passes a status string followed by three zeros.
         */
        var onStatusChanged: ((String, Long, Long, Long) -> Unit)? = null
        /**
         * Receives download then upload bytes per second from the speed monitor, and (0, 0)
         * whenever the monitor is stopped.
         */
        var onSpeedChanged: ((Int, Int) -> Unit)? = null

        /**
         * Set in onCreate and cleared in onDestroy; Volatile so other threads read the current
         * service or null without locking.
         */
        @Volatile
        var instance: XrayVpnService? = null
            private set
    }

    /**
     * True only while a core controller exists and reports running; a built interface or a running
     * bridge alone does not count.
     */
    fun isVpnRunning(): Boolean = coreController?.isRunning == true

    /**
     * The config of the last start; performReconnect and the RECONNECT action read it, and stopVpn
     * clears it, so after a full stop a reconnect has nothing to restart.
     */
    private var currentConfigJson: String? = null
    /**
     * Created in onCreate with performReconnect as its action and destroyed in onDestroy; other
     * code can read it but only this service assigns it.
     */
    var reconnectManager: VpnReconnectManager? = null
        private set

    override fun onCreate() {
        super.onCreate()
        // Published first so code reaching the service through instance finds it as soon as it
        // exists.
        instance = this

        // Инициализация AppLogCollector
        AppLogCollector.init(this)
        AppLogCollector.i(TAG, "XrayVpnService.onCreate")

        VpnNotificationManager.createChannel(this)
        val notification = VpnNotificationManager.buildConnectingNotification(this)
        // Must enter the foreground in onCreate, before any async work, or the system may stop a
        // service started with startForegroundService. The same id is later reused for notify().
        startForeground(VpnNotificationManager.NOTIFICATION_ID, notification)

        // Инициализация мониторинга сети и менеджера реконнекта
        networkMonitor = NetworkMonitor(this)
        // The manager gets performReconnect as a suspend lambda; its Boolean result says whether
        // the core came back up.
        reconnectManager = VpnReconnectManager { performReconnect() }

        // Подписка на изменения сети от монитора
        networkMonitor?.onLog = { msg ->
            writeLog(msg)
        }
        // Changes are dropped while a start is warming up or a reconnect runs, since reacting
        // would tear down a tunnel that is still being built; a null old type is passed on as
        // "unknown".
        networkMonitor?.onNetworkChanged = { oldType, newType, _ ->
            // Смена сети — переподключаемся, если не идёт прогрев или реконнект
            if (isWarmingUp) {
                Log.d(TAG, "Игнорируем смену сети $oldType → $newType (идёт прогрев VPN)")
            } else if (reconnectManager?.isReconnectInProgress == true || isAutoReconnecting) {
                Log.d(TAG, "Игнорируем смену сети $oldType → $newType (идёт реконнект)")
            } else {
                reconnectManager?.onNetworkSwitched(oldType ?: "unknown", newType)
            }
        }
        // Only reports the loss to log and UI; the tunnel stays in place and recovery waits for a
        // restore event or the health check.
        networkMonitor?.onNetworkLost = {
            writeLog("⚠️ Сеть потеряна! Все интерфейсы отключены")
            onStatusChanged?.invoke("no_network", 0, 0, 0)
        }
        // Same gating as network changes, so a restore during warm-up or reconnect does not start
        // a second rebuild.
        networkMonitor?.onNetworkRestored = { type ->
            if (isWarmingUp) {
                Log.d(TAG, "Игнорируем восстановление сети $type (идёт прогрев VPN)")
            } else if (reconnectManager?.isReconnectInProgress == true || isAutoReconnecting) {
                Log.d(TAG, "Игнорируем восстановление сети $type (идёт реконнект)")
            } else {
                reconnectManager?.onNetworkRestored(type)
            }
        }
    }

    /**
     * CONNECT, RECONNECT and a valid config extra return START_STICKY; DISCONNECT and every
     * failure path return START_NOT_STICKY after removing the foreground notification and calling
     * stopSelf.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Прогрев при CONNECT или при запуске без action
        when (intent?.action) {
            "CONNECT", null -> isWarmingUp = true
        }

        // Warm-up is raised above before dispatch, so network events arriving while the request is
        // handled are ignored; a null or unrecognised action matches no branch here and reaches
        // the config-extra path below.
        when (intent?.action) {
            "RECONNECT" -> {
                Log.i(TAG, "RECONNECT action")
                // Сохраняем конфиг из интента
                intent?.getStringExtra("config_json")?.takeIf { it.isNotEmpty() }?.let {
                    currentConfigJson = it
                }
                // Runs in the coroutine scope because performReconnect and the start path wait
                // with delays; if the core is not running and no config was ever saved, nothing is
                // started.
                serviceScope.launch {
                    if (coreController?.isRunning == true) {
                        performReconnect()
                    } else {
                        // Ядро уже не работает — запускаем VPN заново
                        networkMonitor?.start()
                        currentConfigJson?.let { startVpn(it) }
                    }
                }
                // Returns at once; the reconnect or restart finishes later in the launched
                // coroutine.
                return START_STICKY
            }
            "DISCONNECT" -> {
                Log.i(TAG, "DISCONNECT action получен")
                // stopVpn runs before the notification and foreground state are removed, so the
                // tunnel is down before the UI is told disconnected.
                stopVpn()
                VpnNotificationManager.cancel(this)
                onStatusChanged?.invoke("disconnected", 0, 0, 0)
                sendBroadcast(Intent(ACTION_DISCONNECTED).setPackage(packageName))
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            "CONNECT" -> {
                Log.i(TAG, "CONNECT action получен — загружаем конфиг из KeyStorage")
                // A missing active key or an unparseable key ends the service immediately, with
                // the UI told disconnected and the notification removed.
                val activeKey = KeyStorage.active(this)
                if (activeKey == null) {
                    writeLog("❌ Нет активного ключа в KeyStorage")
                    VpnNotificationManager.cancel(this)
                    onStatusChanged?.invoke("disconnected", 0, 0, 0)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }
                val parsed = KeyParser.parse(activeKey.key)
                if (parsed == null) {
                    writeLog("❌ Не удалось распарсить ключ")
                    VpnNotificationManager.cancel(this)
                    onStatusChanged?.invoke("disconnected", 0, 0, 0)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                    return START_NOT_STICKY
                }
                val configJson = XrayConfig.build(this, parsed)
                // Saved before starting so RECONNECT and auto-reconnect can rebuild from it
                // without reading storage again.
                currentConfigJson = configJson
                networkMonitor?.start()
                // Re-posts the connecting notification under the same id used by startForeground,
                // replacing whatever that notification showed before.
                val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                nm.notify(VpnNotificationManager.NOTIFICATION_ID,
                    VpnNotificationManager.buildConnectingNotification(this))
                startVpn(configJson)
                return START_STICKY
            }
        }

        // Without a recognised action the config must arrive as the config_json extra; a missing
        // extra and an empty one both stop the service with the same log line.
        val configJson = intent?.getStringExtra("config_json") ?: run {
            writeLog("❌ Пустой конфиг VPN")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        if (configJson.isEmpty()) {
            writeLog("❌ Пустой конфиг VPN")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        currentConfigJson = configJson
        networkMonitor?.start()  // запускаем мониторинг сети
        startVpn(configJson)
        return START_STICKY
    }

    /**
     * Runs the same cleanup as DISCONNECT except that stopForeground is not called here before
     * stopSelf.
     */
    override fun onRevoke() {
        writeLog("⚠️ VPN отозван системой")
        stopVpn()
        VpnNotificationManager.cancel(this)
        onStatusChanged?.invoke("disconnected", 0, 0, 0)
        sendBroadcast(Intent(ACTION_DISCONNECTED).setPackage(packageName))
        stopSelf()
        super.onRevoke()
    }

    /**
     * The monitor and reconnect manager are shut down first so no network event or pending
     * reconnect starts new work during teardown; the scope is cancelled last, after stopVpn has
     * cancelled its own jobs.
     */
    override fun onDestroy() {
        networkMonitor?.stop()
        networkMonitor = null
        reconnectManager?.destroy()
        reconnectManager = null
        instance = null
        stopVpn()
        VpnNotificationManager.cancel(this)
        serviceScope.cancel()
        super.onDestroy()
    }

    // ═══════════════════════════════════════════════════════
    // АВТО-РЕКОННЕКТ
    // ═══════════════════════════════════════════════════════

    @Volatile private var isAutoReconnecting = false
    /**
     * Set for the whole of a startVpn run and cleared on its exit; both startVpn and
     * performReconnect refuse to run while it is set.
     */
    @Volatile private var isStarting = false  // защита от двойного startVpn
    /**
     * Raised by onStartCommand for CONNECT and action-less starts and again by startVpn; the
     * network callbacks and performReconnect skip their work while it is set.
     */
    @Volatile private var isWarmingUp = false  // VPN в прогреве — не переподключаться при смене сети

    /**
     * Rebuilds interface, bridge and core from the saved config through stopVpnConnection rather
     * than stopVpn, so the config, network monitor and reconnect manager survive. It returns false
     * without touching anything when no config is saved, another reconnect runs, a start is
     * warming up or in flight, or the monitor reports no internet.
     */
    private suspend fun performReconnect(): Boolean {
        val configJson = currentConfigJson
        if (configJson.isNullOrEmpty()) return false

        if (isAutoReconnecting) {
            Log.d(TAG, "Авто-реконнект уже выполняется, пропускаем")
            return false
        }

        if (isWarmingUp || isStarting) {
            Log.d(TAG, "Идёт прогрев/старт VPN — реконнект пропущен")
            return false
        }

        if (networkMonitor?.hasInternet() != true) {
            writeLog("⚠️ Нет интернета — реконнект отложен")
            return false
        }

        // Set only after every guard has passed and always cleared in finally, so neither an early
        // return nor an exception leaves it stuck.
        isAutoReconnecting = true
        writeLog("🔄 Авто-реконнект...")

        return try {
            // Останавливаем прокси-часть, ядро и закрываем VPN-интерфейс
            stopVpnConnection()

            // Поднимаем VPN заново с новым интерфейсом
            delay(800)
            startVpnConnection(configJson)

            delay(2000)
            // Checked again after the extra 2 s, so a core that started but stopped in that window
            // is reported as a failed reconnect.
            val running = coreController?.isRunning == true

            if (running) {
                writeLog("✅ Авто-реконнект успешен")
                onStatusChanged?.invoke("connected", 0, 0, 0)
            } else {
                writeLog("❌ Авто-реконнект: ядро не запустилось")
                onStatusChanged?.invoke("disconnected", 0, 0, 0)
            }
            running
        } catch (e: CancellationException) {
            Log.d(TAG, "Авто-реконнект отменён (штатно)")
            false
        } catch (e: Exception) {
            // A throw from startVpnConnection lands here, either when the interface cannot be
            // built or when the core is not running after its wait.
            writeLogException("❌ Ошибка авто-реконнекта", e)
            onStatusChanged?.invoke("disconnected", 0, 0, 0)
            false
        } finally {
            isAutoReconnecting = false
        }
    }

    /** Останавливает прокси-часть и ядро, закрывает VPN-интерфейс */
    private suspend fun stopVpnConnection() {
        // Monitoring jobs stop first so they neither sample nor request a reconnect mid-teardown;
        // then the bridge, then the core, and the TUN descriptor closes last. Each step has its
        // own try so one failure does not skip the rest.
        stopHealthCheck()
        stopSpeedMonitor()
        try { tProxyService?.stopTun2Socks(); tProxyService = null } catch (_: Exception) {}
        try {
            coreController?.let { if (it.isRunning) it.stopLoop() }
            coreController = null
        } catch (_: Exception) {}
        try { vpnInterface?.close(); vpnInterface = null } catch (_: Exception) {}
    }

    /** Создаёт VPN-интерфейс и запускает поверх него прокси-часть и ядро */
    private suspend fun startVpnConnection(configJson: String) {
        // Unlike startVpn there is one interface attempt and one core attempt; a failure throws so
        // performReconnect can report it.
        val tunFd = setupVpnInterface()
        if (tunFd < 0) throw Exception("❌ Не удалось создать VPN-интерфейс")

        // Точка отсчёта трафика за сессию
        val uid = android.os.Process.myUid()
        // TrafficStats gives a negative value when unsupported; clamping to zero keeps the session
        // baseline usable.
        sessionStartRx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L)
        sessionStartTx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)

        // Запускаем HevTun2Socks — мост между TUN интерфейсом и Xray SOCKS5
        vpnInterface?.let { iface ->
            tProxyService = TProxyService(this, iface)
            // The bridge runs on a separate daemon thread so this coroutine can go on to the core
            // start; its exceptions are only logged, so a bridge failure does not abort the
            // reconnect.
            val tunThread = Thread {
                try { tProxyService?.startTun2Socks() }
                catch (e: Exception) { android.util.Log.e(TAG, "🚦 Tun2Socks: ${e.message}", e) }
            }.apply { name = "HevTun2Socks"; isDaemon = true }
            tunThread.start()
        }
        // Gives the bridge half a second before the core starts.
        delay(500)

        // A leftover controller is stopped and dropped before a new one is created, so only one
        // core loop is held at a time.
        if (coreController != null) {
            android.util.Log.w(TAG, "⚠️ Старый coreController ещё жив при старте, зачищаем")
            try { coreController?.stopLoop() } catch (_: Exception) {}
            coreController = null
        }
        coreController = Libv2ray.newCoreController(this)
        // The core gets 2 s to report running before the check below.
        coreController?.startLoop(configJson, 0)
        delay(2000)

        if (coreController?.isRunning != true) {
            throw Exception("❌ Ядро Xray не запустилось")
        }

        // No ACTION_CONNECTED broadcast is sent on this path; performReconnect reports connected
        // through onStatusChanged.
        val notification = VpnNotificationManager.buildConnectedNotification(this)
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(VpnNotificationManager.NOTIFICATION_ID, notification)

        // Both jobs are restarted here because stopVpnConnection cancelled them.
        startSpeedMonitor()
        startHealthCheck()
        val networkType = networkMonitor?.currentNetworkType() ?: "неизвестно"
        writeLog("🌐 Сеть: $networkType")
    }

    // ═══════════════════════════════════════════════════════
    // НАСТРОЙКА VPN-ИНТЕРФЕЙСА — только туннель
    // ═══════════════════════════════════════════════════════

    /**
     * Возвращает текущую активную сеть (Wi-Fi, LTE, etc.)
     * для привязки VPN-интерфейса к реальной сети.
     */
    private fun currentActiveNetwork(): android.net.Network? {
        // Any failure of the lookup yields null, which makes setupVpnInterface skip binding to a
        // network.
        return try {
            val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            cm.activeNetwork
        } catch (_: Exception) { null }
    }

    /**
     * Настраивает VPN-интерфейс (TUN) и возвращает файловый дескриптор.
     * При ошибке возвращает -1.
     */
    private fun setupVpnInterface(): Int {
        // The split-tunnel and underlying-network steps each have their own try, so their failure
        // still lets establish run; only a builder error or a failed establish gives -1.
        val builder: android.net.VpnService.Builder
        try {
            // Excluding this package keeps the app's own sockets, including the core's outbound
            // connections, out of the tunnel they carry.
            builder = Builder()
                .setSession("SmartVPN")
                .setMtu(1500)
                .addAddress("10.0.0.2", 32)
                .addDnsServer("1.1.1.1")
                .addDnsServer("8.8.8.8")
                .addRoute("0.0.0.0", 0)
                .addDisallowedApplication(packageName)
        } catch (e: Exception) {
            writeLogException("🔗 Ошибка создания VPN-интерфейса", e)
            return -1
        }

        // Split-tunneling: прямые приложения исключаем из VPN (addDisallowedApplication)
        try {
            val vpnApps = SplitTunnelConfig.getForcedVpnApps(this)
            val directApps = SplitTunnelConfig.getDirectApps(this)
            var count = 0
            for (app in directApps) {
                // This package was already excluded above, and an app in the forced-VPN list wins
                // over the direct list: an app in both lists stays in the tunnel and is not
                // counted.
                if (app == packageName || app in vpnApps) continue
                // Per-app try, so an unknown or uninstalled package skips only itself; count
                // includes successful exclusions only.
                try { builder.addDisallowedApplication(app); count++ } catch (_: Exception) {}
            }
            if (count > 0) {
                writeLog("🚧 Напрямую (мимо VPN): $count приложений")
            }
            if (vpnApps.isNotEmpty()) {
                writeLog("🔒 Принудительно через VPN: ${vpnApps.size} приложений")
            }
        } catch (_: Exception) {}

        // Привязываем VPN-интерфейс к текущей активной сети
        try {
            // With no active network the underlying networks are left unset.
            currentActiveNetwork()?.let {
                builder.setUnderlyingNetworks(arrayOf(it))
                writeLog("🔌 VPN привязан к активной сети")
            }
        } catch (e: Exception) {
            android.util.Log.w(TAG, "setUnderlyingNetworks недоступен: ${e.message}")
        }

        return try {
            // establish returns null when the app lacks VPN permission, which becomes -1 here; the
            // descriptor is kept in vpnInterface for the bridge and for later closing.
            vpnInterface = builder.establish()
            vpnInterface?.fd ?: -1
        } catch (e: Exception) {
            writeLogException("🔗 Ошибка создания VPN-интерфейса", e)
            -1
        }
    }

    // ═══════════════════════════════════════════════════════
    // ЗАПУСК VPN
    // ═══════════════════════════════════════════════════════
    private fun startVpn(configJson: String) {
        // Refuses a second start while one is in flight or the core already runs; the existing
        // session is left untouched.
        if (isStarting || coreController?.isRunning == true) {
            writeLog("⚠️ VPN уже запущен/запускается — повторный старт пропущен")
            // onStartCommand set the warm-up flag for this request; a start still in flight clears
            // it in its own finally.
            if (!isStarting) isWarmingUp = false
            return
        }
        // Both flags are set before launching, so a request arriving while the coroutine is still
        // being scheduled is already rejected.
        isStarting = true
        isWarmingUp = true
        serviceScope.launch {
            try {
                // Проверяем разрешение VPN
                val intent = prepare(this@XrayVpnService)
                if (intent != null) {
                    writeLog("🔐 Требуется разрешение VPN — открываем системный запрос")
                    try {
                        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    } catch (e: Exception) {
                        writeLogException("❌ Не удалось открыть запрос разрешения VPN", e)
                    }
                    VpnNotificationManager.cancel(this@XrayVpnService)
                    onStatusChanged?.invoke("disconnected", 0, 0, 0)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    isStarting = false
                    stopSelf()
                    return@launch
                }

                // One retry after 1.5 s; a second failed build aborts through the catch below.
                var tunFd = setupVpnInterface()
                if (tunFd < 0) {
                    // Повторяем создание интерфейса после паузы
                    writeLog("⚠️ VPN-интерфейс не создан, повтор через 1.5с...")
                    delay(1500)
                    tunFd = setupVpnInterface()
                }
                if (tunFd < 0) {
                    throw Exception("❌ Не удалось создать VPN-интерфейс")
                }

                // Точка отсчёта трафика за сессию
                val uid = android.os.Process.myUid()
                // Baseline for the session totals shown in the notification.
                sessionStartRx = TrafficStats.getUidRxBytes(uid).coerceAtLeast(0L)
                sessionStartTx = TrafficStats.getUidTxBytes(uid).coerceAtLeast(0L)

                // Запускаем HevTun2Socks — мост между TUN интерфейсом и Xray SOCKS5
                vpnInterface?.let { iface ->
                    tProxyService = TProxyService(this@XrayVpnService, iface)
                    val tunThread = Thread {
                        try { tProxyService?.startTun2Socks() }
                        catch (e: Exception) { android.util.Log.e(TAG, "🚦 Tun2Socks: ${e.message}", e) }
                    }.apply { name = "HevTun2Socks"; isDaemon = true }
                    tunThread.start()
                }
                delay(500)

                // Запускаем ядро с повторными попытками
                var coreStarted = false
                val coreMaxAttempts = 3
                // Up to three controllers are tried, each given 2 s to report running, with a stop
                // and a 1.5 s pause between tries; worst case is 2 + 1.5 + 2 + 1.5 + 2 = 9 s after
                // the bridge's 0.5 s. After the last failed try the controller is left for stopVpn
                // to clear.
                for (attempt in 1..coreMaxAttempts) {
                    coreController = Libv2ray.newCoreController(this@XrayVpnService)
                    coreController?.startLoop(configJson, 0)
                    delay(2000)
                    if (coreController?.isRunning == true) {
                        coreStarted = true
                        break
                    }
                    if (attempt < coreMaxAttempts) {
                        writeLog("⚠️ Ядро Xray не поднялось (попытка $attempt/$coreMaxAttempts), повтор...")
                        try { coreController?.stopLoop() } catch (_: Exception) {}
                        coreController = null
                        delay(1500)
                    }
                }

                // stopVpn also clears the saved config, so no reconnect can follow this failure.
                if (!coreStarted) {
                    writeLog("❌ Ошибка запуска ядра Xray (3 попытки)")
                    VpnNotificationManager.cancel(this@XrayVpnService)
                    onStatusChanged?.invoke("disconnected", 0, 0, 0)
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopVpn()
                    stopSelf()
                } else {
                    writeLog("🔗 VPN-интерфейс: 10.0.0.2/32")
                    writeLog("📡 DNS: 1.1.1.1, 8.8.8.8")
                    // The routing setting only chooses the log text here.
                    val routing = if (useCreatorRouting()) "RU напрямую, остальное через VPN" else "Весь трафик через VPN"
                    writeLog("🛣️ Маршрутизация: $routing")
                    writeLog("🚦 Туннель: SOCKS5 127.0.0.1:10808")

                    val notification = VpnNotificationManager.buildConnectedNotification(this@XrayVpnService)
                    (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .notify(VpnNotificationManager.NOTIFICATION_ID, notification)

                    onStatusChanged?.invoke("connected", 0, 0, 0)
                    writeLog("🛡️ VPN ЗАПУЩЕН")
                    sendBroadcast(Intent(ACTION_CONNECTED).setPackage(packageName))

                    startSpeedMonitor()
                    startHealthCheck()

                    val networkType = networkMonitor?.currentNetworkType() ?: "неизвестно"
                    writeLog("🌐 Тип сети: $networkType")

                    // A single connectivity snapshot right after start; it is only logged and does
                    // not affect the session.
                    val hasNet = checkInternetConnectivity()
                    writeLog("🌐 Интернет: ${if (hasNet) "✅ доступен" else "⚠️ недоступен"}")
                }
            } catch (e: Exception) {
                // A failed interface build or any other throw gets the same full teardown as a
                // failed core start.
                writeLogException("❌ Ошибка запуска VPN", e)
                VpnNotificationManager.cancel(this@XrayVpnService)
                onStatusChanged?.invoke("disconnected", 0, 0, 0)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopVpn()
                stopSelf()
            } finally {
                // Прогрев завершён — снова разрешаем реконнект при смене сети
                serviceScope.launch { isWarmingUp = false }
                // Cleared on every exit from the start coroutine, including the permission return
                // that cleared it already, so a later startVpn passes its guard.
                isStarting = false
            }
        }
    }

    // ═══════════════════════════════════════════════════════
    // ОСТАНОВКА VPN — полная очистка всех ресурсов
    // ═══════════════════════════════════════════════════════
    private fun stopVpn() {
        // Besides the teardown shared with stopVpnConnection, it stops network monitoring, drops
        // pending reconnects and clears the saved config, so RECONNECT without an extra and
        // performReconnect cannot restart anything until a new config arrives. Clearing isStarting
        // first lets a later startVpn pass its guard.
        isStarting = false
        networkMonitor?.stop()
        reconnectManager?.cancelPending()
        currentConfigJson = null
        stopHealthCheck()
        stopSpeedMonitor()

        try { tProxyService?.stopTun2Socks(); tProxyService = null } catch (_: Exception) {}
        try {
            coreController?.let {
                if (it.isRunning) it.stopLoop()
            }
            coreController = null
        } catch (_: Exception) {}
        try {
            vpnInterface?.close()
            vpnInterface = null
        } catch (_: Exception) {}

        writeLog("🛡️ VPN остановлен")
    }

    // ═══════════════════════════════════════════════════════
    // CoreCallbackHandler — callback от ядра Xray
    // ═══════════════════════════════════════════════════════
    override fun startup(): Long = 0L

    /**
     * Runs the full stopVpn teardown and removes the notification; it does not call stopSelf or
     * send the disconnected broadcast.
     */
    override fun shutdown(): Long {
        stopVpn()
        VpnNotificationManager.cancel(this)
        return 0L
    }

    /**
     * Non-empty status text from the core goes to the app log under its own tag; 0 is returned in
     * every case.
     */
    override fun onEmitStatus(l: Long, s: String?): Long {
        if (!s.isNullOrEmpty()) {
            AppLogCollector.i("XrayCore", s)
        }
        return 0L
    }

    // ═══════════════════════════════════════════════════════
    // ЛОГИ
    // ═══════════════════════════════════════════════════════
    private fun writeLog(msg: String) {
        // Each message goes to logcat, the collected app log and the UI callback if one is set.
        Log.i(TAG, msg)
        AppLogCollector.i(TAG, msg)
        onLog?.invoke(msg)
    }

    private fun writeLogException(msg: String, e: Exception) {
        Log.e(TAG, "$msg: ${e.message}", e)
        // The UI gets only the message text; the stack trace goes to logcat and the collector.
        AppLogCollector.e(TAG, "$msg: ${e.message}", e)
        onLog?.invoke("$msg: ${e.message}")
    }

    // ═══════════════════════════════════════════════════════
    // МОНИТОРИНГ СКОРОСТИ
    // ═══════════════════════════════════════════════════════
    private var speedMonitorJob: Job? = null
    /**
     * Byte counters captured at each start; session totals in the notification are measured from
     * these.
     */
    private var sessionStartRx: Long = 0L
    private var sessionStartTx: Long = 0L

    /**
     * Returns this app's cumulative received and sent bytes, or null when either is negative or
     * both are zero, so the monitor skips that tick instead of using it as a reading.
     */
    private fun readTraffic(): Pair<Long, Long>? {
        return try {
            val uid = android.os.Process.myUid()
            val rx = android.net.TrafficStats.getUidRxBytes(uid)
            val tx = android.net.TrafficStats.getUidTxBytes(uid)
            if (rx < 0 || tx < 0 || (rx == 0L && tx == 0L)) null else rx to tx
        } catch (_: Exception) { null }
    }

    /**
     * Samples every 2 s; the first valid reading only seeds lastRx and lastTx. Speed is the byte
     * delta halved to get per second: rx going from 5,000,000 to 5,600,000 between ticks gives
     * 300,000 B/s down, and negative deltas clamp to zero.
     */
    private fun startSpeedMonitor() {
        speedMonitorJob?.cancel()
        speedMonitorJob = serviceScope.launch {
            var lastRx = 0L
            var lastTx = 0L
            var firstRun = true
            while (isActive) {
                try {
                    readTraffic()?.let { (rx, tx) ->
                        if (firstRun) { firstRun = false }
                        else if (lastRx > 0) {
                            val downloadSpeed = ((rx - lastRx) / 2).toInt().coerceAtLeast(0)
                            val uploadSpeed   = ((tx - lastTx) / 2).toInt().coerceAtLeast(0)

                            val sessionDown = (rx - sessionStartRx).coerceAtLeast(0)
                            val sessionUp   = (tx - sessionStartTx).coerceAtLeast(0)
                            onSpeedChanged?.invoke(downloadSpeed, uploadSpeed)
                            VpnNotificationManager.updateSpeed(
                                this@XrayVpnService, downloadSpeed, uploadSpeed,
                                sessionDown, sessionUp
                            )
                            // The tile receives upload before download, the reverse order of
                            // onSpeedChanged and updateSpeed.
                            com.fenlezo.service.VpnTileService.sendSpeedUpdate(
                                this@XrayVpnService, uploadSpeed, downloadSpeed
                            )
                        }
                        // Updated on every valid reading, including the first, so the next tick
                        // has a baseline.
                        lastRx = rx
                        lastTx = tx
                    }
                } catch (_: Exception) {}
                // This 2 s interval is the divisor in the speed formula; changing one means
                // changing the other.
                delay(2000)
            }
        }
    }

    private fun stopSpeedMonitor() {
        speedMonitorJob?.cancel()
        speedMonitorJob = null
        // Pushes (0, 0) so the UI does not keep showing the last measured speed.
        onSpeedChanged?.invoke(0, 0)
    }

    // ═══════════════════════════════════════════════════════
    // HEALTH-CHECK
    // ═══════════════════════════════════════════════════════
    private var healthCheckJob: Job? = null

    /**
     * Waits 5 s, then checks every 10 s, logging on the first failure and on every third; after
     * three failures in a row, if the core runs, it asks the reconnect manager to reconnect now
     * and resets the count. Example: checks 1, 2 and 3 fail, logs appear at 1 and 3 (as 30 s),
     * then reconnectNow is called. If the core is not running the count keeps growing and only the
     * logging goes on.
     */
    private fun startHealthCheck() {
        healthCheckJob?.cancel()
        healthCheckJob = serviceScope.launch {
            var consecutiveFails = 0
            // Первая задержка — 5с, даём ядру прогреться
            delay(5000)
            while (isActive) {
                try {
                    val isOk = checkInternetConnectivity()
                    if (!isOk) {
                        consecutiveFails++
                        if (consecutiveFails == 1) writeLog("⚠️ Интернет недоступен (проверка $consecutiveFails)")
                        else if (consecutiveFails % 3 == 0)
                            writeLog("⚠️ Интернет недоступен ${consecutiveFails * 10}с")
                        if (consecutiveFails >= 3) {
                            // 3 неудачных проверки подряд — пробуем автоматическое восстановление
                            if (isConnected()) {
                                writeLog("🔄 Запуск авто-реконнекта")
                                consecutiveFails = 0
                                reconnectManager?.reconnectNow()
                            }
                        }
                    } else {
                        if (consecutiveFails > 0) writeLog("✅ Интернет восстановлен")
                        consecutiveFails = 0
                    }
                } catch (_: Exception) {}
                delay(10000)
            }
        }
    }

    private fun stopHealthCheck() { healthCheckJob?.cancel(); healthCheckJob = null }

    /**
     * Needs the active network to have both the internet and the validated capability; no network,
     * no capabilities or an exception all yield false.
     */
    private fun checkInternetConnectivity(): Boolean {
        return try {
            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as android.net.ConnectivityManager
            connectivityManager.activeNetwork?.let { network ->
                val caps = connectivityManager.getNetworkCapabilities(network)
                caps?.let {
                    it.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                } ?: false
            } ?: false
        } catch (_: Exception) { false }
    }

    /**
     * Same test as isVpnRunning; the health check uses it to decide whether a reconnect is worth
     * asking for.
     */
    private fun isConnected(): Boolean = coreController?.isRunning == true

    /**
     * Читаем настройку creator_routing из SharedPreferences vpn_prefs.
     * true = RU через direct, false = всё через VPN.
     */
    private fun useCreatorRouting(): Boolean {
        // An unset preference counts as true.
        return getSharedPreferences("vpn_prefs", MODE_PRIVATE)
            .getBoolean("creator_routing", true)
    }
}

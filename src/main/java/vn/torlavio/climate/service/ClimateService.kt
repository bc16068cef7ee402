package vn.torlavio.climate.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.torlavio.climate.R
import vn.torlavio.climate.diag.DiagLog
import vn.torlavio.climate.net.LuxApi
import vn.torlavio.climate.protocol.AcState
import vn.torlavio.climate.protocol.CarState
import vn.torlavio.climate.protocol.MegaLive
import vn.torlavio.climate.protocol.MegaSettings
import vn.torlavio.climate.protocol.Simulator
import vn.torlavio.climate.protocol.ZoneState
import vn.torlavio.climate.serial.SerialLink
import vn.torlavio.climate.serial.SerialLog
import vn.torlavio.climate.settings.Prefs
import vn.torlavio.climate.widget.ClimateWidget

/**
 * Dịch vụ nền giữ kết nối USB tới Mega: tự nối lại, đổi các dòng nhận được thành trạng thái
 * (điều hoà, xe, dữ liệu sống, cài đặt dưỡng) và gửi lệnh xuống.
 */
class ClimateService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var link: SerialLink
    private var liveJob: Job? = null

    // Người dùng cho phép USB → nối ngay, khỏi chờ vòng tự nối lại.
    private val permission = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent) {
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) link.connect()
        }
    }

    override fun onCreate() {
        super.onCreate()
        ServiceCompat.startForeground(this, NOTIF_ID, notification(false),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        link = SerialLink(this, scope)
        instance = this
        ContextCompat.registerReceiver(this, permission, IntentFilter(SerialLink.ACTION_USB_PERMISSION),
            ContextCompat.RECEIVER_NOT_EXPORTED)
        scope.launch {
            link.connected.collect { on ->
                if (!demo) _ac.value = _ac.value.copy(connected = on)
                getSystemService(NotificationManager::class.java).notify(NOTIF_ID, notification(on))
            }
        }
        scope.launch { link.lines.collect(::onFrame) }
        scope.launch { link.mega.collect(::onMega) }
        scope.launch { combine(ac, Prefs.flow) { _, _ -> }.collect { ClimateWidget.refresh(this@ClimateService) } }
        link.startAutoReconnect()
        updateLive()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        instance = null
        unregisterReceiver(permission)
        link.close()
        if (!demo) _ac.value = _ac.value.copy(connected = false)
        scope.cancel()
        super.onDestroy()
    }

    private fun notification(connected: Boolean): Notification =
        Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notif)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(if (connected) R.string.notif_connected else R.string.notif_waiting))
            .setOngoing(true)
            .build()

    // Khung '#': #0 điều hoà, #1 cài đặt xe. Khung không đọc được thì giữ trạng thái cũ.
    private fun onFrame(line: String) {
        when {
            line.startsWith("#0,") -> AcState.parse(line, _ac.value)?.let { _ac.value = it }
            line.startsWith("#1,") -> CarState.parse(line, _car.value)?.let { _car.value = it }
        }
    }

    // Dòng '$': $C dữ liệu xe, $S cài đặt dưỡng.
    private fun onMega(line: String) {
        when {
            line.startsWith("\$C") -> MegaLive.parse(line, _live.value)?.let { _live.value = it }
            line.startsWith("\$S") -> MegaSettings.parse(line, _settings.value)?.let { _settings.value = it }
        }
    }

    // Hỏi $L đều đặn khi màn Toàn xe đang mở và app đang hiện.
    private fun updateLive() {
        val want = liveOn && appVisible
        if (!want) { liveJob?.cancel(); liveJob = null; return }
        if (liveJob != null) return
        liveJob = scope.launch {
            while (isActive) {
                link.send(MegaSettings.REQUEST_LIVE)
                delay(LIVE_EVERY_MS)
            }
        }
    }

    companion object {
        private const val CHANNEL = "climate_link"
        private const val NOTIF_ID = 1
        private const val LIVE_EVERY_MS = 500L
        private const val SNIFF_MAX_MS = 15 * 60_000L

        private var instance: ClimateService? = null
        private var demo = false
        private var liveOn = false
        private var appVisible = false
        private val main = Handler(Looper.getMainLooper())
        private var sniffOff: Runnable? = null

        private val _ac = MutableStateFlow(AcState())
        val ac: StateFlow<AcState> = _ac
        private val _car = MutableStateFlow(CarState())
        val car: StateFlow<CarState> = _car
        private val _live = MutableStateFlow(MegaLive())
        val live: StateFlow<MegaLive> = _live
        private val _settings = MutableStateFlow(MegaSettings())
        val settings: StateFlow<MegaSettings> = _settings

        fun start(ctx: Context) {
            ContextCompat.startForegroundService(ctx, Intent(ctx, ClimateService::class.java))
        }

        /** Gửi nguyên chuỗi xuống Mega; chế độ demo thì lệnh #0 đổi trạng thái qua Simulator. */
        fun send(ctx: Context, raw: String) {
            if (demo) { _ac.value = Simulator.apply(_ac.value, raw); return }
            val s = instance
            if (s == null) { SerialLog.add("→ $raw (dịch vụ chưa chạy, không gửi)"); start(ctx); return }
            s.scope.launch { s.link.send(raw) }
        }

        /** Dữ liệu mẫu để xem app khi không có xe. */
        fun loadDemo(ctx: Context) {
            demo = true
            _ac.value = AcState(connected = true, power = true, ac = true, sync = true,
                driver = ZoneState(on = true, temp = 22f, fan = 3, mode = 1),
                passenger = ZoneState(on = true, temp = 22f, fan = 3, mode = 1))
            _car.value = CarState()
            _live.value = MegaLive(gear = 4, speed = 60, doors = 0, outRaw = 62, headlight = true,
                consX10 = 72, avgSpeed = 48, kmX5 = 630, fresh = true)
            _settings.value = MegaSettings(version = 1,
                values = listOf(30, 15, 1, 7, 0, 1, 1, 1, 0, 0, 4, 0, 0, 5, 0), loaded = true)
        }

        fun setAppVisible(visible: Boolean) {
            appVisible = visible
            instance?.updateLive()
        }

        fun setLive(ctx: Context, on: Boolean) {
            liveOn = on
            instance?.updateLive()
        }

        /** Ghi một mục cài đặt dưỡng. */
        fun writeSetting(ctx: Context, id: Int, value: Int) = send(ctx, MegaSettings.write(id, value))

        fun resetSettings(ctx: Context) = send(ctx, MegaSettings.RESET)

        fun requestSettings(ctx: Context) = send(ctx, MegaSettings.REQUEST_GET)

        /** Bật/tắt nghe CAN ([id] hex, "0" = mọi khung); tự tắt sau 15 phút. */
        fun sniff(ctx: Context, on: Boolean, id: String = "0") {
            sniffOff?.let { main.removeCallbacks(it) }
            sniffOff = null
            send(ctx, if (on) DiagLog.sniffOne(id) else DiagLog.SNIFF_OFF)
            DiagLog.setSniff(on)
            if (on) sniffOff = Runnable { sniff(ctx, false) }.also { main.postDelayed(it, SNIFF_MAX_MS) }
        }

        private fun linkOrThrow(): SerialLink =
            instance?.link ?: throw IOException("Chưa nối được Mega qua USB")

        /** Sao lưu flash + EEPROM ra các file duong_*; trả bản tóm tắt. */
        suspend fun backupFirmware(ctx: Context, progress: (String) -> Unit): String {
            val b = linkOrThrow().backupFirmware(progress)
            return withContext(Dispatchers.IO) { DiagLog.saveBackup(ctx, b) }
        }

        /** Nạp file .hex; bản đang chạy được lưu lại trước. Trả kết quả để hiện. */
        suspend fun flashFirmware(ctx: Context, bytes: ByteArray, progress: (String) -> Unit): String {
            val old = linkOrThrow().flashFirmware(bytes, progress)
            val summary = withContext(Dispatchers.IO) { DiagLog.saveBackup(ctx, old) }
            return "Nạp xong, kiểm tra khớp. Bản cũ đã lưu:\n$summary"
        }

        fun boardId(ctx: Context): String = LuxApi.boardId(ctx, instance?.link?.usbSerial())

        /** Nhật ký gửi lên server: log USB-Serial và file chẩn đoán mới nhất. */
        fun collectLog(ctx: Context): String = buildString {
            appendLine("Board ${boardId(ctx)} · app ${LuxApi.appVersion(ctx)}")
            appendLine("== USB-Serial ==")
            SerialLog.lines.value.forEach { appendLine(it) }
            DiagLog.files(ctx).filter { it.name.startsWith("lux_") }.maxByOrNull { it.name }?.let {
                appendLine("== ${it.name} ==")
                append(it.readText())
            }
        }
    }
}

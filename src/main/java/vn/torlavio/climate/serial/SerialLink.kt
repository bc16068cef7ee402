package vn.torlavio.climate.serial

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.hoho.android.usbserial.driver.UsbSerialProber
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import vn.torlavio.climate.diag.DiagLog

/**
 * Quản lý USB serial tới Arduino Mega.
 * Khung RX: bắt đầu bằng '#' và kết thúc bằng '&', hoặc dòng kết thúc bằng '\n'.
 */
class SerialLink(
    private val context: Context,
    private val scope: CoroutineScope,
) {
    private val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
    private var port: UsbSerialPort? = null
    private var readJob: Job? = null

    // true khi cổng đang mở
    private val _connected = MutableStateFlow(false)
    val connected: StateFlow<Boolean> = _connected

    // khung nhận được (bắt đầu '#', kết thúc '&')
    private val _lines = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val lines: SharedFlow<String> = _lines

    // frame MEGA '$'...\n — xử lý riêng, KHÔNG vào _lines
    private val _mega = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val mega: SharedFlow<String> = _mega

    /** Tìm driver; nếu vendor/product không có trong bảng của thư viện, nhận CDC-ACM generic. */
    fun findDriver(): UsbSerialDriver? {
        // The library's table is tried first. The CDC fallback takes the first device that has a
        // COMM or DATA interface.
        UsbSerialProber.getDefaultProber().findAllDrivers(usb).firstOrNull()?.let { return it }
        // fallback: thiết bị có interface CDC (COMM hoặc DATA)
        for (dev in usb.deviceList.values) {
            for (i in 0 until dev.interfaceCount) {
                val cls = dev.getInterface(i).interfaceClass
                if (cls == UsbConstants.USB_CLASS_COMM || cls == UsbConstants.USB_CLASS_CDC_DATA) {
                    return CdcAcmSerialDriver(dev)
                }
            }
        }
        return null
    }

    /**
     * Serial number USB của thiết bị đang nối.
     * Chưa nối hoặc không có quyền → null.
     */
    fun usbSerial(): String? = try {
        port?.driver?.device?.serialNumber
    } catch (_: SecurityException) {
        null
    }

    // Quan sát thiết bị USB đang cắm (chẩn đoán: thấy gì, có nhận driver không, có quyền chưa)
    fun devices(): List<UsbInfo> {
        return usb.deviceList.values.map { dev ->
            val driver = UsbSerialProber.getDefaultProber().probeDevice(dev)
            UsbInfo(
                name = dev.productName ?: dev.deviceName,
                vid = dev.vendorId,
                pid = dev.productId,
                permission = usb.hasPermission(dev),
                driver = driver?.javaClass?.simpleName,
            )
        }
    }

    /** Gọi: thử mở cổng; chưa có quyền thì xin trước. Idempotent. */
    fun connect() {
        if (port != null) return                       // đã nối
        val driver = findDriver() ?: run {
            Log.i(TAG, "khong thay mach")
            // phân biệt: không có thiết bị nào, hay có nhưng không nhận dạng được cổng serial
            if (usb.deviceList.isEmpty()) {
                SerialLog.add("USB: không có thiết bị nào")
            } else {
                SerialLog.add("USB: có thiết bị nhưng không nhận dạng được cổng serial")
            }
            return
        }
        val device = driver.device
        if (!usb.hasPermission(device)) {
            val name = device.productName ?: device.deviceName
            val vid = device.vendorId.toString(16)
            val pid = device.productId.toString(16)
            SerialLog.add("Xin quyền USB cho $name ($vid:$pid)")
            requestPermission(device)
            return
        }
        try {
            // When openDevice returns null, connect returns without logging, and auto-reconnect
            // tries again later.
            val connection = usb.openDevice(device) ?: return
            // Only the first port of the driver is used.
            val p = driver.ports[0]
            p.open(connection)
            // port is set as soon as the port opens, so close() releases it when a later step
            // throws; it must be set before startReader, because the reader loops only while
            // port === p.
            port = p
            p.setParameters(BAUD, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            // Asserting DTR after opening may reset the Mega, the same way the backup pulse does.
            p.setDTR(true); p.setRTS(true)
            _connected.value = true
            startReader(p)
            Log.i(TAG, "da noi ${device.productName}")
            SerialLog.add("Đã nối ${device.productName ?: device.deviceName} @ 115200")
            DiagLog.info("Đã nối USB ${device.productName ?: device.deviceName} @ 115200")
        } catch (e: Exception) {
            Log.w(TAG, "mo cong loi", e)
            SerialLog.add("Mở cổng lỗi: ${e.message}")
            close()
        }
    }

    private fun requestPermission(dev: UsbDevice) {
        // On API 31+ the intent must be mutable so the system can add the permission result
        // extras.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0)
        // gắn package để broadcast chỉ tới app này
        val pi = PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName), flags)
        usb.requestPermission(dev, pi)
    }

    /** Đọc nền, ghép chunk serial thành line. Phân frame: '#'...'&' = RX chính, '\n' kết thúc dòng. */
    private fun startReader(p: UsbSerialPort) {
        readJob?.cancel()
        readJob = scope.launch(Dispatchers.IO) {
            val buf = ByteArray(4096)
            val line = StringBuilder()
            val frame = StringBuilder()
            // The loop ends once close() clears the port or a new port replaces it, so an old
            // reader never keeps reading a port it no longer owns.
            while (isActive && port === p) {
                // A read that times out after 200 ms returns 0, which lets the loop check for
                // cancellation. An IOException counts as -1 and closes the link.
                val n = try { p.read(buf, 200) } catch (_: IOException) { -1 }
                if (n < 0) { close(); break }
                for (i in 0 until n) {
                    // Each byte becomes exactly one char, so multi-byte text is never decoded.
                    val c = buf[i].toInt().toChar()
                    if (c == '\n') {
                        val text = line.toString().trim()
                        if (text.startsWith("$")) {
                            // frame MEGA → _mega, KHÔNG vào _lines
                            _mega.tryEmit(text)
                            // $C không ghi vào SerialLog
                            if (!text.startsWith("\$C")) SerialLog.add("← $text")
                        } else if (text.isNotEmpty() && !text.startsWith("#")) {
                            // dòng thường '\n'-terminated → DiagLog
                            DiagLog.onRx(text)
                            // dòng MAIN: không ghi vào SerialLog
                            if (!text.startsWith("MAIN:")) SerialLog.add("← $text")
                        }
                        line.setLength(0)
                    } else if (c != '\r' && line.length < 256) {
                        line.append(c)
                    }

                    // khung '#' ... '&': mỗi '#' bắt đầu lại khung
                    if (c == '#') {
                        frame.setLength(0); frame.append(c)
                    } else if (c == '&') {
                        // An '&' that arrives with no '#' before it sends nothing, but it still
                        // clears the line.
                        if (frame.isNotEmpty()) {
                            frame.append(c)
                            val s = frame.toString()
                            _lines.tryEmit(s)
                            SerialLog.add("← $s")
                            DiagLog.onRx(s)
                            frame.setLength(0)
                        }
                        // Clearing here keeps the frame's text from also being emitted as a line
                        // at the next '\n'.
                        line.setLength(0)              // '&' cũng xóa dòng đang ghép
                    } else if (c != '\r' && c != '\n' && frame.isNotEmpty() && frame.length < 256) {
                        frame.append(c)
                    }
                }
            }
        }
    }

    /** Gửi chuỗi nguyên trạng (Dispatchers.IO, port.write chặn; an toàn gọi từ main). */
    suspend fun send(cmd: String): Boolean = withContext(Dispatchers.IO) {
        // While a backup or flash runs, STK500 owns the port and the reader is stopped, so any
        // other write would corrupt the bootloader exchange.
        if (busy) {
            SerialLog.add("→ $cmd (đang sao lưu firmware, không gửi)")
            return@withContext false
        }
        val p = port
        if (p == null) {
            SerialLog.add("→ $cmd (chưa nối, không gửi)")
            return@withContext false
        }
        try {
            // Text is sent as given, with no line ending added. Non-ASCII chars are replaced
            // during encoding.
            p.write(cmd.toByteArray(Charsets.US_ASCII), 500)
            Log.d(TAG, "gui $cmd")
            SerialLog.add("→ $cmd")
            DiagLog.onTx(cmd)
            true
        } catch (e: IOException) {
            Log.w(TAG, "gui loi", e); close(); false
        }
    }

    // ===================== SAO LƯU FIRMWARE (đọc đủ flash + EEPROM qua STK500) =====================
    data class Backup(val bootloader: String, val signature: ByteArray, val flash: ByteArray, val eeprom: ByteArray)

    /**
     * This flag is read and written from different IO threads.
     */
    @Volatile private var busy = false

    /**
     * Đọc toàn bộ chip. Tự dừng luồng đọc nền, tự reset Mega sang bootloader,
     * đọc xong (kể cả lỗi) bật lại luồng đọc nền.
     * Chặn gọi — chạy trên Dispatchers.IO.
     */
    suspend fun backupFirmware(progress: (String) -> Unit): Backup = withContext(Dispatchers.IO) {
        val p = port ?: throw IOException("Chưa nối được Mega qua USB")
        // busy is set before the reader is joined, so send() refuses from this point on. After the
        // join, no background read can take bytes meant for STK500.
        busy = true
        readJob?.cancelAndJoin()
        readJob = null
        DiagLog.info("Bắt đầu sao lưu firmware")
        try {
            val stk = Stk500(object : Stk500.Io {
                override fun write(b: ByteArray) { p.write(b, 1000) }
                // The timeout is kept at 1 ms or more because a port read with 0 has no timeout.
                override fun read(buf: ByteArray, timeoutMs: Int): Int = p.read(buf, timeoutMs.coerceAtLeast(1))
            })
            progress("Khởi động lại Mega vào bootloader…")
            // reset Mega: hạ DTR/RTS 250ms rồi nâng lại
            p.setDTR(false); p.setRTS(false)
            delay(250)
            p.setDTR(true); p.setRTS(true)
            delay(60)          // chờ bootloader lên sóng rồi mới phát byte
            val v = stk.signOn()
            progress("Bootloader: $v")
            stk.enterProgmode()
            val sig = stk.signature()
            // The signature is checked before any flash read, so a chip that is not 1E 98 01
            // aborts early.
            if (sig[0] != 0x1E.toByte() || sig[1] != 0x98.toByte() || sig[2] != 0x01.toByte())
                throw IOException("chip không phải ATmega2560 (chữ ký ${sig.joinToString(" ") { "%02X".format(it) }})")
            val flash = stk.readFlash { progress("Đang đọc flash ${it.toInt()}%") }
            progress("Đang đọc EEPROM…")
            val eep = try { stk.readEeprom() } catch (e: IOException) {
                DiagLog.info("Không đọc được EEPROM: ${e.message}")
                // If the EEPROM read fails, the backup stores 4096 bytes of 0xFF, the erased
                // value, instead of failing.
                ByteArray(Stk500.EEPROM_SIZE).apply { fill(0xFF.toByte()) }
            }
            stk.leaveProgmode()
            DiagLog.info("Sao lưu xong: bootloader $v")
            Backup(v, sig, flash, eep)
        } catch (e: Exception) {
            DiagLog.info("Sao lưu lỗi: ${e.message}")
            throw e
        } finally {
            busy = false
            // bật lại luồng đọc nền nếu cổng chưa đổi
            if (port === p) startReader(p)
        }
    }

    /**
     * Nạp firmware mới (file Intel HEX) qua STK500 cổng USB.
     * Trước khi ghi, đọc lưu flash + EEPROM đang chạy và trả về bản đó.
     *
     * Tự dừng luồng đọc nền, tự reset vào bootloader, xong (kể cả lỗi) bật lại luồng đọc nền.
     * Chặn gọi — chạy trên Dispatchers.IO. Lỗi ghi/verify ném IOException.
     */
    suspend fun flashFirmware(hex: ByteArray, progress: (String) -> Unit): Backup = withContext(Dispatchers.IO) {
        val p = port ?: throw IOException("Chưa nối được Mega qua USB")
        busy = true
        readJob?.cancelAndJoin()
        readJob = null
        DiagLog.info("Bắt đầu nạp firmware")
        var backup: Backup? = null
        try {
            progress("Kiểm tra bản cập nhật…")
            val (image, code) = IntelHex.decode(String(hex, Charsets.US_ASCII))
            if (code > Stk500.BOOT_START)
                throw IOException("file .hex chạm vùng bootloader, không nạp")

            val stk = Stk500(object : Stk500.Io {
                override fun write(b: ByteArray) { p.write(b, 1000) }
                override fun read(buf: ByteArray, timeoutMs: Int): Int = p.read(buf, timeoutMs.coerceAtLeast(1))
            })
            progress("Chuẩn bị dưỡng…")
            p.setDTR(false); p.setRTS(false); delay(250)
            p.setDTR(true); p.setRTS(true); delay(60)
            val v = stk.signOn()
            DiagLog.info("Nạp: bootloader $v")
            stk.enterProgmode()
            val sig = stk.signature()
            if (sig[0] != 0x1E.toByte() || sig[1] != 0x98.toByte() || sig[2] != 0x01.toByte())
                throw IOException("chip không phải ATmega2560 (chữ ký ${sig.joinToString(" ") { "%02X".format(it) }})")

            // Lưu bản đang chạy trước khi ghi đè.
            progress("Lưu lại bản đang chạy…")
            // The backup is read before any write. It is returned when write and verify both
            // succeed, and saved to files when either fails.
            val backupFlash = stk.readFlash { progress("Lưu bản cũ ${it.toInt()}%") }
            val backupEe = try { stk.readEeprom() } catch (_: IOException) {
                ByteArray(Stk500.EEPROM_SIZE).apply { fill(0xFF.toByte()) }
            }
            backup = Backup(v, sig, backupFlash, backupEe)

            progress("Đang cập nhật…")
            stk.writeFlash(image, code) { progress("Cập nhật ${it.toInt()}%") }

            progress("Đang kiểm tra lại…")
            val badAt = stk.verifyFlash(image, code) { progress("Kiểm tra ${it.toInt()}%") }
            // verifyFlash gives a negative value when the image matches, otherwise the first
            // address that differs.
            if (badAt >= 0) throw IOException("sai ở địa chỉ 0x${badAt.toString(16)} — nạp lại")

            stk.leaveProgmode()
            DiagLog.info("Nạp firmware xong, kiểm tra khớp ($code byte)")
            backup
        } catch (e: Exception) {
            DiagLog.info("Nạp lỗi: ${e.message}")
            backup?.let { b -> runCatching { DiagLog.saveBackup(context, b) }.onSuccess { DiagLog.info("Đã lưu bản cũ") } }
            throw e
        } finally {
            busy = false
            // bật lại luồng đọc nền nếu cổng chưa đổi
            if (port === p) startReader(p)
        }
    }

    /**
     * Safe to call repeatedly. The log entries are written only when a port was open. The reader
     * calls this on a read error and then breaks.
     */
    fun close() {
        if (port != null) {
            SerialLog.add("Đã ngắt kết nối")
            DiagLog.info("Ngắt USB")
        }
        readJob?.cancel(); readJob = null
        try { port?.close() } catch (_: Exception) {}
        port = null
        _connected.value = false
    }

    /** Vòng lặp thử nối lại mỗi ~3s khi chưa nối (cắm lại không cần bấm). */
    fun startAutoReconnect() {
        scope.launch {
            while (isActive) {
                // connect() returns early when a port is already open. Without permission, it asks
                // again on each pass until the user grants it.
                if (!_connected.value) connect()
                delay(3000)
            }
        }
    }

    companion object {
        private const val TAG = "SerialLink"
        const val BAUD = 115200
        const val ACTION_USB_PERMISSION = "vn.torlavio.climate.USB_PERMISSION"
    }
}

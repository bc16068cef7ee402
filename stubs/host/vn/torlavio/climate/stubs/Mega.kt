// Stand-in for the Arduino Mega (a device, which is not rebuilt): it answers the app's wire lines
// from its own state and, after a DTR drop, runs an STK500v2 bootloader over a 256 KB flash / 4 KB
// EEPROM image. Under Robolectric it sits behind UsbDeviceConnection (see UsbShadows.kt).
package vn.torlavio.climate.stubs

import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.Shadows.shadowOf

class Mega {
    /** Every `#...&` frame and `$...` line the Mega got, in order. */
    val received = CopyOnWriteArrayList<String>()
    lateinit var device: UsbDevice
        private set
    val serial = "75833353934351F0B1C2"

    // ---- line protocol state ----
    private class Zone(var on: Boolean = false, var mode: Int = 1, var temp: Float = 22f, var fan: Int = 0)
    private var sync = false; private var ac = false; private var ion = false
    private var recirc = false; private var max = false; private var defrost = false
    private val zones = arrayOf(Zone(), Zone())
    /** `#1` frame values: time format, unlock mode, lock speed … language (see CarState). */
    val car = intArrayOf(24, 0, 1, 1, 1, 1, 1, 1, 1, 1, 30, 30, 0, 1)
    val settings = DEFAULT_SETTINGS.copyOf()
    /** Live car data sent in `$C`; tests and the start change it as the car would. */
    @Volatile var gear = 1
    @Volatile var speed = 0
    @Volatile var doors = 0
    @Volatile var turn = 0
    @Volatile var outRaw = 62
    @Volatile var multiFunction = -1
    @Volatile var knobTheme = -1
    @Volatile var clock = ""
    @Volatile var uid = "00A1B2C3D4E5F607"
    @Volatile private var sniffId: Long? = null
    private var lastCan = 0L

    // ---- bootloader state ----
    val flash = ByteArray(0x40000) { 0xFF.toByte() }
    val eeprom = ByteArray(4096) { 0xFF.toByte() }
    @Volatile var bootloader = false
        private set
    /** Set by a test: the cable comes out as the bootloader writes the page at this byte address. */
    @Volatile var unplugAt = -1
    private var address = 0L
    private var dtr = false

    private val input = StringBuilder()
    private val stk = ArrayList<Int>()
    private val out = ArrayDeque<Byte>()
    private val lock = Object()

    init {
        // A program with a jump at the reset vector, and a bootloader at 0x3E000.
        for (i in 0 until 6000) flash[i] = (i * 7 + 3).toByte()
        flash[0] = 0x0C; flash[1] = 0x94.toByte()
        for (i in 0 until 0x400) flash[0x3E000 + i] = (i * 13 + 1).toByte()
        for (i in 0 until 128) eeprom[i] = i.toByte()
    }

    // ================= USB side (called by the connection shadow) =================

    /**
     * SET_CONTROL_LINE_STATE: a falling DTR resets the board into its bootloader; the first rising
     * DTR (the port opening) boots the program, which reports its climate and car state.
     */
    fun lineState(value: Int) = synchronized(lock) {
        val nowDtr = value and 1 != 0
        if (dtr && !nowDtr) { bootloader = true; stk.clear(); out.clear(); input.setLength(0) }
        if (!dtr && nowDtr && !bootloader) { send(acFrame()); send("#1," + car.joinToString(",") + "&\n") }
        dtr = nowDtr
    }

    /** Bytes from the app. */
    fun write(bytes: ByteArray, off: Int, len: Int): Int = synchronized(lock) {
        for (i in off until off + len) {
            if (bootloader) stkByte(bytes[i].toInt() and 0xFF) else lineByte(bytes[i].toInt().toChar())
        }
        len
    }

    /** Bytes for the app, waiting up to [timeoutMs] for some. */
    fun read(buf: ByteArray, off: Int, len: Int, timeoutMs: Int): Int = synchronized(lock) {
        val until = System.currentTimeMillis() + timeoutMs.coerceAtLeast(1)
        while (out.isEmpty()) {
            canBus()
            if (out.isNotEmpty()) break
            val left = until - System.currentTimeMillis()
            if (left <= 0) return -1
            lock.wait(minOf(left, 20L))
        }
        var n = 0
        while (n < len && out.isNotEmpty()) buf[off + n++] = out.removeFirst()
        n
    }

    private fun send(s: String) { s.toByteArray(Charsets.ISO_8859_1).forEach { out.addLast(it) }; lock.notifyAll() }

    // ================= line protocol =================

    private fun lineByte(c: Char) {
        if (c == '#' || c == '$') input.setLength(0)
        if (c == '\n' || c == '\r') {
            if (input.startsWith("$")) command(input.toString())
            input.setLength(0)
            return
        }
        input.append(c)
        if (c == '&' && input.startsWith("#")) { command(input.toString()); input.setLength(0) }
    }

    private fun command(line: String) {
        received += line
        val f = line.removeSuffix("&").split(',')
        when (f[0]) {
            "#0" -> { climate(f.getOrElse(1) { "" }); send(acFrame()) }
            "#1" -> { carSetting(f.getOrElse(1) { "" }); send("#1," + car.joinToString(",") + "&\n") }
            "#2" -> sniffId = if (f.getOrNull(1) == "M") f.getOrNull(2)?.toLongOrNull(16) else null
            "#3" -> multiFunction = f.getOrNull(1)?.toIntOrNull() ?: multiFunction
            "#4" -> clock = "${f.getOrNull(1)}:${f.getOrNull(2)}"
            "#5" -> knobTheme = f.getOrNull(1)?.toIntOrNull() ?: knobTheme
            "\$G" -> send(settingsLine())
            "\$W" -> {
                val i = f.getOrNull(1)?.toIntOrNull(); val v = f.getOrNull(2)?.toIntOrNull()
                if (i != null && v != null && i in settings.indices) settings[i] = v
                send(settingsLine())
            }
            "\$R" -> { DEFAULT_SETTINGS.copyInto(settings); send(settingsLine()) }
            "\$L" -> send("\$C,$gear,$speed,$doors,$turn,$outRaw,0,72,41,630\n")
            "\$I" -> send("\$I,$uid\n")
            "\$J" -> { uid = f.getOrElse(1) { uid }; send("\$I,$uid\n") }
        }
    }

    private fun settingsLine() = "\$S,2,${settings.size}," + settings.joinToString(",") + "\n"

    private fun b(v: Boolean) = if (v) "1" else "0"

    private fun acFrame(): String {
        val (d, p) = zones
        fun z(x: Zone) = "${b(x.on)},${x.mode},${"%.1f".format(Locale.US, x.temp)},${x.fan}"
        return "#0,${b(sync)},${b(ac)},${b(ion)},${b(recirc)},${b(max)},${z(d)},${z(p)},${b(defrost)}&\n"
    }

    private fun climate(key: String) {
        when (key) {
            "start" -> { ac = true; zones.forEach { it.on = true; it.fan = maxOf(it.fan, 2) } }
            "ac" -> ac = !ac
            "ion" -> ion = !ion
            "wind" -> recirc = !recirc
            "wind_front" -> defrost = !defrost
            "max_ac" -> { max = !max; if (max) { ac = true; zones.forEach { it.on = true; it.fan = 7 } } }
            "sync" -> { sync = !sync; if (sync) copyDriver() }
            else -> {
                val z = zones[if (key.startsWith("d_")) 0 else 1]
                when (key.drop(2)) {
                    "temp_up" -> z.temp = minOf(32f, z.temp + 0.5f)
                    "temp_down" -> z.temp = maxOf(16f, z.temp - 0.5f)
                    "wind_up" -> { z.on = true; z.fan = minOf(7, z.fan + 1) }
                    "wind_down" -> { z.fan = maxOf(0, z.fan - 1); z.on = z.fan > 0 }
                    "wind_off" -> { max = false; zones.forEach { it.on = false; it.fan = 0 } }
                    "wind_change" -> z.mode = z.mode % 3 + 1
                    "wind_top" -> z.mode = 1
                    "wind_both" -> z.mode = 2
                    "wind_bottom" -> z.mode = 3
                }
                if (sync && key.startsWith("d_")) copyDriver()
            }
        }
    }

    private fun copyDriver() {
        val (d, p) = zones
        p.on = d.on; p.mode = d.mode; p.temp = d.temp; p.fan = d.fan
    }

    private fun carSetting(cmd: String) {
        when {
            cmd == "12h" -> car[0] = 12
            cmd == "24h" -> car[0] = 24
            cmd == "all_unlock" -> car[1] = 0
            cmd == "d_unlock" -> car[1] = 1
            cmd == "language_v" -> car[13] = 1
            cmd == "language_n" -> car[13] = 0
            cmd.startsWith("welcomelight_") -> car[10] = cmd.substringAfter('_').toIntOrNull() ?: car[10]
            cmd.startsWith("guidelight_") -> car[11] = cmd.substringAfter('_').toIntOrNull() ?: car[11]
            else -> CAR_FLAGS[cmd.substringBeforeLast('_')]?.let { car[it] = if (cmd.endsWith("_on")) 1 else 0 }
        }
    }

    /** While sniffing, the bus puts out its frames every 100 ms (one id, or all when the id is 0). */
    private fun canBus() {
        val id = sniffId ?: return
        val now = System.currentTimeMillis()
        if (now - lastCan < 100) return
        lastCan = now
        val frames = mapOf(
            0x1A0L to intArrayOf(gear, speed, 0, 0, 0, 0, 0, 0),
            0x330L to intArrayOf(outRaw, 0, 0, 0),
            0x3E9L to intArrayOf(doors, turn, 0, 0, 0, 0, 0, 0),
        )
        for ((fid, data) in frames) {
            if (id != 0L && id != fid) continue
            send("MAIN:%X,%d,%s\n".format(fid, data.size, data.joinToString(" ") { "%02X".format(it and 0xFF) }))
        }
    }

    // ================= STK500v2 bootloader =================

    private fun stkByte(v: Int) {
        if (stk.isEmpty() && v != 0x1B) return
        stk += v
        if (stk.size < 5) return
        val size = (stk[2] shl 8) or stk[3]
        if (stk[4] != 0x0E || size > 300) { stk.clear(); return }
        if (stk.size < 6 + size) return
        val seq = stk[1]
        val body = stk.subList(5, 5 + size).map { it.toByte() }.toByteArray()
        val sum = stk.subList(0, 5 + size).fold(0) { x, y -> x xor y }
        val ok = sum == stk[5 + size]
        stk.clear()
        if (ok) stkAnswer(seq, stkCommand(body))
    }

    private fun stkAnswer(seq: Int, body: ByteArray) {
        val f = byteArrayOf(0x1B, seq.toByte(), (body.size shr 8).toByte(), body.size.toByte(), 0x0E) + body
        val sum = f.fold(0) { x, y -> x xor (y.toInt() and 0xFF) }
        (f + sum.toByte()).forEach { out.addLast(it) }
        lock.notifyAll()
    }

    private fun stkCommand(b: ByteArray): ByteArray {
        val cmd = b[0]
        val n = if (b.size >= 3) ((b[1].toInt() and 0xFF) shl 8) or (b[2].toInt() and 0xFF) else 0
        return when (b[0].toInt()) {
            0x01 -> byteArrayOf(cmd, 0, 8) + "AVRISP_2".toByteArray()
            0x10 -> byteArrayOf(cmd, 0)
            // Leave programming mode is the only way out of the bootloader in this stub. The Mega
            // 2560's own STK500v2 bootloader also starts the program by itself once no serial
            // bytes arrive for a while, which this stub never does. So after a DTR drop with no
            // 0x11, the stub stays in bootloader mode, and a later DTR rise sends no climate or
            // car frames.
            0x11 -> { bootloader = false; byteArrayOf(cmd, 0) }
            0x1B -> byteArrayOf(cmd, 0, SIGNATURE[b[4].toInt().coerceIn(0, 2)], 0)
            0x06 -> {
                address = b.copyOfRange(1, 5).fold(0L) { a, x -> (a shl 8) or (x.toLong() and 0xFF) } and 0x7FFFFFFF
                byteArrayOf(cmd, 0)
            }
            0x14 -> {
                val at = (address * 2).toInt(); address += n / 2
                byteArrayOf(cmd, 0) + flash.copyOfRange(at, at + n) + 0
            }
            0x13 -> {
                if ((address * 2).toInt() == unplugAt) attached = null
                b.copyInto(flash, (address * 2).toInt(), 10, 10 + n); address += n / 2
                byteArrayOf(cmd, 0)
            }
            0x16 -> {
                val at = address.toInt(); address += n
                byteArrayOf(cmd, 0) + eeprom.copyOfRange(at, at + n) + 0
            }
            else -> byteArrayOf(cmd, 0xC0.toByte())
        }
    }

    companion object {
        private val SIGNATURE = byteArrayOf(0x1E, 0x98.toByte(), 0x01)
        private val DEFAULT_SETTINGS = intArrayOf(30, 15, 1, 7, 0, 1, 1, 1, 0, 0, 4, 0, 0, 5, 0)
        private val CAR_FLAGS = mapOf("lockspeed" to 2, "auto_lock" to 3, "auto_unlock" to 4, "horn" to 5,
            "trunk" to 6, "ambientlight" to 7, "daylight" to 8, "automirror" to 9)

        /** The Mega on the cable now, reached by the connection shadow. */
        @Volatile var attached: Mega? = null
            private set

        /** Plugs a Mega 2560 (Arduino 2341:0042, CDC-ACM) into the USB host, with or without permission. */
        fun attach(ctx: Context, permission: Boolean): Mega {
            val m = Mega()
            val comm = UsbInterface(0, 0, "CDC ACM", UsbConstants.USB_CLASS_COMM, 2, 1)
            comm.setEndpoints(arrayOf(UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 255)))
            val data = UsbInterface(1, 0, "CDC Data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
            data.setEndpoints(arrayOf(UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 1),
                UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 1)))
            val config = UsbConfiguration(1, "Mega", 0xC0, 50)
            config.setInterfaces(arrayOf(comm, data))
            val reader = object : IUsbSerialReader.Stub() {
                override fun getSerial(packageName: String?): String = m.serial
            }
            m.device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x2341, 0x0042, 2, 0, 0, "Arduino (www.arduino.cc)",
                "Arduino Mega 2560", "1.0", arrayOf(config), m.serial, false, false, false, false, false)
                .build(reader)
            attached = m
            shadowOf(ctx.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(m.device, permission)
            return m
        }
    }
}

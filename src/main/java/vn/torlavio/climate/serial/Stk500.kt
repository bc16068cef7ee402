package vn.torlavio.climate.serial

import java.io.IOException

/**
 * Giao thức bootloader kiểu STK500 qua cổng serial.
 *
 * Khung: 0x1B | seq | SIZE hi,lo | 0x0E | BODY | XOR(mọi byte trước XOR).
 * Giao TX/RX qua [Io] để tách biệt với cổng serial cụ thể.
 * Mỗi lần đọc chờ tối đa 200 ms, tổng thời gian chờ theo hạn của lệnh.
 */
class Stk500(private val io: Io) {

    interface Io {
        @Throws(IOException::class)
        fun write(b: ByteArray)
        @Throws(IOException::class)
        fun read(buf: ByteArray, timeoutMs: Int): Int
    }

    private var seq = 1
    private val rx = ArrayDeque<Byte>()
    private val tmp = ByteArray(512)

    fun frame(body: ByteArray, s: Int): ByteArray {
        val f = ByteArray(6 + body.size)
        f[0] = 0x1B; f[1] = s.toByte()
        f[2] = (body.size shr 8).toByte(); f[3] = body.size.toByte()
        f[4] = 0x0E
        body.copyInto(f, 5)
        var x = 0
        for (i in 0 until f.size - 1) x = x xor (f[i].toInt() and 0xFF)
        f[f.size - 1] = x.toByte()
        return f
    }

    /** Next RX byte, waiting no longer than [dl]. */
    @Throws(IOException::class)
    private fun nextByte(dl: Long): Int {
        while (rx.isEmpty()) {
            val left = dl - System.currentTimeMillis()
            if (left <= 0) throw IOException("hết thời gian chờ bootloader")
            val n = io.read(tmp, left.toInt().coerceAtMost(200))
            for (i in 0 until n) rx.addLast(tmp[i])
        }
        return rx.removeFirst().toInt() and 0xFF
    }

    /** Sends a frame and returns the answer body. */
    fun command(body: ByteArray, timeoutMs: Int = 1000): ByteArray {
        val s = seq; seq = (seq + 1) and 0xFF
        io.write(frame(body, s))
        val dl = System.currentTimeMillis() + timeoutMs
        while (true) {                                    // re-sync to header
            if (nextByte(dl) != 0x1B) continue
            val rs = nextByte(dl)
            val size = (nextByte(dl) shl 8) or nextByte(dl)
            if (nextByte(dl) != 0x0E) continue           // token -> re-sync
            if (size > 300) continue
            val b = ByteArray(size) { nextByte(dl).toByte() }
            val x = nextByte(dl)
            // Calculate XOR
            var calc = 0x1B xor rs xor (size shr 8) xor (size and 0xFF) xor 0x0E
            for (v in b) calc = calc xor (v.toInt() and 0xFF)
            if (calc != x || rs != s) continue            // checksum error or wrong sequence -> re-sync
            if (b.isEmpty() || (b[0].toInt() and 0xFF) != (body[0].toInt() and 0xFF))
                throw IOException("" + body[0])
            if (b.size > 1 && b[1].toInt() != STATUS_OK) // STATUS_CMD_*
                throw IOException("bootloader báo lỗi " + b[1] + body[0])
            return b
        }
    }

    /** Handshake/synchronization (CMD_SIGN_ON). Returns the name reported by the bootloader. */
    fun signOn(tries: Int = 25): String {
        var last: IOException? = null
        repeat(tries) {
            seq = 1
            try {
                val b = command(byteArrayOf(CMD_SIGN_ON.toByte()), 150)
                val nameLen = (b[2].toInt() and 0xFF).coerceAtMost(b.size - 3)
                return String(b, 3, nameLen, Charsets.US_ASCII)
            } catch (e: IOException) { last = e; rx.clear() }
        }
        throw IOException("không bắt tay được bootloader (${last?.message})")
    }

    fun enterProgmode() { command(byteArrayOf(CMD_ENTER_PROGMODE.toByte(), 200.toByte(), 100, 25, 32, 0, 0x53, 3,
        0xAC.toByte(), 0x53, 0x00, 0x00)) }
    fun leaveProgmode() { try { command(byteArrayOf(CMD_LEAVE_PROGMODE.toByte(), 1, 1)) } catch (e: IOException) {} }

    /** Đọc 3 byte signature. */
    fun signature(): ByteArray = ByteArray(3) { i ->
        command(byteArrayOf(CMD_READ_SIGNATURE.toByte(), 4, 0x30, 0x00, i.toByte(), 0x00))[2] }

    private fun loadAddress(word: Long) {
        command(byteArrayOf(CMD_LOAD_ADDRESS.toByte(), (word shr 24).toByte(), (word shr 16).toByte(),
            (word shr 8).toByte(), word.toByte()))
    }

    /** Đọc một khối [n] byte tại con trỏ hiện tại. */
    @Throws(IOException::class)
    private fun readBlock(cmd: Int, n: Int): ByteArray {
        val b = command(byteArrayOf(cmd.toByte(), (n shr 8).toByte(), n.toByte(),
            if (cmd == CMD_READ_FLASH) 0x20 else 0xA0.toByte()), 2000)
        if (b.size < n + 3) throw IOException("thiếu dữ liệu: ${b.size - 3}/$n byte")
        return b.copyOfRange(2, 2 + n)
    }

    /** Đọc toàn bộ Flash 256 KB. */
    @Throws(IOException::class)
    fun readFlash(progress: (Int) -> Unit): ByteArray {
        val out = ByteArray(FLASH_SIZE)
        loadAddress(0x80000000L)
        var o = 0
        while (o < out.size) {
            readBlock(CMD_READ_FLASH, PAGE).copyInto(out, o)
            o += PAGE
            if (o % (PAGE * 16) == 0) progress(o * 100 / out.size)
        }
        return out
    }

    /** Đọc toàn bộ EEPROM 4 KB. */
    @Throws(IOException::class)
    fun readEeprom(): ByteArray {
        val out = ByteArray(EEPROM_SIZE)
        loadAddress(0); var o = 0
        while (o < out.size) { readBlock(CMD_READ_EEPROM, PAGE).copyInto(out, o); o += PAGE }
        return out
    }

    /** Nạp một page Flash 256 byte. */
    private fun programPage(page: ByteArray) {
        command(byteArrayOf(CMD_PROGRAM_FLASH.toByte(), (page.size shr 8).toByte(), page.size.toByte(),
            0xC1.toByte(), 10, 0x40, 0x4C, 0x20, 0x00, 0x00) + page, 3000)
    }

    /**
     * Ghi Flash từng page 256 byte; phần sau [end] được điền 0xFF.
     * Không bao giờ ghi vào vùng bootloader.
     */
    @Throws(IOException::class)
    fun writeFlash(data: ByteArray, end: Int, progress: (Int) -> Unit) {
        if (end > BOOT_START)
            throw IOException("ảnh firmware chạm vùng bootloader (0x${BOOT_START.toString(16)})")
        val n = (end + PAGE - 1) / PAGE * PAGE
        loadAddress(0x80000000L)
        var o = 0
        while (o < n) {
            val page = ByteArray(PAGE) { i ->
                val a = o + i; if (a < end && a < data.size) data[a] else 0xFF.toByte()
            }
            programPage(page)
            o += PAGE
            if (o % (PAGE * 16) == 0 || o >= n) progress(o.coerceAtMost(n) * 100 / n)
        }
    }

    /** Verify Flash: returns the first offset that does not match, or -1. */
    @Throws(IOException::class)
    fun verifyFlash(data: ByteArray, end: Int, progress: (Int) -> Unit): Int {
        val n = (end + PAGE - 1) / PAGE * PAGE
        loadAddress(0x80000000L)
        var o = 0
        while (o < n) {
            val blk = readBlock(CMD_READ_FLASH, PAGE)
            for (i in 0 until PAGE) {
                val a = o + i
                val exp = if (a < end && a < data.size) data[a] else 0xFF.toByte()
                if (blk[i] != exp) return a
            }
            o += PAGE
            if (o % (PAGE * 32) == 0 || o >= n) progress(o.coerceAtMost(n) * 100 / n)
        }
        return -1
    }

    companion object {
        const val FLASH_SIZE = 262144
        const val EEPROM_SIZE = 4096
        /** Địa chỉ byte bắt đầu vùng bootloader. Ghi không được chạm từ đây. */
        const val BOOT_START = 0x3E000
        private const val PAGE = 256
        private const val CMD_SIGN_ON = 0x01
        private const val CMD_ENTER_PROGMODE = 0x10
        private const val CMD_LEAVE_PROGMODE = 0x11
        private const val CMD_LOAD_ADDRESS = 0x06
        private const val CMD_READ_FLASH = 0x14
        private const val CMD_READ_EEPROM = 0x16
        private const val CMD_PROGRAM_FLASH = 0x13
        private const val CMD_READ_SIGNATURE = 0x1B
        private const val STATUS_OK = 0x00
    }
}

package vn.torlavio.climate.serial

import java.io.IOException

/**
 * Bộ mã hoá / giải mã Intel HEX (record tối đa 16 byte) giữa chuỗi HEX và
 * ảnh Flash 256 KB (địa chỉ tuyệt đối, byte chưa ghi = 0xFF).
 */
object IntelHex {

    /** Mã hoá vùng [from, to) của [data] thành chuỗi HEX. */
    fun encode(data: ByteArray, from: Int = 0, to: Int = data.size): String {
        val sb = StringBuilder()
        var cHi = -1
        var a = from
        while (a < to) {
            val hi = a ushr 16
            if (hi != cHi) {
                cHi = hi
                sb.append(record(0, 0x04, byteArrayOf((hi shr 8).toByte(), hi.toByte())))
            }
            val off = a and 0xFFFF
            val n = minOf(16, to - a, 0x10000 - off)
            sb.append(record(off, 0x00, data.copyOfRange(a, a + n)))
            a += n
        }
        return sb.append(":00000001FF\n").toString()
    }

    /** Vị trí kết thúc vùng có dữ liệu (bỏ đuôi liên tiếp 0xFF). */
    fun usedEnd(data: ByteArray, from: Int, to: Int): Int {
        var e = to
        while (e > from && data[e - 1] == 0xFF.toByte()) e--
        return e
    }

    /**
     * Giải mã nội dung tệp HEX thành ảnh 256 KB (byte chưa điền = 0xFF).
     * Trả Pair(ảnh, địa chỉ sau byte dữ liệu cao nhất).
     * Ném IOException khi HEX hỏng/checksum sai/thiếu dòng kết thúc/không có dữ liệu.
     */
    @Throws(IOException::class)
    fun decode(text: String): Pair<ByteArray, Int> {
        val img = ByteArray(Stk500.FLASH_SIZE) { 0xFF.toByte() }
        var base = 0
        var end = false
        var used = 0
        for (line in text.lineSequence()) {
            val ln = line.trim()
            if (!ln.startsWith(":")) continue
            if (ln.length < 11 || (ln.length - 1) % 2 != 0) throw IOException("dòng HEX hỏng")
            val bytes = try {
                ln.substring(1).chunked(2).map { it.toInt(16) }
            } catch (e: Exception) { throw IOException("dòng HEX không phải số hex") }
            val len = bytes[0]
            if (bytes.size != len + 5) throw IOException("")
            if (bytes.sum() and 0xFF != 0) throw IOException("sai checksum dòng HEX")
            val addr = (bytes[1] shl 8) or bytes[2]
            when (bytes[3]) {
                0x00 -> {
                    val a = (base shl 16) + addr
                    if (a + len > img.size) throw IOException("HEX vượt quá 256 KB flash")
                    for (i in 0 until len) img[a + i] = bytes[4 + i].toByte()
                    if (a + len > used) used = a + len
                }
                0x01 -> end = true
                0x02 -> base = ((bytes[4] shl 8) or bytes[5]) shr 12
                0x04 -> base = (bytes[4] shl 8) or bytes[5]
                else -> {} // các loại record khác: bỏ qua
            }
            if (end) break
        }
        if (!end) throw IOException("thiếu dòng kết thúc HEX")
        if (used == 0) throw IOException("HEX không có dữ liệu")
        return Pair(img, used)
    }

    private fun record(addr: Int, type: Int, d: ByteArray): String {
        var sum = d.size + (addr shr 8) + (addr and 0xFF) + type
        val sb = StringBuilder(String.format(":%02X%04X%02X", d.size, addr, type))
        for (b in d) { sum += b.toInt() and 0xFF; sb.append(String.format("%02X", b.toInt() and 0xFF)) }
        return sb.append(String.format("%02X\n", (-sum) and 0xFF)).toString()
    }
}

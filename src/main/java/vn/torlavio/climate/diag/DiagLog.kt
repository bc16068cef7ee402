package vn.torlavio.climate.diag

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import vn.torlavio.climate.protocol.AcState
import vn.torlavio.climate.serial.IntelHex
import vn.torlavio.climate.serial.SerialLink
import vn.torlavio.climate.serial.Stk500

/**
 * Nhật ký chẩn đoán ghi ra file văn bản đọc được.
 *
 *   giờ  +giây_từ_lúc_bắt_đầu  LOẠI  nội dung
 *
 * RX = dòng Mega gửi lên, TX = lệnh app gửi xuống, MARK = đánh dấu, AC = giải mã dòng #0.
 * Khung CAN (dòng MAIN:) còn được gom vào một bảng trong RAM để so byte nào đổi.
 */
object DiagLog {

    /**
     * The groups are the hex id, the decimal length and the rest as data. Lines that don't match
     * are still logged as RX.
     */
    private val MAIN = Regex("^MAIN:([0-9A-Fa-f]+),(\\d+),(.*)$")

    private val tsFmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
    private val fileFmt = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

    private var writer: BufferedWriter? = null
    private var file: File? = null
    private var startMs = 0L
    private var lastFlush = 0L

    /** Tên file đang ghi, hoặc null = chưa bật ghi. */
    private val _recording = MutableStateFlow<String?>(null)
    val recording: StateFlow<String?> = _recording

    /** Trạng thái nghe CAN. */
    private val _sniff = MutableStateFlow(false)
    val sniff: StateFlow<Boolean> = _sniff

    /** Một dòng trong bảng khung CAN, gom trong RAM. */
    data class CanRow(
        val id: Long,
        val len: Int,
        val data: String,
        val count: Int,
        val changes: Int,
        val lastChange: Long,
        /** Baseline do người dùng đánh dấu. null = chưa đánh dấu. */
        val baseline: String?,
    ) {
        val differsFromBaseline: Boolean get() = baseline != null && baseline != data
    }

    private val table = HashMap<Long, CanRow>()

    // Lệnh bật/tắt nghe mọi khung CAN.
    const val SNIFF_ALL = "#2,M,0&"
    const val SNIFF_OFF = "#2,N,0&"

    /** Lệnh nghe MỘT frame. */
    fun sniffOne(idHex: String) = "#2,M,$idHex&"

    fun dir(ctx: Context): File =
        File(ctx.getExternalFilesDir(null), "logs").apply { mkdirs() }

    fun files(ctx: Context): List<File> =
        dir(ctx).listFiles()?.filter { it.isFile }?.sortedBy { it.name } ?: emptyList()

    /** Bắt đầu ghi sang file mới — mỗi lần bật phiên là một file. */
    @Synchronized
    fun start(ctx: Context) {
        // A second start while recording is a no-op. Otherwise the line, CAN and mark counters
        // restart for the new file.
        if (writer != null) return
        val f = File(dir(ctx), "lux_${fileFmt.format(Date())}.txt")
        writer = BufferedWriter(OutputStreamWriter(f.outputStream(), Charsets.UTF_8))
        file = f
        startMs = System.currentTimeMillis()
        lines = 0
        canFrames = 0
        markNo = 0
        val version = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        } catch (e: Exception) { "?" }
        write("INFO",
            "LuxClimate $version | ${Build.MANUFACTURER} ${Build.MODEL} | " +
            "Android ${Build.VERSION.RELEASE} | ${Build.DISPLAY}")
        write("INFO", "Định dạng: giờ  +giây_từ_lúc_bắt_đầu  LOẠI  nội dung. " +
            "RX = Mega gửi lên, TX = app gửi xuống, MARK = đánh dấu, AC = giải mã dòng #0")
        _recording.value = f.name
    }

    @Synchronized
    fun stop() {
        // The closing INFO line must be written before the writer is cleared, because write
        // returns early when there is no writer.
        writer ?: return
        write("INFO", "Dừng ghi. $lines dòng, $canFrames khung CAN")
        try { writer?.flush(); writer?.close() } catch (e: Exception) {}
        writer = null
        file = null
        _recording.value = null
    }

    /** Bật/tắt nghe CAN. */
    fun setSniff(on: Boolean) {
        // This only updates the flag and logs a line. No command is sent here.
        _sniff.value = on
        write("INFO", if (on) "Bật nghe CAN" else "Tắt nghe CAN")
    }

    @Volatile
    var canFrames = 0
        private set

    /**
     * Một dòng Mega gửi lên: khung MAIN: vào bảng CAN, mọi dòng ghi RX,
     * dòng #0 được giải mã thêm thành dòng AC.
     */
    fun onRx(line: String) {
        val m = MAIN.find(line)
        // An id that overflows a Long parses to null, so the line is logged as RX only and never
        // enters the table.
        val id = m?.groupValues?.get(1)?.toLongOrNull(16)
        if (m != null && id != null) {
            canFrames++
            val len = m.groupValues[2].toIntOrNull() ?: 0
            val data = m.groupValues[3].trim()
            val now = System.currentTimeMillis()
            synchronized(table) {
                val old = table[id]
                // The first sighting gives count 1 and changes 0, with lastChange set to that
                // moment.
                table[id] = if (old == null) {
                    CanRow(id, len, data, 1, 0, now, null)
                } else {
                    // Only a change in data counts as a change. A different len alone updates the
                    // row without counting.
                    val changed = old.data != data
                    old.copy(len = len, data = data, count = old.count + 1,
                        changes = old.changes + if (changed) 1 else 0,
                        lastChange = if (changed) now else old.lastChange)
                }
            }
        }
        write("RX", line)
        // Dòng #0: ghi thêm trạng thái điều hoà đã giải mã.
        if (line.startsWith("#0,")) {
            AcState.parse(line, AcState())
                ?.let { write("AC", it.toString()) }
        }
    }

    fun onTx(cmd: String) = write("TX", cmd)

    fun info(text: String) = write("INFO", text)

    /** Đóng dấu một thời điểm — KÈM baseline bảng CAN để so "trước cái gì / sau cái gì". */
    fun mark(label: String): Int {
        // This uses the same lock as write, start and stop, so mark numbers are unique and match
        // the order in the file.
        val n = synchronized(this) { ++markNo }
        write("MARK", "#$n $label")
        // The baseline is taken after the MARK line, so later differences mean "changed since this
        // mark".
        setBaseline()
        // Flush ngay sau khi đánh dấu.
        synchronized(this) { writer?.flush() }
        return n
    }
    private var markNo = 0

    /** Lấy bảng CAN hiện tại làm baseline, đánh dấu byte nào đã đổi KỂ TỪ ĐÂY. */
    fun setBaseline() = synchronized(table) {
        // Every row's current data becomes its baseline, and differsFromBaseline stays false until
        // that id's data changes.
        table.replaceAll { _, r -> r.copy(baseline = r.data) }
    }

    fun clearTable() = synchronized(table) { table.clear() }

    fun snapshot(): List<CanRow> = synchronized(table) { table.values.sortedBy { it.id } }

    fun sizeKb(): Long = (file?.length() ?: 0) / 1024

    @Volatile
    var lines = 0
        private set

    @Synchronized
    private fun write(tag: String, text: String) {
        val w = writer ?: return
        val now = System.currentTimeMillis()
        try {
            w.write(tsFmt.format(Date(now)))
            // Elapsed time since start in seconds with three decimals, so 1234 ms after start
            // prints as "+1.234".
            w.write("  +${"%.3f".format(Locale.US, (now - startMs) / 1000.0)}  ")
            w.write(tag)
            w.write("  ")
            w.write(text)
            w.newLine()
            lines++
            // flush tối đa mỗi giây một lần.
            if (now - lastFlush > 1000) { w.flush(); lastFlush = now }
        } catch (e: Exception) {
            // Bỏ qua lỗi ghi log.
        }
    }

    data class Export(val files: Int, val kb: Long, val skipped: Int)

    /**
     * Chép các file log sang thư mục đã chọn.
     *
     * Bỏ qua file trùng tên và cỡ (_display_name, _size); file trùng tên khác cỡ
     * thì xoá bản cũ rồi chép lại.
     */
    @Throws(IOException::class)
    fun exportTo(ctx: Context, tree: Uri): Export {
        /**
         * The buffered lines of the file being recorded are flushed first, so its copy matches its
         * current length.
         */
        synchronized(this) { writer?.flush() }
        val resolver = ctx.contentResolver
        val treeId = DocumentsContract.getTreeDocumentId(tree)
        val parent = DocumentsContract.buildDocumentUriUsingTree(tree, treeId)
        // tên → (id, cỡ) của các file đã có trong thư mục.
        val existing = HashMap<String, Pair<String, Long>>()
        val childUri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, treeId)
        resolver.query(childUri, arrayOf("document_id", "_display_name", "_size"),
            null, null, null)?.use { c ->
            while (c.moveToNext()) existing[c.getString(1)] = c.getString(0) to c.getLong(2)
        }
        var n = 0
        var bytes = 0L
        var skipped = 0
        for (f in files(ctx)) {
            val prev = existing[f.name]
            // A file is skipped only when both name and size match. The size is the local length
            // at this moment.
            if (prev != null && prev.second == f.length()) { skipped++; continue }
            // Cùng tên khác cỡ: xoá bản cũ rồi chép lại.
            if (prev != null) {
                DocumentsContract.deleteDocument(resolver,
                    DocumentsContract.buildDocumentUriUsingTree(tree, prev.first))
            }
            // If the provider returns no document, the file is skipped and counted in neither
            // exported nor skipped.
            val doc = DocumentsContract.createDocument(resolver, parent, "text/plain", f.name)
                ?: continue
            resolver.openFileDescriptor(doc, "w")?.use { pfd ->
                FileOutputStream(pfd.fileDescriptor).use { out ->
                    f.inputStream().use { it.copyTo(out) }
                    out.flush()
                    // Forces the bytes to storage before the descriptor closes.
                    pfd.fileDescriptor.sync()
                }
            }
            n++
            bytes += f.length()
        }
        /**
         * Integer division, so 2047 bytes reports as 1 KB.
         */
        return Export(n, bytes / 1024, skipped)
    }

    /**
     * Sao lưu firmware Mega về máy.
     *
     * `.hex`   : riêng vùng có dữ liệu, làm tròn lên 16 byte
     * `-full`  : cả flash
     * `_eeprom`: cả EEPROM
     * `_backup`: tóm tắt MD5 + chữ ký chip + vector reset + vài byte EEPROM
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun saveBackup(ctx: Context, b: SerialLink.Backup): String {
        val stamp = fileFmt.format(Date())
        val d = dir(ctx)
        // The scan stops at 0x3E000, so the bootloader region is never counted as program data.
        val end = IntelHex.usedEnd(b.flash, 0, Stk500.BOOT_START)
        // Toàn 0xFF: không có chương trình để sao lưu.
        if (end == 0) throw IOException("đọc được toàn 0xFF: chip có thể đang khóa đọc, không lấy được firmware")
        // MD5 chỉ tính trên vùng có dữ liệu.
        val md5 = MessageDigest.getInstance("MD5")
            .digest(b.flash.copyOfRange(0, end))
            .joinToString("") { "%02x".format(it) }
        // Làm tròn lên bội số 16 byte.
        val saved = ((end + 15) / 16) * 16
        val hex = IntelHex.encode(b.flash, 0, saved)
        // A jump instruction at address 0 is read as a normal reset vector.
        val reset = b.flash[0].toInt().and(0xFF) == 0x0C &&
            b.flash[1].toInt().and(0xFF) == 0x94
        File(d, "duong_fw_$stamp.hex").writeText(hex)
        File(d, "duong_fw_full_$stamp.hex")
            .writeText(IntelHex.encode(b.flash))
        File(d, "duong_eeprom_$stamp.hex")
            .writeText(IntelHex.encode(b.eeprom))
        val summary = buildString {
            appendLine("Sao lưu dưỡng $stamp")
            appendLine("Bootloader: ${b.bootloader}")
            appendLine("Chữ ký chip: ${b.signature.joinToString(" ") { "%02X".format(it) }} (ATmega2560 = 1E 98 01)")
            appendLine("Chương trình: $end byte, MD5 $md5")
            appendLine("Vector reset: " + if (reset) "đúng (0C 94)" else
                "LẠ ${"%02X %02X".format(b.flash[0], b.flash[1])}")
            appendLine("Bootloader vùng 0x3E000: " +
                if (IntelHex.usedEnd(b.flash, Stk500.BOOT_START, Stk500.FLASH_SIZE) > Stk500.BOOT_START)
                    "có dữ liệu" else "trống")
            // The EEPROM dump needs at least 101 bytes, since bytes 0..15 and 100 are read
            // directly.
            appendLine("EEPROM 0..15: " + b.eeprom.copyOfRange(0, 16)
                .joinToString(" ") { "%02X".format(it) })
            appendLine("EEPROM 100 (kiểu nút): ${"%02X".format(b.eeprom[100])}")
        }
        File(d, "duong_backup_$stamp.txt").writeText(summary)
        info("Đã lưu sao lưu firmware duong_fw_$stamp.hex ($end byte)")
        return summary
    }

    /** Xoá tất cả file CŨ (trừ file đang ghi). */
    fun deleteOld(ctx: Context): Int {
        val current = file?.name
        // Only files actually deleted are counted, and the file being recorded is excluded by
        // name.
        return files(ctx).count { it.name != current && it.delete() }
    }
}

/*
 * Opens the settings screen, switches to the "Chẩn đoán" tab and works its tools against the Mega
 * stub. It covers CAN sniffing with baseline marks, the sniffing timeout on the main looper,
 * export to a folder-backed document tree, deletion of logs, and the firmware backup. tearDown
 * stops DiagLog before it detaches Host, so any recording a test left running is closed. Files are
 * read through DiagLog.files and DiagLog.dir.
 */
package vn.torlavio.climate

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.torlavio.climate.diag.DiagLog
import vn.torlavio.climate.stubs.FolderDocuments
import vn.torlavio.climate.stubs.Host
import vn.torlavio.climate.stubs.Mega

/** The diagnostics tab: log and CAN table, sniffing, export and clean-up, backup. */
@RunWith(RobolectricTestRunner::class)
class DiagTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @After fun tearDown() { DiagLog.stop(); Host.detach() }

    private fun openDiag(): Mega {
        val (mega, _) = openApp("SETTINGS")
        compose.onNodeWithText("Chẩn đoán").performClick()
        return mega
    }

    @Test fun markSetsBaselineAndChangedIdDiffersFromIt() {
        val mega = openDiag()
        compose.toggleOf("Nghe mọi khung CAN").performClick()
        // Sniffing must turn up exactly these three IDs from the stub, in this order.
        compose.waitFor { DiagLog.snapshot().map { it.id } == listOf(0x1A0L, 0x330L, 0x3E9L) }
        compose.click("Mở cửa lái")
        // The mark sets baseline #1 from the frames seen so far.
        compose.waitFor { compose.shows("Đã đánh dấu #1: Mở cửa lái") }
        // Changing the stub's doors byte to 0x80 changes frame 3E9, so it is the only ID that
        // differs from the baseline.
        mega.doors = 0x80
        compose.waitFor { DiagLog.snapshot().single { it.id == 0x3E9L }.differsFromBaseline }
        compose.click("Chỉ ID khác mốc")
        // With the filter on, the "3E9  8  80 00 …" row (ID, length, data) stays and the unchanged
        // 330 row goes.
        compose.waitFor { compose.shows("3E9  8  80 00 00 00 00 00 00 00") && !compose.shows("330  4") }
        // Stopping the recording closes the log file, so its text is complete before it is read.
        DiagLog.stop()
        val log = DiagLog.files(app).single { it.name.startsWith("lux_") }.readText()
        assertTrue(log.contains("MARK  #1 Mở cửa lái"))
        assertTrue(log.contains("RX  MAIN:3E9,8,80 00"))
    }

    @Test fun sniffingTurnsItselfOffAfterFifteenMinutes() {
        val mega = openDiag()
        compose.toggleOf("Nghe mọi khung CAN").performClick()
        // Turning sniffing on must send "#2,M,0&" to the Mega.
        compose.waitFor { DiagLog.sniff.value && "#2,M,0&" in mega.received }
        // idleFor advances the paused main looper's clock, and at 14 minutes the timer has not yet
        // fired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
        assertTrue(DiagLog.sniff.value)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        // One more minute passes the 15-minute mark, so sniffing goes off and "#2,N,0&" is the
        // last command sent.
        compose.waitFor { !DiagLog.sniff.value && mega.received.last() == "#2,N,0&" }
    }

    @Test fun exportCopiesSkipsSameAndReplacesChangedThenDeleteKeepsCurrent() {
        openDiag()
        val usb = File(app.cacheDir, "usb")
        // FolderDocuments backs a document tree with the usb folder. The granted permission plus
        // the "usbTree" preference make that tree the export target.
        val tree = FolderDocuments.attach(app, usb)
        app.contentResolver.takePersistableUriPermission(tree,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        app.getSharedPreferences("lux_prefs", 0).edit().putString("usbTree", tree.toString()).commit()
        val dir = DiagLog.dir(app)
        File(dir, "lux_20260101_080000.txt").writeText("a")
        File(dir, "duong_backup_20260101_080000.txt").writeText("bb")
        compose.click("Xuất")
        compose.waitFor { compose.shows("Đã chép 2 file") }
        assertEquals("bb", File(usb, "duong_backup_20260101_080000.txt").readText())
        compose.click("Xuất")
        compose.waitFor { compose.shows("USB đã có đủ 2 file") }
        File(dir, "lux_20260101_080000.txt").writeText("changed")
        compose.click("Xuất")
        // Only the changed file is copied again: the lux log went from "a" to "changed", and the
        // backup is already on the USB.
        compose.waitFor { compose.shows("Đã chép 1 file (0 KB) ra USB, 1 file đã có sẵn") }
        assertEquals("changed", File(usb, "lux_20260101_080000.txt").readText())

        // A recording is started so that the delete has a current file to keep.
        DiagLog.start(app)
        val current = DiagLog.recording.value!!
        compose.click("Xóa")
        // Delete removes the two older files and keeps only the file being recorded.
        compose.waitFor { compose.shows("Đã xóa 2 file") }
        assertEquals(listOf(current), DiagLog.files(app).map { it.name })
    }

    @Test fun backupWritesTheFourDuongFiles() {
        val mega = openDiag()
        compose.click("Sao lưu")
        // Backup reads the whole flash, so the wait allows up to 60 s.
        compose.waitFor(60_000) { compose.shows("Xong. Bấm Xuất để chép ra USB.") }
        // Cutting each name before "_2" drops the timestamp and leaves the four base names to
        // compare.
        val names = DiagLog.files(app).map { it.name.substringBefore("_2") }.filter { it.startsWith("duong") }.sorted()
        assertEquals(listOf("duong_backup", "duong_eeprom", "duong_fw", "duong_fw_full"), names)
        val fw = DiagLog.files(app).single { it.name.startsWith("duong_fw_2") }.readText()
        val (img, end) = vn.torlavio.climate.serial.IntelHex.decode(fw)
        assertEquals(6000, end)
        // The decoded firmware must match the stub's flash up to end 6000, and the stub must be
        // out of bootloader mode afterwards.
        assertTrue(img.copyOf(end).contentEquals(mega.flash.copyOf(end)))
        assertFalse(mega.bootloader)
    }
}

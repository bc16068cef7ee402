/*
 * Opens the settings screen on its "Kết nối" tab and checks the connection tools against the Mega,
 * LuxServer and FytHost stubs. pick answers the file chooser by returning the chosen file's Uri to
 * the activity. Flashing is confirmed in a dialog first, and the running firmware must be saved as
 * a duong_fw_full_ file. The app must also report when the cable drops mid-write. The other tests
 * cover a non-HEX file, the server update stopping at activation, log upload and switching the FYT
 * profile.
 */
package vn.torlavio.climate

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import vn.torlavio.climate.fyt.FytCanbus
import vn.torlavio.climate.serial.IntelHex
import vn.torlavio.climate.stubs.FytHost
import vn.torlavio.climate.stubs.Host
import vn.torlavio.climate.stubs.LuxServer
import vn.torlavio.climate.stubs.Mega
import vn.torlavio.climate.ui.MainActivity

/** The connection tab: flashing a picked .hex, server firmware, log upload, FYT profile. */
@RunWith(RobolectricTestRunner::class)
class LinkTabTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Kept from openApp so that pick can reach the activity's shadow.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun tearDown() = Host.detach()

    private fun openLinkTab(): Mega {
        val (mega, sc) = openApp("SETTINGS")
        scenario = sc
        compose.onNodeWithText("Kết nối").performClick()
        return mega
    }

    private fun pick(file: File) {
        compose.click("Chọn file")
        scenario.onActivity {
            // nextStartedActivityForResult takes the intent that "Chọn file" launched.
            // receiveResult answers it with RESULT_OK and the file's Uri, as a document picker
            // would.
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
    }

    @Test fun pickedHexIsCheckedConfirmedAndFlashed() {
        val mega = openLinkTab()
        // Byte i holds i*5+1 (1, 6, 11, …), so a shifted or misplaced write would not match.
        val image = ByteArray(1000) { (it * 5 + 1).toByte() }
        pick(File(app.cacheDir, "moi.hex").apply { writeText(IntelHex.encode(image)) })
        compose.waitFor { compose.shows("Nạp moi.hex vào dưỡng?") }
        compose.click("Nạp")
        compose.waitFor(60_000) { compose.shows("Cập nhật xong. Dưỡng đã chạy bản mới.") }
        assertArrayEquals(image, mega.flash.copyOf(1000))
        // Flashing must stop at the image's end: byte 1000, the first byte past it, still reads
        // 0xFF.
        assertEquals(0xFF.toByte(), mega.flash[1000])
        // A duong_fw_full_ file in the logs folder shows that the firmware was saved as part of
        // flashing.
        assertTrue(File(app.getExternalFilesDir(null), "logs").list()!!.any { it.startsWith("duong_fw_full_") })
    }

    @Test fun runningFirmwareIsSavedWhenTheCableComesOutWhileWriting() {
        val mega = openLinkTab()
        val old = mega.flash.copyOf()
        // The stub drops the connection once writing reaches address 0x200, partway through the
        // 4000-byte image.
        mega.unplugAt = 0x200
        pick(File(app.cacheDir, "moi.hex").apply { writeText(IntelHex.encode(ByteArray(4000) { 1 })) })
        compose.waitFor { compose.shows("Nạp moi.hex vào dưỡng?") }
        compose.click("Nạp")
        compose.waitFor(60_000) { compose.shows("Cập nhật chưa xong") }
        val saved = File(app.getExternalFilesDir(null), "logs").listFiles()!!.single { it.name.startsWith("duong_fw_full_") }
        // The saved file decodes to the whole flash as it was before, so the backup is taken
        // before any write and survives the failed update.
        assertArrayEquals(old, IntelHex.decode(saved.readText()).first)
    }

    @Test fun fileThatIsNotIntelHexShowsWhy() {
        openLinkTab()
        pick(File(app.cacheDir, "anh.jpg").apply { writeText("không phải hex") })
        // The message gives the HEX check's reason, a missing end-of-file record, and no "Nạp"
        // button is offered.
        compose.waitFor { compose.shows("File anh.jpg không dùng được: thiếu dòng kết thúc HEX") }
        assertTrue(compose.onAllNodesWithText("Nạp").fetchSemanticsNodes().isEmpty())
    }

    @Test fun serverFirmwareStopsAtActivationWithBoardId() {
        val mega = openLinkTab()
        compose.click("Cập nhật dưỡng")
        // Without activation, the server update stops at the "Dưỡng chưa được kích hoạt" message.
        compose.waitFor { compose.shows("Dưỡng chưa được kích hoạt") }
        assertTrue(compose.shows("USB-${mega.serial}"))
        // The board ID "USB-" plus the stub's serial must be both shown and found in
        // LuxServer.registered.
        assertTrue("USB-${mega.serial}" in LuxServer.registered)
    }

    @Test fun logUploadReachesServerAndProfileSwitchReachesHeadUnit() {
        openLinkTab()
        compose.click("Gửi log")
        compose.waitFor { compose.shows("Đã gửi.") }
        // The uploaded log must contain the connection line that the app logged earlier.
        assertTrue(LuxServer.logs.last().second.contains("Đã nối Arduino Mega 2560"))

        // Waits until the app has read the head unit's current profile before switching.
        compose.waitFor { FytCanbus.current.value == FytHost.host.current }
        val vinfast = FytCanbus.PROFILES[0]
        // The test takes the first "Chọn" button as the one for PROFILES[0]. performScrollTo
        // brings it into view before the click.
        compose.onAllNodes(hasText("Chọn"))[0].performScrollTo().performClick()
        compose.waitFor { compose.shows("Đang dùng: ${vinfast.name}") }
        assertEquals(vinfast.id, FytHost.host.current)
    }
}

/*
 * Builds the diagnostics tab: a left column of controls for logging, CAN listening, marks,
 * firmware backup and log export, and a right column with a live table of CAN IDs. The table and
 * the stats line come from DiagLog snapshots polled every 500 ms, while the recording, listening
 * and connection state are collected from DiagLog and ClimateService flows. Export needs a
 * writable document tree: the picker saves its URI in preferences with a persisted grant, and
 * later exports reuse it. export turns off listening and recording, then copies on the IO
 * dispatcher, and a file-level flag stops a second copy from starting while one is running.
 */
package vn.torlavio.climate.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import vn.torlavio.climate.diag.DiagLog
import vn.torlavio.climate.service.ClimateService

/**
 * Preference key holding the chosen USB tree URI as a string; the picker callback writes it and
 * the export button reads it.
 */
private const val PREF_TREE = "usbTree"
/**
 * Shared by every composition of the tab. export sets it when it starts and clears it in its
 * finally block, so a failed copy does not leave exports blocked.
 */
@Volatile private var exporting = false

/**
 * Labels for the mark buttons. The tab lays them out four per row, so the 60 entries fill 15 full
 * rows, and the tapped label is the text passed to DiagLog.mark.
 */
private val MARKS = listOf(
    "Nút ○", "Bấm ion", "Bấm SYNC", "Bấm A/C", "Bấm AUTO", "Bấm MAX",
    "Gió trong/ngoài", "Hướng gió lái", "Hướng gió phụ", "Sấy kính trước",
    "Sấy kính sau", "Tắt điều hòa",
    "Quạt lái +", "Quạt lái −", "Quạt phụ +", "Quạt phụ −",
    "Nhiệt lái +", "Nhiệt lái −", "Nhiệt phụ +", "Nhiệt phụ −",
    "VL Next", "VL Prev", "VL Vol+", "VL Vol−", "VL Mute", "VL Call", "VL Voice", "VL Source",
    "Bấm BC", "Xi nhan trái", "Xi nhan phải", "Tắt xi nhan",
    "Mở cửa lái", "Đóng cửa lái", "Mở cửa phụ", "Đóng cửa phụ",
    "Mở cửa sau trái", "Mở cửa sau phải", "Mở cốp", "Đóng cốp",
    "Khóa xe", "Mở khóa", "Bật đèn pha", "Tắt đèn pha",
    "Vào số R", "Ra số R", "Đánh lái", "Khác",
    "Nổ máy", "Tắt máy", "Bắt đầu chạy", "Dừng hẳn",
    "Đạt 20 km/h", "Đạt 40 km/h", "Đạt 60 km/h", "Đạt 80 km/h",
    "Tăng ga mạnh", "Phanh", "Chạy đều", "Chụp đồng hồ"
)

@Composable
fun DiagTab(skin: Skin) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val rec by DiagLog.recording.collectAsState()
    val sniffOn by DiagLog.sniff.collectAsState()
    val ac by ClimateService.ac.collectAsState()
    // Seeded with a snapshot so the table is filled on the first frame, before the polling loop
    // has run.
    var rows by remember { mutableStateOf(DiagLog.snapshot()) }
    var stats by remember { mutableStateOf("") }
    // msgState, fwMsgState and fwBusyState are kept as MutableState objects as well as delegated
    // vars, so they can be passed to the suspend helpers and updated after the click handler has
    // returned.
    val msgState = remember { mutableStateOf("") }
    var msg by msgState
    var sniffId by remember { mutableStateOf("") }
    var onlyChanged by remember { mutableStateOf(false) }
    val fwMsgState = remember { mutableStateOf("") }
    val fwBusyState = remember { mutableStateOf(false) }
    var fwMsg by fwMsgState
    var fwBusy by fwBusyState

    // Polls DiagLog twice a second for the table and stats. The loop is cancelled at delay when
    // the tab leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            rows = DiagLog.snapshot()
            // rows.size is the number of distinct IDs in the current snapshot.
            stats = "${DiagLog.lines} dòng · ${DiagLog.canFrames} khung CAN · ${rows.size} ID · ${DiagLog.sizeKb()} KB"
            delay(500)
        }
    }

    // A null URI means the user backed out of the picker, so nothing is saved and nothing is
    // exported.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // The persistable read and write grant lets later sessions write to the same tree without
        // opening the picker again. The export button checks for exactly this grant.
        ctx.contentResolver.takePersistableUriPermission(uri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        prefs(ctx).edit().putString(PREF_TREE, uri.toString()).apply()
        // Chọn xong là chạy luôn, khỏi bấm lại Xuất.
        scope.launch { exportPickedUri(ctx, uri, msgState) }
    }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Section(skin, "Ghi log")
            // rec holds the current recording name, or null when not recording. It drives both the
            // label and the color of the dot.
            RowShell(skin, if (rec != null) "Đang ghi: $rec" else "Chưa ghi", {
                Dot(if (rec != null) Color(0xFFE06060) else skin.faint)
            })
            if (rec != null) Text(stats, color = skin.muted, fontSize = 13.sp)
            ToggleRow(skin, "Ghi mọi thứ qua USB ra file", rec != null) {
                if (it) DiagLog.start(ctx) else DiagLog.stop()
            }
            if (!ac.connected) Text("Chưa nối được Mega qua USB, log sẽ trống. Xem tab Kết nối.",
                color = Color(0xFFE06060), fontSize = 13.sp)

            Section(skin, "Nghe CAN trên Mega")
            // The general toggle passes "0" as the ID, while the single-ID button below passes the
            // typed ID.
            ToggleRow(skin, if (sniffOn) "Đang nghe (tự tắt sau 15 phút)" else "Nghe mọi khung CAN",
                sniffOn) { ClimateService.sniff(ctx, it, "0") }
            RowShell(skin, "Chỉ nghe một ID (hex)", {
                BasicTextField(sniffId,
                    { v -> sniffId = v.filter { it.isLetterOrDigit() }.take(3).uppercase() },
                    Modifier.width(70.dp).clip(RoundedCornerShape(8.dp))
                        .background(skin.btnOff).padding(horizontal = 10.dp, vertical = 6.dp),
                    textStyle = TextStyle(color = skin.ink, fontSize = 18.sp,
                        fontFamily = FontFamily.Monospace),
                    singleLine = true,
                    cursorBrush = SolidColor(skin.btnOn))
                Box(Modifier.width(10.dp))
                // Does nothing while the field is empty.
                Btn(skin, "Nghe") { if (sniffId.isNotEmpty()) ClimateService.sniff(ctx, true, sniffId) }
            })
            Text("Xe gửi rất nhiều khung, Mega in không kịp sẽ bỏ sót và điều hòa có thể phản hồi chậm hơn lúc đang nghe. Chỉ nghe khi xe đứng yên, xong thì tắt. Khi đã biết ID, nghe riêng ID đó sẽ không sót.",
                color = skin.muted, fontSize = 13.sp)

            Section(skin, "Đánh dấu (bấm ngay trước khi làm trên xe)")
            MARKS.chunked(4).forEach { group ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    group.forEach { label ->
                        Box(Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(10.dp))
                            .background(skin.pill).clickable {
                                // Tapping a mark starts recording first if it is off, so the mark
                                // is written into a log. The index returned by mark is shown in
                                // the message line.
                                if (rec == null) DiagLog.start(ctx)
                                val idx = DiagLog.mark(label)
                                msg = "Đã đánh dấu #$idx: $label"
                            },
                            contentAlignment = Alignment.Center) {
                            Text(label, color = skin.ink, fontSize = 13.sp, maxLines = 1)
                        }
                    }
                }
            }

            Section(skin, "Sao lưu firmware của dưỡng")
            ActionRow(skin, "Đọc firmware + cài đặt trong Mega ra file (khoảng 1 phút, chỉ đọc, không ghi gì)",
                if (fwBusy) "Đang đọc…" else "Sao lưu") {
                // Taps during a read are ignored. fwBusy is set before the launch, so a fast
                // second tap already sees it.
                if (!fwBusy) {
                    fwBusy = true; fwMsg = "Bắt đầu…"
                    // backupFirmwareToUsb clears `fwBusy` only when the read ends, so the button
                    // stays in "Đang đọc…" for the whole read.
                    scope.launch { backupFirmwareToUsb(ctx, fwMsgState, fwBusyState) }
                }
            }
            Text("Trong lúc đọc, Mega khởi động lại và điều hòa trên app tạm không cập nhật; xong thì tự chạy lại bình thường. Không tắt xe hay rút USB khi đang đọc.",
                color = skin.muted, fontSize = 13.sp)
            if (fwMsg.isNotEmpty()) Text(fwMsg, color = skin.link, fontSize = 13.sp,
                fontFamily = FontFamily.Monospace)

            Section(skin, "Xuất log")
            ActionRow(skin, "Dừng ghi và chép log ra USB (chọn ổ USB lần đầu)", "Xuất") {
                // granted is true only when a saved URI exists and a persisted grant for that same
                // URI includes write, which also makes saved!! non-null. Otherwise the picker
                // opens, and its callback runs the export.
                val saved = prefs(ctx).getString(PREF_TREE, null)?.let { Uri.parse(it) }
                val granted = saved != null && ctx.contentResolver.persistedUriPermissions
                    .any { it.uri == saved && it.isWritePermission }
                if (granted) scope.launch { exportSavedUri(ctx, saved!!, msgState) } else picker.launch(null)
            }
            // Opens the picker even when a grant exists. The callback overwrites the saved URI and
            // exports right away.
            ActionRow(skin, "Chọn lại ổ / thư mục USB", "Chọn") { picker.launch(null) }
            ActionRow(skin, "Xóa log cũ trên màn (đã chép ra USB)", "Xóa") {
                // deleteOld returns the number of files removed, which is shown in the message.
                val n = DiagLog.deleteOld(ctx); msg = "Đã xóa $n file"
            }
            if (msg.isNotEmpty()) Text(msg, color = skin.link, fontSize = 14.sp)
            Text("Log nằm trong ${DiagLog.dir(ctx).absolutePath}", color = skin.muted, fontSize = 12.sp)
        }

        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Section(skin, "Bảng ID (đỏ = vừa đổi, cam = khác mốc)")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are compared against this baseline through differsFromBaseline, which
                // drives the orange color and the filter below.
                Btn(skin, "Đặt mốc") { DiagLog.setBaseline(); msg = "Đã đặt mốc so sánh" }
                Btn(skin, if (onlyChanged) "Hiện tất cả" else "Chỉ ID khác mốc") { onlyChanged = !onlyChanged }
                Btn(skin, "Xóa bảng") { DiagLog.clearTable() }
            }
            Text("Đặt mốc, làm thao tác trên xe, rồi xem dòng nào chuyển cam. Bấm nút đánh dấu cũng tự đặt mốc.",
                color = skin.muted, fontSize = 12.sp)
            // Read once per composition, so every row is compared against the same instant.
            val now = System.currentTimeMillis()
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .background(skin.pill).padding(10.dp)) {
                // With onlyChanged on, only rows that differ from the baseline are listed. If none
                // do, the placeholder below is shown.
                val shown = if (onlyChanged) rows.filter { it.differsFromBaseline } else rows
                if (shown.isEmpty()) Text(
                    if (sniffOn) "Đang chờ khung CAN…" else "Bật \"Nghe mọi khung CAN\" để thấy ID.",
                    color = skin.muted, fontSize = 12.sp)
                shown.forEach { r ->
                    val justNow = now - r.lastChange < 1500 && r.changes > 0
                    val color = when {
                        justNow -> Color(0xFFE06060)
                        r.differsFromBaseline -> Color(0xFFE09040)
                        else -> skin.ink
                    }
                    // %03X pads the ID to three uppercase hex digits, so 0x1A prints as 01A. Data
                    // is left-aligned in 24 columns and count in 5, so the columns line up in the
                    // monospace font.
                    val line = "%03X  %d  %-24s ×%-5d đổi %d".format(
                        r.id, r.len, r.data, r.count, r.changes)
                    Text(line, color = color, fontSize = 13.sp, fontFamily = FontFamily.Monospace,
                        maxLines = 1)
                }
            }
        }
    }
}

/**
 * Filled button with a white label, used for the listen and table controls.
 */
@Composable private fun Btn(skin: Skin, s: String, onClick: () -> Unit) {
    Box(Modifier.height(36.dp).clip(RoundedCornerShape(10.dp)).background(skin.btnOn)
        .clickable(onClick = onClick).padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
        Text(s, color = Color.White, fontSize = 14.sp)
    }
}
/**
 * RoundedCornerShape(50) means a 50 percent corner, so the 10 dp box draws as a circle.
 */
@Composable private fun Dot(color: Color) =
    Box(Modifier.width(10.dp).height(10.dp).clip(RoundedCornerShape(50)).background(color))

/**
 * `PREF_TREE` lives in this file and is shared between the export button and the picker callback.
 */
private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences("lux_prefs", Context.MODE_PRIVATE)
// Chép ở IO để không đứng UI, và chặn bấm lần hai khi đang chép.
internal suspend fun export(ctx: Context, tree: Uri): String {
    // Returns a message instead of waiting or throwing, so the caller can simply show it.
    if (exporting) return "Đang chép, chờ chút…"
    exporting = true
    // Tắt nghe CAN và dừng ghi trước khi chép.
    if (DiagLog.sniff.value) ClimateService.sniff(ctx, false)
    DiagLog.stop()
    // Only the copy runs on Dispatchers.IO. The resulting string is returned to the caller's
    // context.
    return withContext(Dispatchers.IO) {
        try {
            val r = DiagLog.exportTo(ctx, tree)
            // files == 0 means nothing new was copied because the tree already held every file,
            // and those files are counted in skipped.
            if (r.files == 0) {
                "USB đã có đủ ${r.skipped} file, không cần chép thêm. Có thể tháo USB."
            } else {
                "Đã chép ${r.files} file (${r.kb} KB) ra USB, ${r.skipped} file đã có sẵn. Có thể tháo USB."
            }
        } catch (e: Exception) {
            "Chép lỗi: ${e.message}. Thử Chọn lại ổ USB."
        } finally {
            // Runs on success and on exception alike, so the next tap can export again.
            exporting = false
        }
    }
}

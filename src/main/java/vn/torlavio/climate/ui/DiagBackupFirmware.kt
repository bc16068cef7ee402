package vn.torlavio.climate.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import vn.torlavio.climate.diag.DiagLog
import vn.torlavio.climate.service.ClimateService

/**
 * Sao lưu firmware đang chạy trên Mega, báo tiến trình qua [backupMsg].
 */
internal suspend fun backupFirmwareToUsb(ctx: Context, backupMsg: MutableState<String>, backingUp: MutableState<Boolean>) {
    try {
        if (DiagLog.recording.value == null) {
            DiagLog.start(ctx)   // chưa ghi diag thì mở session mới
        }
        // Each progress message from the backup replaces backupMsg, so only the latest shows.
        val md5 = ClimateService.backupFirmware(ctx) { backupMsg.value = it }
        backupMsg.value = "$md5\nXong. Bấm Xuất để chép ra USB."
    } catch (e: Exception) {
        backupMsg.value = "Sao lưu lỗi: ${e.message}. Rút cắm lại USB của Mega rồi thử lại."
    }
    // Reached after success or any caught Exception, so the busy flag clears either way.
    backingUp.value = false
}

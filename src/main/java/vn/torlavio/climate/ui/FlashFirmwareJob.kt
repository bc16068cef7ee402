package vn.torlavio.climate.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import vn.torlavio.climate.service.ClimateService

// Flashes new firmware and reports progress and the outcome through the settings
// screen's message state, then clears the flashing flag.
internal class FlashFirmwareJob(
    private val ctx: Context,
    private val bytes: ByteArray,
    private val tech: Boolean,
    private val msgState: MutableState<String>,
    private val flashingState: MutableState<Boolean>,
) {
    // Technical users see the raw result or error; everyone else gets a plain message.
    suspend fun run() {
        msgState.value = try {
            // The callback replaces the message with each progress text as it arrives. The final
            // result below overwrites the last of these, so it must stay after this call.
            val r = ClimateService.flashFirmware(ctx, bytes) { n -> msgState.value = n }
            if (tech) r else "Cập nhật xong. Dưỡng đã chạy bản mới."
        } catch (e: Exception) {
            if (tech) "Nạp lỗi: ${e.message}. Rút cắm lại USB rồi thử lại; nếu Mega không khởi động, nạp lại bằng ArduinoDroid."
            else "Cập nhật chưa xong (${e.message}). Rút cắm lại dây USB của dưỡng rồi bấm Cập nhật lại. Vẫn lỗi thì gọi 0900 000 000."
        }
        // The flag is cleared after the final message is set, on success and on a caught failure
        // alike.
        flashingState.value = false
    }
}

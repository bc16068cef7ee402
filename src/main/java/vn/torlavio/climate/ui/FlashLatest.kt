/*
 * Fetches the newest server firmware for this board and stages it for flashing. It registers the
 * board id, asks for the latest build, and then either explains a denial by status or downloads
 * the image. Any exception becomes a retry message, and busy is cleared afterwards.
 */
package vn.torlavio.climate.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import vn.torlavio.climate.net.LuxApi
import vn.torlavio.climate.service.ClimateService

suspend fun flashLatest(
    ctx: Context, msg: MutableState<String>, hex: MutableState<ByteArray?>,
    hexName: MutableState<String>, confirm: MutableState<Boolean>, busy: MutableState<Boolean>,
) {
    try {
        val id = ClimateService.boardId(ctx)
        LuxApi.register(ctx, id)
        when (val l = LuxApi.latest(id)) {
            is LuxApi.Latest.Denied -> msg.value = when (l.status) {
                "blocked" -> "Dưỡng này đã bị khoá cập nhật. Gọi hoặc Zalo 0900 000 000, kèm mã: $id"
                "unregistered" -> "Chưa có bản cập nhật nào. Thử lại sau."
                else -> "Dưỡng chưa được kích hoạt. Gửi mã dưới đây qua Zalo 0900 000 000 để kích hoạt, rồi bấm Cập nhật lại:\n$id"
            }
            is LuxApi.Latest.Ready -> {
                msg.value = "Đang tải bản ${l.fw.version}…"
                val bytes = LuxApi.download(l.fw)
                hex.value = bytes
                // With version 2.1 and empty notes this gives "server v2.1"; non-empty notes are
                // added after a dash.
                hexName.value = "server v" + l.fw.version + (if (l.fw.notes.isNotEmpty()) " — " + l.fw.notes else "")
                msg.value = "Đã tải bản ${l.fw.version}."
                // confirm is set only after hex and hexName are filled, so anything reacting to
                // confirm sees the new image.
                confirm.value = true
            }
        }
    } catch (e: Exception) {
        msg.value = "Không kiểm tra được bản mới (${e.message}). Kiểm tra mạng rồi thử lại."
    }
    busy.value = false
}

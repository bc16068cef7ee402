/*
 * Collects the device log and uploads it under the board id. It sets msg to a success or error
 * text, then clears busy.
 */
package vn.torlavio.climate.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import vn.torlavio.climate.net.LuxApi
import vn.torlavio.climate.service.ClimateService

suspend fun uploadFlashLog(ctx: Context, msg: MutableState<String>, busy: MutableState<Boolean>) {
    msg.value = try {
        // Only log collection is moved to the IO dispatcher; the upload call runs in the caller's
        // context.
        val txt = withContext(Dispatchers.IO) { ClimateService.collectLog(ctx) }
        LuxApi.uploadLog(ctx, ClimateService.boardId(ctx), txt)
        "Đã gửi. Gọi hoặc Zalo 0900 000 000 kèm mã board để được hỗ trợ."
    } catch (e: Exception) {
        "Gửi không được (" + e.message + "). Kiểm tra mạng rồi thử lại."
    }
    // busy is cleared after try/catch, whether the upload worked or failed.
    busy.value = false
}

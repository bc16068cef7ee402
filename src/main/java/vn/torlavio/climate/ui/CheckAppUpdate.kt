/*
 * Asks UpdateCheck for a manual check, turns each result into a Vietnamese status message in note,
 * then sets checking back to false.
 */
package vn.torlavio.climate.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import vn.torlavio.climate.net.UpdateCheck

suspend fun checkAppUpdate(ctx: Context, note: MutableState<String>, checking: MutableState<Boolean>) {
    // This when has no else branch, so a new Result case will not compile until it gets a message
    // here.
    note.value = when (val r = UpdateCheck.manual(ctx)) {
        is UpdateCheck.Result.Newer -> "Có bản " + r.release.version + ": bấm Tải về ở dải thông báo phía dưới."
        UpdateCheck.Result.UpToDate -> "Bạn đang dùng bản mới nhất."
        UpdateCheck.Result.Offline -> "Không kiểm tra được: màn chưa có mạng. App vẫn dùng bình thường."
    }
    checking.value = false
}

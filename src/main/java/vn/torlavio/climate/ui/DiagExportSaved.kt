/*
 * Runs export on an already saved Uri; its returned text replaces msg.
 */
package vn.torlavio.climate.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun exportSavedUri(ctx: Context, saved: Uri, msg: MutableState<String>) {
    msg.value = export(ctx, saved)
}

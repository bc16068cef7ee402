/*
 * Runs export on a picked Uri and stores its returned message in msg.
 */
package vn.torlavio.climate.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun exportPickedUri(ctx: Context, uri: Uri, msg: MutableState<String>) {
    msg.value = export(ctx, uri)
}

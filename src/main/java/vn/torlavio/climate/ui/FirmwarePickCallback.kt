/*
 * Wraps the context and UI states into a callback that passes each picked Uri to handlePickedFile.
 */
package vn.torlavio.climate.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

/**
 * Because it implements (Uri) -> Unit, an instance can go wherever a plain Uri callback is
 * expected.
 */
class FirmwarePickCallback(
    private val context: Context,
    private val msg: MutableState<String>,
    private val hex: MutableState<ByteArray?>,
    private val hexName: MutableState<String>,
    private val confirm: MutableState<Boolean>,
) : (Uri) -> Unit {
    override fun invoke(uri: Uri) {
        handlePickedFile(context, msg, hex, hexName, confirm, uri)
    }
}

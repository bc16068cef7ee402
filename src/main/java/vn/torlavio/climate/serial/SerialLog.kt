/*
 * Keeps the 60 newest timestamped serial messages and publishes them as a read-only StateFlow, so
 * observers receive every new list.
 */
package vn.torlavio.climate.serial

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Nhật ký USB-Serial, giữ 60 dòng mới nhất. */
object SerialLog {
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines

    fun add(msg: String) {
        val t = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        // Assigns a new list so the StateFlow emits it; takeLast then drops the oldest lines
        // beyond 60.
        _lines.value = (_lines.value + "$t  $msg").takeLast(60)
    }
}

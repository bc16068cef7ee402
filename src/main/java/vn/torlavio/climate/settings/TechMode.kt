package vn.torlavio.climate.settings

import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Khoá mục nâng cao của dưỡng. Mật khẩu 8 số tính từ giờ hiện tại của máy (theo phút), nên mỗi
 * mật khẩu chỉ dùng được trong phút đó.
 */
object TechMode {
    private val _unlocked = MutableStateFlow(false)
    val unlocked: StateFlow<Boolean> = _unlocked

    /** Mở khoá khi [pin] đúng mật khẩu của phút hiện tại. */
    fun unlock(pin: String): Boolean {
        val ok = pin.length == 8 && pin == code(Calendar.getInstance())
        if (ok) _unlocked.value = true
        return ok
    }

    fun lock() { _unlocked.value = false }

    private fun code(now: Calendar): String {
        val stamp = now.get(Calendar.YEAR) * 100_000_000L + (now.get(Calendar.MONTH) + 1) * 1_000_000L +
            now.get(Calendar.DAY_OF_MONTH) * 10_000L + now.get(Calendar.HOUR_OF_DAY) * 100L +
            now.get(Calendar.MINUTE)
        return "%08d".format((stamp * 7919 + 104_729) % 100_000_000)
    }
}

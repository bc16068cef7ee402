package vn.torlavio.climate.net

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Kiểm tra bản mới của ứng dụng.
 */
object UpdateCheck {
    private const val FILE = "lux_update"
    /**
     * 6 × 3,600,000 = 21,600,000 ms, six hours.
     */
    private const val EVERY_MS = 6 * 3_600_000L

    private val _available = MutableStateFlow<LuxApi.AppRelease?>(null)
    val available: StateFlow<LuxApi.AppRelease?> = _available

    private fun sharedPrefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** Tự kiểm tra, tối đa mỗi EVERY_MS một lần. Không mạng thì thôi, lần sau. */
    suspend fun auto(ctx: Context) {
        val sp = sharedPrefs(ctx)
        // With no stored "last" the default 0 always lets the first check through.
        if (System.currentTimeMillis() - sp.getLong("last", 0) < EVERY_MS) return
        val r = check(ctx)
        // Bản đã bỏ qua thì không nhắc lại.
        if (r is Result.Newer && r.release.version != sp.getString("skip", null))
            _available.value = r.release
    }

    /** Kiểm tra tay. Bản đã bỏ qua vẫn được nhắc lại. */
    suspend fun manual(ctx: Context): Result {
        // Ignores both the interval and "skip", but still resets "last" through check.
        val r = check(ctx)
        if (r is Result.Newer) _available.value = r.release
        return r
    }

    private suspend fun check(ctx: Context): Result {
        val rel = LuxApi.latestApp() ?: return Result.Offline
        // "last" is stored only after a successful fetch, so an offline attempt does not start the
        // six-hour wait.
        sharedPrefs(ctx).edit().putLong("last", System.currentTimeMillis()).apply()
        val mine = LuxApi.appVersion(ctx)
        return if (LuxApi.isNewer(rel.version, mine)) Result.Newer(rel)
        else Result.UpToDate
    }

    /** Bỏ qua bản đang nhắc: nhớ phiên bản để lần tự kiểm tra sau không nhắc lại bản ấy. */
    fun skip(ctx: Context) {
        _available.value?.let {
            sharedPrefs(ctx).edit().putString("skip", it.version).apply()
        }
        _available.value = null
    }

    fun dismiss() { _available.value = null }

    sealed class Result {
        data class Newer(val release: LuxApi.AppRelease) : Result()
        object Offline : Result()
        object UpToDate : Result()
    }
}

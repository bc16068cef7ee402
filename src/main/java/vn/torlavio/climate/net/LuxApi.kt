package vn.torlavio.climate.net

import android.content.Context
import android.content.pm.PackageManager
import android.provider.Settings
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client tới Lux server. Xác thực bằng serial, không token.
 * Mọi lệnh gọi chạy IO dispatcher; lỗi = IOException kèm thông điệp
 * tiếng Việt để UI hiện thẳng.
 */
object LuxApi {

    /** Server address; the system property `lux.base` points runs and tests at another server. */
    val BASE: String = System.getProperty("lux.base") ?: "https://lux.example"
    val DOWNLOAD_URL = "$BASE/download/app"

    sealed class Latest {
        data class Ready(val fw: Firmware) : Latest()
        data class Denied(val status: String, val message: String) : Latest() // pending/unregistered/...
    }

    data class Firmware(
        val version: String,
        val url: String,
        val sha256: String,
        val sig: String,
        val size: Int,
        val notes: String
    )

    /** android_id của máy, hoặc "unknown" nếu không có. */
    fun deviceId(ctx: Context): String =
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"

    fun boardId(ctx: Context, usbSerial: String?): String =
        if (!usbSerial.isNullOrBlank()) "USB-$usbSerial" else "DEV-${deviceId(ctx)}"

    /** Chữ ký APK (băm SHA-256) gửi kèm khi đăng ký; lỗi → chuỗi rỗng. */
    fun appSig(ctx: Context): String {
        return try {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val sig = pi.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray() ?: ByteArray(0)
            sha256Hex(sig)
        } catch (_: Exception) { "" }
    }

    fun appVersion(ctx: Context): String =
        try { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "?" } catch (_: Exception) { "?" }

    // GET /api/firmware/latest?serial&channel
    suspend fun latest(board: String, channel: String = "stable"): Latest = withContext(Dispatchers.IO) {
        val (code, text) = http("GET", "$BASE/api/firmware/latest?serial=${enc(board)}&channel=${enc(channel)}")
        val json = JSONObject(text)
        when (code) {
            200 -> {
                val fw = Firmware(
                    json.getString("version"), json.getString("url"), json.getString("sha256"),
                    json.getString("sig"), json.optInt("size"), json.optString("notes")
                )
                Latest.Ready(fw)
            }
            403 -> Latest.Denied(json.optString("status", "pending"), json.optString("error", "chưa được cấp phép"))
            404 -> Latest.Denied("unregistered", json.optString("error", ""))
            else -> throw IOException(json.optString("error", "server lỗi $code"))
        }
    }

    // POST /api/register  (đăng ký + báo nhận dạng) → status (mặc định pending)
    suspend fun register(ctx: Context, board: String): String = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("serial", board)
            .put("appVersion", appVersion(ctx))
            .put("deviceId", deviceId(ctx))
            .put("appSig", appSig(ctx))
            .toString().toByteArray(Charsets.UTF_8)
        val (code, text) = http("POST", "$BASE/api/register", body, "application/json")
        val json = JSONObject(text)
        if (code != 200) throw IOException(json.optString("error", "server lỗi $code"))
        json.optString("status", "pending")
    }

    // GET bản app mới nhất — không cần serial.
    // Lỗi/không có → null.
    suspend fun latestApp(timeoutMs: Int = 5_000): AppRelease? = withContext(Dispatchers.IO) {
        try {
            val (code, text) = http("GET", "$BASE/api/app/latest", timeoutMs = timeoutMs)
            if (code != 200) return@withContext null
            val j = JSONObject(text)
            val ver = j.optString("version").trim()
            if (ver.isEmpty()) null else AppRelease(ver, j.optString("notes"), j.optLong("size"))
        } catch (_: Exception) { null }   // offline / server lỗi → bỏ qua
    }

    data class AppRelease(val version: String, val notes: String, val size: Long)

    /** So hai phiên bản theo từng phần số: true nếu `remote` mới hơn `local`. */
    fun isNewer(remote: String, local: String): Boolean {
        val r = remote.split('.').map { it.toIntOrNull() ?: 0 }
        val l = local.split('.').map { it.toIntOrNull() ?: 0 }
        val n = maxOf(r.size, l.size)
        for (i in 0 until n) {
            val a = r.getOrElse(i) { 0 }; val b = l.getOrElse(i) { 0 }
            if (a != b) return a > b
        }
        return false
    }

    // GET file firmware về byte[]. Bắt buộc https + kiểm toàn vẹn SHA-256 + chữ ký số.
    // Cả SHA + chữ ký đều phải khớp mới nhận — bác bỏ package tải sai/bị sửa giữa đường.
    suspend fun download(fw: Firmware): ByteArray = withContext(Dispatchers.IO) {
        if (!fw.url.startsWith("https://")) throw IOException("URL firmware không an toàn")
        val conn = (URL(fw.url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 30_000
        }
        try {
            if (conn.responseCode != 200) throw IOException("${conn.responseCode}")
            val data = conn.inputStream.use { it.readBytes() }
            if (!verify(data, fw.sha256, fw.sig)) {
                throw IOException("firmware không đúng chữ ký, không nạp")
            }
            data
        } finally {
            conn.disconnect()
        }
    }

    // ---- Toàn vẹn + chữ ký ----
    // Khóa công khai (Base64, X.509) dùng mặc định khi kiểm chữ ký.
    const val PUBLIC_KEY = ""

    fun sha256Hex(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    fun verify(data: ByteArray, sha256: String, sigB64: String, publicKeyB64: String = PUBLIC_KEY): Boolean {
        if (!sha256Hex(data).equals(sha256, ignoreCase = true)) return false   // tải lỗi / bị sửa
        return try {
            val decoder = Base64.getDecoder()
            val pub = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(decoder.decode(publicKeyB64)))
            java.security.Signature.getInstance("SHA256withRSA").run {
                initVerify(pub); update(data); verify(decoder.decode(sigB64))
            }
        } catch (_: Exception) { false }
    }

    // POST một log (text) lên server → trả tên file trên máy chủ.
    suspend fun uploadLog(ctx: Context, board: String, text: String): String = withContext(Dispatchers.IO) {
        val url = "$BASE/api/logs?serial=${enc(board)}&app=${enc(appVersion(ctx))}"
        val (code, body) = http("POST", url, text.toByteArray(Charsets.UTF_8), "text/plain; charset=utf-8")
        val j = JSONObject(body)
        if (code != 200) throw IOException(j.optString("error", "server lỗi $code"))
        j.optString("file")
    }

    // ---- helpers ----
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    // Trả về JSON của server kể cả khi tầng HTTP báo lỗi — để UI đọc được "error" thân thiện
    // (không phải IOException thô).
    private fun http(method: String, url: String, body: ByteArray? = null, contentType: String? = null, timeoutMs: Int = 15_000): Pair<Int, String> {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = timeoutMs
            readTimeout = timeoutMs * 2
            if (body != null) {
                doOutput = true
                setRequestProperty("Content-Type", contentType ?: "application/octet-stream")
            }
        }
        try {
            if (body != null) conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "{}"
            // Nội dung không phải JSON (vd. trang lỗi HTML) →
            // gói lại thành thông điệp thân thiện thay vì để lỗi phân tích JSON ra UI.
            val json = if (text.trimStart().startsWith("{")) text
                       else """{"error":"server trả lời lạ ($code)"}"""
            return code to json
        } catch (e: IOException) {
            throw IOException("không kết nối được server: ${e.message}")
        } finally {
            conn.disconnect()
        }
    }
}

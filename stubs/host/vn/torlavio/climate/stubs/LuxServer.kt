// Stand-in for the Lux server: an HTTP server on 127.0.0.1 (at the address the `lux.base`
// setting names) with LuxApi's routes. Board activation is a licence check and stays refused:
// register answers pending and firmware/latest 403 pending, always.
package vn.torlavio.climate.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject

object LuxServer {
    class Release(val version: String, val notes: String, val apk: ByteArray)

    /** The app release offered at /api/app/latest and /download/app; none until given. */
    @Volatile var release: Release? = null
    /** Uploaded logs: file name and text. */
    val logs = CopyOnWriteArrayList<Pair<String, String>>()
    /** Boards that asked to register. */
    val registered = CopyOnWriteArrayList<String>()

    private val server: HttpServer

    init {
        val set = System.getProperty("lux.base")
        val port = set?.let { URI(it).port } ?: 0
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        if (set == null) System.setProperty("lux.base", "http://127.0.0.1:${server.address.port}")
        server.createContext("/") { ex -> try { route(ex) } finally { ex.close() } }
        server.start()
    }

    /** Starts the server once; later calls do nothing. */
    fun start() = Unit

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to java.net.URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val rel = release
        when {
            path == "/api/register" && ex.requestMethod == "POST" -> {
                registered += JSONObject(body).optString("serial")
                json(ex, 200, JSONObject().put("status", "pending"))
            }
            path == "/api/firmware/latest" ->
                json(ex, 403, JSONObject().put("status", "pending").put("error", "Dưỡng chưa được kích hoạt"))
            path == "/api/app/latest" && rel != null -> json(ex, 200, JSONObject()
                .put("version", rel.version).put("notes", rel.notes).put("size", rel.apk.size))
            path == "/download/app" && rel != null -> reply(ex, 200, "application/vnd.android.package-archive", rel.apk)
            path == "/api/logs" && ex.requestMethod == "POST" -> {
                val name = "log_${logs.size + 1}_${query["serial"].orEmpty().replace(Regex("[^A-Za-z0-9-]"), "")}.txt"
                logs += name to body
                json(ex, 200, JSONObject().put("file", name))
            }
            else -> json(ex, 404, JSONObject().put("error", "không có"))
        }
    }

    private fun json(ex: HttpExchange, code: Int, j: JSONObject) =
        reply(ex, code, "application/json; charset=utf-8", j.toString().toByteArray())

    private fun reply(ex: HttpExchange, code: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

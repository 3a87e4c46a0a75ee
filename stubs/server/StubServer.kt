// Stand-in for the app's HTTP server (api/app/v1/..., api/app/v2/...): a small working replacement on
// the JDK's HttpServer with an in-memory Store and a seed data file. Not the real service.
package stubs.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.concurrent.Executors

/** A refusal that the app reads from the envelope's code and msg. */
class ApiError(val code: String, msg: String) : Exception(msg)

/** One request: its path, the merged JSON body / form / query fields and its headers. */
class Call(val path: String, val body: JsonObject, private val headers: Map<String, String>, val host: String) {
    fun header(name: String): String = headers[name.lowercase()].orEmpty()
    fun has(key: String) = body.has(key) && !body.get(key).isJsonNull
    fun str(key: String, default: String = ""): String = body.get(key)?.takeUnless { it.isJsonNull }?.let {
        if (it.isJsonPrimitive) it.asString else it.toString()
    } ?: default
    fun int(key: String, default: Int = 0): Int = str(key).toDoubleOrNull()?.toInt() ?: default
    fun bool(key: String, default: Boolean = false): Boolean = if (has(key)) str(key).let { it == "true" || it == "1" } else default
    fun list(key: String): List<String> = body.get(key)?.takeIf { it.isJsonArray }?.asJsonArray
        ?.map { if (it.isJsonPrimitive) it.asString else it.toString() }
        ?: str(key).split(',').map { it.trim() }.filter { it.isNotEmpty() }
    fun ints(key: String): List<Int> = list(key).mapNotNull { it.toDoubleOrNull()?.toInt() }
    fun obj(key: String): JsonObject? = body.get(key)?.takeIf { it.isJsonObject }?.asJsonObject
}

typealias Handler = (Call) -> Any?

class StubServer(seedPath: String = "stubs/server/seed.json") {
    val store = Store(JsonParser.parseString(File(seedPath).readText()).asJsonObject)
    private val routes = HashMap<String, Handler>()
    private var http: HttpServer? = null

    init {
        registerUserApi(store, routes)
        registerPracticeApi(store, routes)
        registerPlanApi(store, routes)
        registerMiscApi(store, routes)
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. Returns the port in use. */
    fun start(port: Int = 0): Int {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        server.createContext("/") { handle(it) }
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.start()
        http = server
        return server.address.port
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    /** The headers of the last request on each path, for tests. */
    val headersByPath = java.util.concurrent.ConcurrentHashMap<String, Map<String, String>>()

    /** The sign-in code last issued for [phone], for tests (the stand-in sends no SMS). */
    fun lastCodeFor(phone: String): String? = store.lastCodeFor(phone)

    private fun handle(ex: HttpExchange) {
        try {
            // The base URL may carry a prefix (".../studyapi/"): drop leading segments until a route matches.
            var path = ex.requestURI.path.trimStart('/')
            while (path !in routes && !path.startsWith("media/") && path.contains('/')) path = path.substringAfter('/')
            if (path.startsWith("media/speech/")) return send(ex, 200, silentWav(), "audio/wav")
            if (path == "media/app.apk") return send(ex, 200, updatePackage(), "application/vnd.android.package-archive")
            val route = routes[path] ?: return send(ex, 404, """{"code":"404","msg":"no such path"}""".toByteArray(), JSON)
            val headers = ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.firstOrNull().orEmpty() }
            headersByPath[path] = headers
            val call = Call(path, readBody(ex), headers, ex.requestHeaders.getFirst("Host") ?: "127.0.0.1")
            val envelope = JsonObject()
            try {
                val (data, badges) = synchronized(store) {
                    try { route(call) to store.takeNewBadges() } finally { store.takeNewBadges() }
                }
                envelope.addProperty("code", 200)
                envelope.addProperty("success", true)
                envelope.addProperty("msg", "success")
                envelope.add("data", gson.toJsonTree(data) ?: JsonNull.INSTANCE)
                badges?.let { envelope.add("extra", JsonObject().apply { addProperty("type", "badge"); add("data", gson.toJsonTree(it)) }) }
            } catch (e: ApiError) {
                envelope.addProperty("code", e.code.toIntOrNull() ?: 500)
                envelope.addProperty("success", false)
                envelope.addProperty("msg", e.message)
                envelope.add("data", JsonNull.INSTANCE)
            }
            envelope.addProperty("serverDate", LocalDate.now().toString())
            send(ex, 200, gson.toJson(envelope).toByteArray(), JSON)
        } catch (e: Exception) {
            System.err.println("stub server: ${e.stackTraceToString()}")
            send(ex, 500, """{"code":"500","msg":"${e.javaClass.simpleName}"}""".toByteArray(), JSON)
        }
    }

    private fun readBody(ex: HttpExchange): JsonObject {
        val out = JsonObject()
        ex.requestURI.rawQuery?.let { formInto(it, out) }
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8).trim()
        when {
            text.startsWith("{") -> JsonParser.parseString(text).asJsonObject.entrySet().forEach { out.add(it.key, it.value) }
            text.isNotEmpty() && !text.startsWith("--") -> formInto(text, out)
        }
        return out
    }

    private fun formInto(text: String, out: JsonObject) = text.split('&').filter { it.isNotEmpty() }.forEach {
        val (k, v) = it.split('=', limit = 2).let { p -> p[0] to p.getOrElse(1) { "" } }
        out.addProperty(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"))
    }

    private fun send(ex: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    /** A short silent mono WAV: the stand-in has no speech synthesis, so every clip is silence. */
    private fun silentWav(): ByteArray {
        val samples = 1600
        val b = java.nio.ByteBuffer.allocate(44 + samples * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        b.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(16000).putInt(32000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(samples * 2)
        return b.array()
    }

    /** The update package that update/check offers: the stand-in has no build of the app, so a small zip naming the version. */
    private fun updatePackage(): ByteArray = java.io.ByteArrayOutputStream().also { out ->
        java.util.zip.ZipOutputStream(out).use { zip ->
            zip.putNextEntry(java.util.zip.ZipEntry("version.txt"))
            zip.write(store.seed.getAsJsonObject("latestVersion").s("name").toByteArray())
        }
    }.toByteArray()

    companion object {
        const val JSON = "application/json; charset=utf-8"
        val gson: Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    }
}

/** Builds a JSON-ready map, leaving nothing out (nulls included). */
fun obj(vararg pairs: Pair<String, Any?>): MutableMap<String, Any?> = linkedMapOf(*pairs)

fun JsonElement?.s(key: String, default: String = ""): String =
    (this as? JsonObject)?.get(key)?.takeUnless { it.isJsonNull }?.asString ?: default

fun JsonElement?.i(key: String, default: Int = 0): Int =
    (this as? JsonObject)?.get(key)?.takeUnless { it.isJsonNull }?.asInt ?: default

fun JsonElement?.arr(key: String): List<JsonElement> =
    (this as? JsonObject)?.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.toList() ?: emptyList()

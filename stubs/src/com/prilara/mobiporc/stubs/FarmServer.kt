// Stand-in for the farm server used by the app's synchro (POST /check_synchro and POST /synchro),
// for local runs and tests. It loads a JSON data file into memory (never written back) and computes
// every answer from that data and from what was posted. Listens on 127.0.0.1 only.
package com.prilara.mobiporc.stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.math.BigDecimal
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

class FarmServer(dataFile: File) {

    private class BadRequest(message: String) : Exception(message)

    private companion object {
        /** Key under which each row carries its stamp (never returned to the client). */
        const val STAMP = "dbts"
        /** Lists returned by /synchro, in answer order. */
        val LISTS = listOf("animals", "evts", "boucles", "lieux", "parente", "formules")
        /** Lists the app may post, with the key identifying a row. */
        val POSTED = mapOf("animals" to "NID", "evts" to "ID_Evt", "formules" to "ID_Formule")
    }

    private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
    private val lock = Any()

    /** user_code -> the user's entry in the data file (holds "dbts", "user", "alertes" and the row lists). */
    private val users: Map<String, JsonObject> =
        JsonParser.parseString(dataFile.readText(Charsets.UTF_8)).asJsonObject
            .getAsJsonArray("users").map { it.asJsonObject }
            .associateBy { it.getAsJsonObject("user").get("user_code").asString }

    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: error("server not started")
    val url: String get() = "http://127.0.0.1:$port/"

    fun start(port: Int = 0): FarmServer {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        s.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            when {
                ex.requestMethod == "POST" && path == "/check_synchro" -> checkSynchro(ex, form(ex))
                ex.requestMethod == "POST" && path == "/synchro" -> synchro(ex, form(ex))
                else -> send(ex, 404, "text/plain", "not found: ${ex.requestMethod} $path")
            }
        } catch (e: BadRequest) {
            send(ex, 400, "text/plain", "bad request: ${e.message}")
        } catch (e: Exception) {
            send(ex, 500, "text/plain", "server error: $e")
        }
    }

    private fun checkSynchro(ex: HttpExchange, form: Map<String, String>) {
        val entry = userOf(ex, form) ?: return
        val given = form["last_dbts"]?.trim()?.toBigDecimalOrNull()
        val current = synchronized(lock) { entry.get("dbts").asBigDecimal }
        val upToDate = given != null && given.compareTo(current) == 0
        send(ex, 200, "text/plain", if (upToDate) "ALREADY_UP_TO_DATE" else "NEED_TO_UPDATE")
    }

    private fun synchro(ex: HttpExchange, form: Map<String, String>) {
        val entry = userOf(ex, form) ?: return
        val posted = parseSynchro(form["synchro"] ?: throw BadRequest("missing field synchro"))
        val since = form["last_dbts"]?.trim()?.toBigDecimalOrNull()
        val answer = JsonObject()
        synchronized(lock) {
            val dbts = entry.get("dbts").asLong + 1
            entry.addProperty("dbts", dbts)
            for ((kind, rows) in posted) {
                val idKey = POSTED.getValue(kind)
                val stored = entry.getAsJsonArray(kind) ?: JsonArray().also { entry.add(kind, it) }
                for (row in rows) {
                    val copy = row.deepCopy()
                    copy.addProperty(STAMP, dbts)
                    if (copy.has("aSynchro")) copy.addProperty("aSynchro", 0)
                    val id = idOf(copy, idKey)
                    val index = if (id == null) -1 else stored.indexOfFirst { idOf(it.asJsonObject, idKey) == id }
                    if (index >= 0) stored.set(index, copy) else stored.add(copy)
                }
            }
            for (kind in LISTS) {
                val out = JsonArray()
                entry.getAsJsonArray(kind)?.forEach { element ->
                    val row = element.asJsonObject
                    if (isNewer(row, since)) out.add(row.deepCopy().apply { remove(STAMP) })
                }
                answer.add(kind, out)
            }
            answer.add("alertes", entry.getAsJsonArray("alertes")?.deepCopy() ?: JsonArray())
            answer.add("user", userAnswer(entry.getAsJsonObject("user"), dbts.toString()))
        }
        send(ex, 200, "application/json; charset=utf-8", gson.toJson(answer))
    }

    /** A row is sent when last_dbts is missing, not a number or <= 0, or when its stamp is greater. */
    private fun isNewer(row: JsonObject, since: BigDecimal?): Boolean {
        if (since == null || since.signum() <= 0) return true
        val stamp = row.get(STAMP)?.takeIf { it.isJsonPrimitive }?.asString?.toBigDecimalOrNull() ?: return false
        return stamp > since
    }

    /** The user object as sent back: the stored fields plus last_dbts (placed after user_pwd). */
    private fun userAnswer(user: JsonObject, lastDbts: String): JsonObject {
        val out = JsonObject()
        for ((key, value) in user.entrySet()) {
            if (key == "last_dbts") continue
            out.add(key, value.deepCopy())
            if (key == "user_pwd") out.addProperty("last_dbts", lastDbts)
        }
        if (!out.has("last_dbts")) out.addProperty("last_dbts", lastDbts)
        return out
    }

    /** Row identity compared as text, so 3 and "3" designate the same row. */
    private fun idOf(row: JsonObject, key: String): String? =
        row.get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /** Validates the posted synchro JSON entirely before anything is changed. */
    private fun parseSynchro(text: String): Map<String, List<JsonObject>> {
        val root = try {
            JsonParser.parseString(text)
        } catch (e: JsonParseException) {
            throw BadRequest("synchro is not valid JSON")
        }
        if (!root.isJsonObject) throw BadRequest("synchro is not a JSON object")
        val result = LinkedHashMap<String, List<JsonObject>>()
        for (kind in POSTED.keys) {
            val list = root.asJsonObject.get(kind)
            if (list == null || list.isJsonNull) continue
            if (!list.isJsonArray) throw BadRequest("synchro.$kind is not a list")
            result[kind] = list.asJsonArray.map {
                if (!it.isJsonObject) throw BadRequest("synchro.$kind holds a non-object")
                it.asJsonObject
            }
        }
        return result
    }

    /** Looks up user_code; answers 404 itself (and returns null) for an unknown code. */
    private fun userOf(ex: HttpExchange, form: Map<String, String>): JsonObject? {
        val code = form["user_code"] ?: throw BadRequest("missing field user_code")
        val entry = users[code]
        if (entry == null) send(ex, 404, "text/plain", "unknown user_code")
        return entry
    }

    private fun form(ex: HttpExchange): Map<String, String> {
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        try {
            return body.split('&').filter { it.isNotEmpty() }.associate { pair ->
                val parts = pair.split('=', limit = 2)
                URLDecoder.decode(parts[0], Charsets.UTF_8) to URLDecoder.decode(parts.getOrElse(1) { "" }, Charsets.UTF_8)
            }
        } catch (e: IllegalArgumentException) {
            throw BadRequest("body is not application/x-www-form-urlencoded")
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", if (type.contains("charset")) type else "$type; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 8089
    val data = File(args.getOrNull(1) ?: "stubs/farm.json")
    val server = FarmServer(data).start(port)
    println("Farm server stand-in listening on ${server.url} (data: ${data.path})")
}

/*
 * Stand-in for the air cloud that AirCloudManager talks to (AppData's setting
 * "airbox.aircloud.url"): a plain HTTP server on 127.0.0.1, beside the SDK's stand-in cloud.
 *   POST /history {"token", "device_id"} -> {"status":"ok", "labels", "pm25", "pm10", "temperature",
 *        "humidity", "co2", "hcho", "tvoc"}: the readings reported for that device (report()), oldest
 *        first; every fourth is labelled HH:mm and the others "" (the app's charts label every fourth
 *        point, with the labels that are not empty); a device with none -> 404.
 *   POST /push PushSetting {"token", "devices":[{"id", "t_down", "t_up"}]} -> {"status":"ok"}; each
 *        device's setting is kept and served back by GET /push/<id> (and pushSettingOf()).
 * Start it in a test with StandInAirCloud.shared (which also points the app at it).
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.Executors

class StandInAirCloud(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val readings = mutableMapOf<String, MutableList<Pair<String, Map<String, Number>>>>()
    private val pushSettings = mutableMapOf<String, JsonObject>()
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool()
        server.start()
    }

    /** The device side: one reading of deviceId, keyed like the history reply (pm25, pm10, ... tvoc). */
    @Synchronized
    fun report(deviceId: String, values: Map<String, Number>) {
        val history = readings.getOrPut(deviceId) { mutableListOf() }
        history.add(SimpleDateFormat("HH:mm").format(Date()) to values)
        if (history.size > MAX_READINGS) history.removeAt(0)
    }

    /** The last push setting stored for the device, with the token it came with. */
    @Synchronized
    fun pushSettingOf(deviceId: String): JsonObject? = pushSettings[deviceId]

    /** Points the app in this JVM at this server (AppData reads the setting). */
    fun useForApp(): StandInAirCloud {
        System.setProperty("airbox.aircloud.url", url)
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, reply) = synchronized(this) {
            when {
                exchange.requestMethod == "POST" && path == "/history" -> history(JsonParser.parseString(text).asJsonObject)
                exchange.requestMethod == "POST" && path == "/push" -> push(JsonParser.parseString(text).asJsonObject)
                exchange.requestMethod == "GET" && path.startsWith("/push/") ->
                    pushSettings[path.removePrefix("/push/")]?.let { 200 to it } ?: fail(404, "No push setting")
                else -> fail(404, "No such path: $path")
            }
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun history(body: JsonObject): Pair<Int, JsonObject> {
        val id = body.get("device_id")?.takeUnless { it.isJsonNull }?.asString
        val history = readings[id] ?: return fail(404, "No history for $id")
        val reply = JsonObject()
        reply.addProperty("status", "ok")
        reply.add("labels", JsonArray().apply { history.forEachIndexed { i, reading -> add(if (i % 4 == 0) reading.first else "") } })
        for (key in KEYS) {
            reply.add(key, JsonArray().apply { history.forEach { add(it.second[key]?.toFloat() ?: 0f) } })
        }
        return 200 to reply
    }

    private fun push(body: JsonObject): Pair<Int, JsonObject> {
        for (device in body.getAsJsonArray("devices") ?: JsonArray()) {
            val setting = device.asJsonObject.deepCopy()
            setting.add("token", body.get("token"))
            pushSettings[setting.get("id").asString] = setting
        }
        return 200 to JsonObject().apply { addProperty("status", "ok") }
    }

    private fun fail(code: Int, reason: String) = code to JsonObject().apply {
        addProperty("status", "fail")
        add("reasons", JsonArray().apply { add(reason) })
    }

    companion object {
        private const val MAX_READINGS = 24
        private val KEYS = listOf("pm25", "pm10", "temperature", "humidity", "co2", "hcho", "tvoc")

        /** One server for the tests (of each Robolectric sandbox), with the app pointed at it when made. */
        val shared: StandInAirCloud by lazy { StandInAirCloud().useForApp() }
    }
}

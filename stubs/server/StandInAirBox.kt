/*
 * Stand-in for an AirBox device on the LAN, as the app's LifeService reaches it (service/AirBoxLan.kt):
 *   UDP on 127.0.0.1 (searchAddress): any datagram is answered with
 *        {"search":[{"protocolver","vendor","model","name","ip","mac","uid","port"}]};
 *   HTTP on 127.0.0.1 (webPort): POST /cmd with HTTP Basic "admin" + the device password (else 401)
 *        and the "cmd" envelope {"customer.name","mac","cmd":[{"id":"get"|"set"|"do"},{payload}]};
 *        the reply is the same envelope with the answer payload (answer()).
 * It keeps its settings (basic: name, password, fwversion, name.maxlen...; network; feature: gps.*;
 * datetime), takes a new reading every readingMillis (status: pm2.5, pm10, temperature, moisture,
 * co2, hcho, tvoc) and, while basic "uploaddata.enable" is 1 and a cloud is set, reports each
 * reading to the stand-in air cloud. "do" feature.reboot counts a reboot. Subclasses add payload
 * sections by overriding answer() (and calling super for the rest). Start one in a test and point
 * the app's search at it with useForSearch().
 */
package standin

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.random.Random

open class StandInAirBox(
    val mac: String,
    name: String,
    @Volatile var password: String = "admin",
    val model: String = "AirBox",
    readingMillis: Long = 1000,
) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val udp = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "StandInAirBox-$mac").apply { isDaemon = true } }
    private val random = Random(mac.hashCode())

    /** The device's settings and its current reading, section by section (as the app names them). */
    val state = JsonObject().apply {
        add("basic", obj("name" to name, "model" to model, "mac" to mac, "fwversion" to "2.1.30",
            "name.maxlen" to 32, "cloud.enable" to 1, "uploaddata.enable" to 1))
        add("network", obj("ip.type" to 0, "ip.dhcp.ip" to "127.0.0.1", "http.port" to 0))
        add("feature", obj("gps.latitude" to 25.033, "gps.longitude" to 121.535, "gps.fuzzy" to 0))
        add("datetime", obj("tzminute" to 480, "daylight.enable" to 0))
        add("status", JsonObject())
    }

    /** Every reading taken (the status section at that time), oldest first. */
    val readings = CopyOnWriteArrayList<JsonObject>()
    /** Every envelope received on /cmd that passed the login check, oldest first. */
    val commands = CopyOnWriteArrayList<JsonObject>()
    /** Envelopes refused for a wrong password. */
    @Volatile var refused = 0
    @Volatile var reboots = 0
    /** Where the readings are reported while uploaddata.enable is 1 (null: nowhere). */
    @Volatile var cloud: StandInAirCloud? = null
    /** The id the readings are reported under (the id the app's device pages query). */
    @Volatile var cloudId: String = mac

    val webPort: Int get() = http.address.port
    val searchAddress: String get() = "127.0.0.1:${udp.localPort}"

    init {
        section("network").addProperty("http.port", webPort)
        takeReading()
        http.createContext("/cmd") { handle(it) }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        Thread({ answerSearches() }, "StandInAirBox-search-$mac").apply { isDaemon = true }.start()
        clock.scheduleAtFixedRate({ takeReading() }, readingMillis, readingMillis, TimeUnit.MILLISECONDS)
    }

    /** The setting or reading key of a section, e.g. value("basic", "name"). */
    @Synchronized
    fun value(section: String, key: String): JsonElement? = section(section).get(key)

    /** Points the app's LAN search (setting airbox.lan.search) at these devices. */
    fun useForSearch(vararg others: StandInAirBox): StandInAirBox {
        System.setProperty("airbox.lan.search", (listOf(this) + others).joinToString(",") { it.searchAddress })
        return this
    }

    fun stop() {
        clock.shutdownNow()
        http.stop(0)
        udp.close()
    }

    /** The reply payload to one command ("get", "set" or "do") with its request payload. */
    @Synchronized
    open fun answer(cmdId: String, payload: JsonObject): JsonObject {
        val reply = JsonObject()
        for ((name, requested) in payload.entrySet()) {
            if (!requested.isJsonObject) continue
            val section = section(name)
            when (cmdId) {
                "get" -> reply.add(name, JsonObject().apply {
                    val keys = requested.asJsonObject.keySet().ifEmpty { section.keySet() }
                    for (key in keys) add(key, section.get(key) ?: requested.asJsonObject.get(key))
                })
                "set" -> for ((key, value) in requested.asJsonObject.entrySet()) {
                    if (name == "basic" && key == "password") {
                        password = String(Base64.getDecoder().decode(value.asString))
                    } else if (name != "status" && !value.isJsonNull) {
                        section.add(key, value)
                    }
                }
                "do" -> if (name == "feature" && requested.asJsonObject.has("reboot")) reboots++
            }
        }
        return reply
    }

    @Synchronized
    private fun section(name: String): JsonObject =
        state.getAsJsonObject(name) ?: JsonObject().also { state.add(name, it) }

    /** A new reading, drifting from the last one, reported to the cloud when uploading is on. */
    @Synchronized
    private fun takeReading() {
        val last = section("status")
        fun next(key: String, start: Double, step: Double, low: Double) =
            maxOf(low, (last.get(key)?.asString?.toDouble() ?: start) + random.nextDouble(-step, step))
        val pm25 = next("pm2.5", 18.0, 6.0, 0.0).toInt()
        val pm10 = next("pm10", 30.0, 8.0, 0.0).toInt()
        val temperature = Math.round(next("temperature", 26.0, 0.6, -10.0) * 10) / 10.0
        val moisture = next("moisture", 60.0, 3.0, 5.0).toInt().coerceAtMost(99)
        val co2 = next("co2", 600.0, 60.0, 350.0).toInt()
        val hcho = Math.round(next("hcho", 0.04, 0.02, 0.0) * 100) / 100.0
        val tvoc = next("tvoc", 200.0, 40.0, 0.0).toInt()
        state.add("status", obj("pm2.5" to pm25, "pm10" to "$pm10", "temperature" to "$temperature",
            "moisture" to moisture, "co2" to "$co2", "hcho" to "$hcho", "tvoc" to "$tvoc"))
        readings.add(section("status"))
        val cloud = cloud
        if (cloud != null && section("basic").get("uploaddata.enable")?.asInt == 1) {
            cloud.report(cloudId, mapOf("pm25" to pm25, "pm10" to pm10, "temperature" to temperature,
                "humidity" to moisture, "co2" to co2, "hcho" to hcho, "tvoc" to tvoc))
        }
    }

    private fun handle(exchange: HttpExchange) {
        val auth = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Basic ")
            ?.let { String(Base64.getDecoder().decode(it)) }
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val (code, reply) = if (auth != "admin:$password") {
            refused++
            401 to JsonObject()
        } else try {
            val envelope = JsonParser.parseString(body).asJsonObject
            // a command addressed to another device's MAC is refused
            require(envelope.get("mac")?.asString.equals(mac, ignoreCase = true)) { "not this device's MAC" }
            commands.add(envelope)
            val cmd = envelope.getAsJsonArray("cmd")
            val cmdId = cmd.first { it.asJsonObject.has("id") }.asJsonObject.get("id").asString
            val payload = cmd.firstOrNull { !it.asJsonObject.has("id") }?.asJsonObject ?: JsonObject()
            val answer = answer(cmdId, payload)
            200 to obj("customer.name" to "GARMETRA", "mac" to mac).apply {
                add("cmd", com.google.gson.JsonArray().apply { add(obj("id" to cmdId)); add(answer) })
            }
        } catch (e: Exception) {
            400 to obj("error" to e.toString())
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answerSearches() {
        val buffer = ByteArray(2048)
        while (!udp.isClosed) {
            try {
                val probe = DatagramPacket(buffer, buffer.size)
                udp.receive(probe)
                val entry = synchronized(this) {
                    obj("protocolver" to "40100", "vendor" to "GARMETRA", "model" to model,
                        "name" to section("basic").get("name").asString, "ip" to "127.0.0.1", "mac" to mac,
                        "uid" to mac, "port" to webPort)
                }
                val bytes = JsonObject().apply { add("search", com.google.gson.JsonArray().apply { add(entry) }) }
                    .toString().toByteArray()
                udp.send(DatagramPacket(bytes, bytes.size, probe.socketAddress))
            } catch (e: Exception) {
                if (!udp.isClosed) e.printStackTrace()
            }
        }
    }

    private fun obj(vararg pairs: Pair<String, Any>) = JsonObject().apply {
        for ((key, value) in pairs) add(key, if (value is Number) JsonPrimitive(value) else JsonPrimitive(value.toString()))
    }
}

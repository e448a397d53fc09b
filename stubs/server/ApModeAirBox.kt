/*
 * Stand-ins for an AirBox being set up in AP mode (the phone on the device's own hotspot), as the
 * app's add-device flow (AddFragment) reaches it:
 *  - ApModeAirBox: an AI-1001W (V2/V3, V5) reached like a LAN AirBox (StandInAirBox: search, login,
 *    "cmd" envelopes) with the AP-mode sections: get network{"wifi.survey"} lists the networks it
 *    sees; set network{"wifi.ssid",...} answers network{"wifi.settings.result"}: 0 joined, 2 joined
 *    but no internet, 4 wrong password, 12 a static address without mask or gateway, 18 no such
 *    network; set network{"apmode.enable":0} leaves AP mode.
 *  - ProvisioningDevice: an AI-1001W V4/V6 on its provisioning socket (TCP on 127.0.0.1, the frames
 *    and stand-in nonce/signature/key of stubs/native/ProvisioningHelper.c) answering the TsIot
 *    commands get_desc, set_validate_data, get_validate_data (then encrypted:) site_survey,
 *    get_wifi_list, set_wifi, get_prov_status (1 checking, then 0 joined or 2 failed: no internet,
 *    or with reason "4", wrong password or no such network) and close_ap_mode.
 *    useForProvisioning() points the app's setting airbox.provisioning.port at it; the app finds the
 *    device at its Wi-Fi's gateway address.
 */
package standin

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.normerel.etx.handle.api.Safety
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

/** A Wi-Fi network the device can see (security as the TsIot list gives it: 0 open, 1 WEP, 2-6 WPA). */
class Network(val ssid: String, val password: String, val security: Int = 5, val channel: Int = 6,
              val hidden: Boolean = false, val internet: Boolean = true) {
    val encryption get() = when (security) { 0 -> "NONE"; 1 -> "WEP"; 2, 3 -> "WPA"; else -> "WPA2" }
    val bssid get() = "00:11:22:33:44:%02X".format(ssid.hashCode() and 0xff)
}

open class ApModeAirBox(mac: String, val networks: List<Network>, password: String = "admin",
                        model: String = "AI-1001W_V5") : StandInAirBox(mac, "AirBox-$mac", password, model) {
    @Volatile var apMode = true
    /** The network the device joined, and its settings as the app sent them. */
    @Volatile var joined: Network? = null
    @Volatile var wifiSettings: JsonObject? = null

    @Synchronized
    override fun answer(cmdId: String, payload: JsonObject): JsonObject {
        val network = payload.getAsJsonObject("network") ?: return super.answer(cmdId, payload)
        val reply = JsonObject()
        when {
            cmdId == "get" && network.has("wifi.survey") -> reply.add("network", JsonObject().apply {
                add("wifi.survey", JsonArray().apply {
                    for (n in networks.filter { !it.hidden }) add(JsonObject().apply {
                        addProperty("ssid", n.ssid)
                        addProperty("bssid", n.bssid)
                        addProperty("mac", n.bssid)
                        addProperty("mode", "11bgn")
                        addProperty("channel", n.channel)
                        addProperty("signal", 70)
                        addProperty("encryption", n.encryption)
                        addProperty("auth", if (n.security == 0) "OPEN" else "WPA2PSK")
                    })
                })
            })
            cmdId == "set" && network.has("wifi.ssid") -> {
                wifiSettings = network
                reply.add("network", JsonObject().apply { addProperty("wifi.settings.result", join(network)) })
            }
            cmdId == "set" && network.has("apmode.enable") -> apMode = network.get("apmode.enable").asInt != 0
            else -> return super.answer(cmdId, payload)
        }
        return reply
    }

    private fun join(settings: JsonObject): Int {
        fun text(key: String) = settings.get(key)?.takeIf { !it.isJsonNull }?.asString ?: ""
        val network = networks.firstOrNull { it.ssid == text("wifi.ssid") } ?: return 18
        val key = if (network.security == 1) text("wifi.wepkey" + settings.get("wifi.wepkeyIndex").asInt) else text("wifi.wpakey")
        if (network.security != 0 && key != network.password) return 4
        if (settings.get("ip.type").asInt == 1 && (text("ip.static.netmask").isEmpty() || text("ip.static.gateway").isEmpty())) return 12
        joined = network
        return if (network.internet) 0 else 2
    }
}

class ProvisioningDevice(val deviceId: String, val mac: String, val networks: List<Network>, val model: String = "AI-1001W_V4") {
    private val server = ServerSocket(0, 4, InetAddress.getLoopbackAddress())
    private val random = Random(mac.hashCode())
    private val certificate = "-----BEGIN CERTIFICATE-----\nSTAND-IN $deviceId\n-----END CERTIFICATE-----"

    /** Every command received, oldest first. */
    val commands = CopyOnWriteArrayList<JsonObject>()
    @Volatile var apMode = true
    @Volatile var joined: Network? = null
    /** How long the device takes to answer each command. */
    @Volatile var answerMillis = 0L
    val port: Int get() = server.localPort

    init {
        Thread({ serve() }, "ProvisioningDevice-$mac").apply { isDaemon = true }.start()
    }

    fun useForProvisioning(): ProvisioningDevice {
        System.setProperty("airbox.provisioning.port", "$port")
        return this
    }

    fun stop() = server.close()

    private fun serve() {
        while (!server.isClosed) {
            try {
                server.accept().use { session(it) }
            } catch (e: Exception) {
                if (!server.isClosed) e.printStackTrace()
            }
        }
    }

    /** One connection: plain frames until the app has the session key, encrypted ones after. */
    private fun session(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = DataOutputStream(socket.getOutputStream())
        val nonce = (1..32).joinToString("") { "%02x".format(random.nextInt(256)) }
        var appNonce = ""
        var key: ByteArray? = null
        var pending: Network? = null
        var checks = 0
        while (true) {
            val frame = ByteArray(input.readInt()).also { input.readFully(it) }
            val request = JsonParser.parseString(String(xor(frame, key))).asJsonObject
            commands.add(request)
            val reply = JsonObject().apply { addProperty("cmd", request.get("cmd").asString) }
            var nextKey = key
            when (request.get("cmd").asString) {
                "get_desc" -> {
                    reply.addProperty("devid", deviceId)
                    reply.addProperty("mac", mac)
                    reply.addProperty("vendor", "GARMETRA")
                    reply.addProperty("model", model)
                    reply.addProperty("nonce", nonce)
                }
                "set_validate_data" -> {
                    appNonce = request.get("nonce")?.asString ?: ""
                    // the app signs this device's nonce with its key
                    val signed = request.get("sign")?.asString == hash(nonce, Safety.verifiedInformation.privateKeyPem)
                    reply.addProperty("result", if (signed && appNonce.isNotEmpty()) 0 else 1)
                }
                "get_validate_data" -> {
                    reply.addProperty("cert", certificate.replace('\n', ','))
                    reply.addProperty("sign", hash(appNonce, certificate))
                    val h = java.lang.Long.parseUnsignedLong(hash(appNonce, nonce), 16)
                    nextKey = ByteArray(8) { (h shr (56 - 8 * it)).toByte() }
                }
                "site_survey" -> reply.addProperty("result", 0)
                "get_wifi_list" -> reply.add("list", JsonArray().apply {
                    for (n in networks.filter { !it.hidden }) add(JsonObject().apply {
                        addProperty("ssid", n.ssid)
                        addProperty("bssid", n.bssid)
                        addProperty("channel", n.channel)
                        addProperty("security", n.security)
                        addProperty("band", 0)
                        addProperty("signal", 70)
                    })
                })
                "set_wifi" -> {
                    val ssid = request.get("ssid")?.asString
                    pending = networks.firstOrNull { it.ssid == ssid }
                    checks = 0
                    reply.addProperty("result", if (ssid.isNullOrEmpty()) 1 else 0)
                    if (pending != null && pending.security != 0 && request.get("password")?.asString != pending.password) {
                        pending = null
                    }
                }
                "get_prov_status" -> {
                    val network = pending
                    reply.addProperty("result", when {
                        checks++ == 0 -> 1
                        // failed, with its Wi-Fi result code as the reason
                        network == null -> 2.also { reply.addProperty("reason", "4") }
                        !network.internet -> 2
                        else -> 0.also { joined = network }
                    })
                }
                "close_ap_mode" -> {
                    apMode = false
                    reply.addProperty("result", 0)
                }
                else -> reply.addProperty("result", 1)
            }
            Thread.sleep(answerMillis)
            val bytes = xor(reply.toString().toByteArray(), key)
            output.writeInt(bytes.size)
            output.write(bytes)
            output.flush()
            key = nextKey
        }
    }

    private fun xor(data: ByteArray, key: ByteArray?) =
        if (key == null) data else ByteArray(data.size) { (data[it].toInt() xor key[it % 8].toInt()).toByte() }

    /** The stand-in signature of the native side: 64-bit FNV-1a over a then b, as 16 hex digits. */
    private fun hash(a: String, b: String): String {
        var h = -0x340d631b7bdddcdbL
        for (byte in (a + b).toByteArray()) {
            h = h xor (byte.toLong() and 0xff)
            h *= 0x100000001b3L
        }
        return "%016x".format(h)
    }
}

/*
 * Stand-in for the cloud the com.normerel SDK talks to (Safety / UserApi, DeviceApi, QueryApi,
 * EndpointImp): one HTTPS server on 127.0.0.1 playing the config server (/config/...), the user
 * server (/user/...), the device API server (/DevSetConf, ..., /refresh_token) and the query
 * server (/query/...). It keeps accounts, sessions, devices and clips in memory and reads the air
 * boxes from airboxes.json beside this file. TLS uses the test CA, server and client
 * certificates here (ca.pem, server.pem, client.pem with their -key.pem); every path but
 * /config/ asks for the client certificate. A real cloud e-mails PINs: this one prints them and
 * hands them out through pinFor(). Start it in a test with StandInCloud.shared (which also points
 * the SDK at it), or from a shell through main() (README). Later servers add their paths with
 * route().
 */
package standin

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsExchange
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.TrustManagerFactory

class StandInCloud(private val dir: File = File("stubs/server"), port: Int = 0) {
    /**
     * A refused request, answered with its HTTP code and {"status":"fail","reasons":[reason]}; on the
     * paths whose callers read a failure from a 2xx body, with 200 and {"status":"fail","reason":reason}.
     */
    class Fail(val code: Int, reason: String) : Exception(reason)

    private class Route(val clientCert: Boolean, val handle: (JsonObject) -> JsonObject)
    private class Account(var password: String, val role: String?, val path: String?, var profile: String) {
        var verified = false
        val devices = mutableListOf<String>()
    }
    private class Activity(val kind: String, val userId: String, val pin: String?, val model: String?) {
        var verified = false
    }
    private class Session(val userId: String, val refresh: String) {
        var access = ""
        var expires = 0L
    }
    private class Device(val id: String, val model: String, val config: JsonObject) {
        val clips = mutableListOf<JsonObject>()
        var clipKey: String? = null
    }

    private val gson = Gson()
    private val routes = HashMap<String, Route>()
    private val accounts = HashMap<String, Account>()
    private val activities = LinkedHashMap<String, Activity>()
    private val sessions = mutableListOf<Session>()
    private val deviceTokens = HashMap<String, Pair<String, Long>>()
    private val devices = HashMap<String, Device>()

    /** While set, the all-devices query fails, as on a phone that can't reach the query server. */
    @Volatile var queryDown = false
    private val boxes = JsonParser.parseString(File(dir, "airboxes.json").readText()).asJsonObject
        .getAsJsonArray("boxes").map { it.asJsonObject }
    private var clipCount = 0

    /** Lifetime of the access and device tokens issued from now on, in seconds. */
    @Volatile var tokenSeconds = 3600

    /** Paths asked for, in order. */
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())

    /** Commands each device got through /DevSend ("Reboot", "start_recording 1"). */
    val commands = HashMap<String, MutableList<String>>()

    private val ca = cert("ca.pem")
    private val server: HttpsServer = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url = "https://127.0.0.1:${server.address.port}/"

    init {
        val password = "stand-in".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("server", key("server-key.pem"), password, arrayOf(cert("server.pem"), ca))
        }
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca) }
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply {
            init(KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX", "SunJSSE").apply { init(trust) }.trustManagers, null)
        }
        server.httpsConfigurator = object : HttpsConfigurator(ssl) {
            override fun configure(params: HttpsParameters) {
                params.setSSLParameters(ssl.defaultSSLParameters.apply { wantClientAuth = true })
            }
        }
        server.createContext("/") { handle(it) }
        server.executor = Executors.newCachedThreadPool()
        configServer()
        userServer()
        deviceApiServer()
        queryServer()
        server.start()
    }

    /** Serves path: handle gets the JSON body and gives the reply, to which "status":"ok" is added. */
    fun route(path: String, clientCert: Boolean = true, handle: (JsonObject) -> JsonObject) {
        routes[path] = Route(clientCert, handle)
    }

    fun stop() = server.stop(0)

    /** The last PIN sent to this user (register or forgotten password). */
    @Synchronized
    fun pinFor(userId: String): String? = activities.values.lastOrNull { it.userId == userId && it.pin != null }?.pin

    /** The device side of provisioning: the device set up under activityId joins its user's devices. */
    @Synchronized
    fun bindDevice(activityId: String, deviceId: String) {
        val activity = activities.remove(activityId)?.takeIf { it.kind == "provision" }
            ?: throw Fail(404, "No such provisioning: $activityId")
        val name = box(deviceId)?.get("device_name")?.asString ?: activity.model
        devices[deviceId] = Device(deviceId, activity.model!!, obj("device_name" to name))
        accounts[activity.userId]!!.devices.add(deviceId)
    }

    /** The SDK settings (Safety's system properties) that point it at this server. */
    fun settings() = addresses() + PEM_FILES.mapValues { File(dir, it.value).readText() }

    internal fun addresses() = mapOf("normerel.config.url" to url, "normerel.user.url" to "${url}user/", "normerel.query.url" to url)

    /** A trust store holding this server's CA, written once. */
    private val trustStore by lazy {
        File.createTempFile("stand-in-ca", ".jks").apply {
            deleteOnExit()
            outputStream().use {
                KeyStore.getInstance("JKS").apply { load(null, null); setCertificateEntry("ca", ca) }
                    .store(it, "changeit".toCharArray())
            }
        }
    }

    /**
     * Points the SDK in this JVM at this server: its settings as system properties, and its CA as
     * the default trust store (the config server is reached with default trust).
     */
    fun useForSdk(): StandInCloud {
        settings().forEach { (name, value) -> System.setProperty(name, value) }
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStoreType", "JKS")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        return this
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        requests.add(path)
        val (code, reply) = try {
            val route = routes[path] ?: throw Fail(404, "No such path: $path")
            if (route.clientCert) try {
                (exchange as HttpsExchange).sslSession.peerCertificates
            } catch (e: SSLPeerUnverifiedException) {
                throw Fail(403, "Client certificate required")
            }
            val input = exchange.requestBody.let {
                if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(it) else it
            }
            val text = input.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JsonObject() else JsonParser.parseString(text).asJsonObject
            200 to synchronized(this) { route.handle(body) }.apply { addProperty("status", "ok") }
        } catch (e: Exception) {
            val fail = e as? Fail ?: Fail(400, "Bad request: $e")
            if (path in FAILS_IN_BODY) 200 to obj("status" to "fail", "reason" to fail.message)
            else fail.code to obj("status" to "fail", "reasons" to listOf(fail.message))
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The config server: the table of this cloud's servers, for every app flavour. */
    private fun configServer() {
        for (flavour in listOf("plus", "tsc", "green", "gs", "main")) {
            route("/config/$flavour", clientCert = false) { obj("Prod" to mapOf("User" to "${url}user/")) }
        }
    }

    private fun userServer() {
        route("/user/register") { body ->
            val userId = body.text("userid")
            if (accounts[userId]?.verified == true) throw Fail(400, "User ID already registered and verified")
            accounts[userId] = Account(body.text("password"), body.str("role"), body.str("path"), body.str("profile") ?: "")
            obj("activityid" to open("register", userId))
        }
        route("/user/verify") { body ->
            accounts[pinChecked(body, "register").userId]!!.verified = true
            activities.remove(body.text("activityid"))
            obj()
        }
        route("/user/login") { body ->
            val account = accounts[body.text("userid")]?.takeIf { it.verified } ?: throw Fail(401, "Invalid user ID")
            if (account.password != body.text("password")) throw Fail(401, "Password not matched.")
            val session = Session(body.text("userid"), newToken()).also { sessions.add(it) }
            obj("access_token" to renew(session), "refresh_token" to session.refresh, "expiry" to tokenSeconds,
                "scope" to "user", "token_type" to "Bearer", "endpoints" to listOf(mapOf("Type" to "API", "Url" to url)))
        }
        route("/user/logout") { body -> sessions.remove(session(body)); obj() }
        route("/user/forget_password") { body ->
            val userId = body.text("userid")
            if (accounts[userId]?.verified != true) throw Fail(401, "Invalid user ID")
            obj("activityid" to open("reset", userId))
        }
        route("/user/verify_forget_password") { body -> pinChecked(body, "reset").verified = true; obj() }
        route("/user/change_password") { body ->
            val activity = activities[body.text("activityid")]
                ?.takeIf { it.kind == "reset" && it.verified && it.userId == body.text("userid") }
                ?: throw Fail(400, "PIN not verified")
            accounts[activity.userId]!!.password = body.text("newpwd")
            activities.remove(body.text("activityid"))
            obj()
        }
        route("/user/get_property") { body ->
            val userId = session(body).userId
            val account = accounts[userId]!!
            obj("user" to mapOf("userid" to userId, "role" to account.role, "path" to account.path, "profile" to account.profile))
        }
        route("/user/set_profile") { body -> accounts[session(body).userId]!!.profile = body.text("profile"); obj() }
        route("/user/get_device_list") { body ->
            val account = accounts[session(body).userId]!!
            obj("device_list" to account.devices, "device_detail_list" to account.devices.map {
                mapOf("devid" to it, "model" to devices[it]!!.model, "path" to (account.path ?: ""))
            })
        }
        route("/user/start_provisioning") { body ->
            obj("activityid" to open("provision", session(body).userId, body.text("model")),
                "endpoint" to url, "nbiot" to JsonObject())
        }
        route("/user/get_clip_key_pair") { body -> ownDevice(body).clipKey = body.text("clipkey"); obj() }
        route("/user/delete_device") { body ->
            val device = ownDevice(body)
            accounts[session(body).userId]!!.devices.remove(device.id)
            deviceTokens.values.removeIf { it.first == device.id }
            obj()
        }
        route("/user/retrieve_device_token") { body ->
            val token = newToken()
            deviceTokens[token] = ownDevice(body).id to System.currentTimeMillis() + tokenSeconds * 1000L
            obj("access_token" to token, "expiry" to tokenSeconds)
        }
    }

    private fun deviceApiServer() {
        route("/refresh_token") { body ->
            val session = sessions.find { it.refresh == body.text("refresh_token") && it.userId == body.text("userid") }
                ?: throw Fail(401, "Invalid refresh token")
            obj("access_token" to renew(session), "expiry" to tokenSeconds)
        }
        route("/DevSetConf") { body ->
            val device = device(body)
            body.entrySet().filter { it.key !in REQUEST_KEYS }.forEach { (key, value) -> device.config.add(key, value) }
            device.config["device_name"]?.let { box(device.id)?.add("device_name", it) }
            obj()
        }
        route("/DevGetConf") { body -> obj("configuration" to device(body).config) }
        route("/DevGetInfo") { body ->
            val device = device(body)
            val box = box(device.id)
            obj("information" to mapOf("device_name" to device.config["device_name"]?.asString,
                "mac" to (box?.get("mac")?.asString ?: device.id), "model_name" to device.model,
                "firmware_version" to box?.get("fw_ver")?.asString, "status" to (box?.get("status")?.asString ?: "online")))
        }
        route("/DevSend") { body ->
            val device = device(body)
            val command = body.text("watchdog")
            val channel = body.str("channel") ?: ""
            when (command) {
                "Reboot" -> {}
                "start_recording" -> device.clips.add(obj("Clipid" to "${device.id}-${++clipCount}", "Clipkey" to device.clipKey,
                    "Time" to utc.format(Date()), "Event_type" to "manual", "status" to "recorded", "channel" to channel))
                else -> throw Fail(400, "Unknown command: $command")
            }
            commands.getOrPut(device.id) { mutableListOf() }.add("$command $channel".trim())
            obj()
        }
        route("/ListClips") { body ->
            val clips = device(body).clips.filter { it["channel"].asString == (body.str("channel") ?: "") }
            val limit = body["limit"]?.asInt?.takeIf { it > 0 } ?: clips.size
            obj("total" to clips.size, "video_clips" to clips.drop(body["skip"]?.asInt ?: 0).take(limit))
        }
        route("/DeleteClips") { body ->
            val ids = body.getAsJsonArray("clips").map { it.asString }
            device(body).clips.removeIf { it["Clipid"].asString in ids }
            obj()
        }
    }

    private fun queryServer() {
        route("/query/outdoor") { body ->
            if (queryDown) throw Fail(503, "Query server unreachable")
            if (body.text("request_type") != "all_device") throw Fail(400, "Unknown request type")
            val types = body.list("type")
            val ids = body.list("devices_id_list")
            obj("devices" to boxes.filter { it["type"].asString in types && (ids.isEmpty() || it["device_id"].asString in ids) }
                .map { box ->
                    box.deepCopy().apply {
                        val last = remove("history").asJsonArray.last().asJsonArray
                        addProperty("utc_time", "${remove("date").asString} ${last[0].asString}:00:00")
                        listOf("pm25", "pm10", "t", "h").forEachIndexed { i, key -> add(key, last[i + 1]) }
                    }
                })
        }
        route("/query/history") { body ->
            val id = body.text("id")
            val box = boxes.find { (it["device_id"].asString == id || it["mac"].asString == id) && it["odm"].asString == body.text("odm") }
                ?: throw Fail(404, "No such box: $id")
            val hours = box["history"].asJsonArray.map { it.asJsonArray }
            // the app's charts label every fourth point and take the labels that are not empty
            obj("labels" to hours.mapIndexed { i, hour -> if (i % 4 == 0) hour[0].asString else "" }, "pm25" to hours.map { it[1].asFloat },
                "t" to hours.map { it[3].asFloat }, "h" to hours.map { it[4].asFloat })
        }
    }

    /** Opens an activity (register, reset: with a PIN, printed; provision) and gives its id. */
    private fun open(kind: String, userId: String, model: String? = null): String {
        val pin = if (kind == "provision") null else "%06d".format((0..999_999).random())
        pin?.let { println("stand-in cloud: PIN $it for $userId ($kind)") }
        return newToken().also { activities[it] = Activity(kind, userId, pin, model) }
    }

    private fun pinChecked(body: JsonObject, kind: String): Activity =
        activities[body.text("activityid")]
            ?.takeIf { it.kind == kind && it.userId == body.text("userid") && it.pin == body.text("pincode") }
            ?: throw Fail(400, "PIN not matched")

    private fun renew(session: Session): String {
        session.access = newToken()
        session.expires = System.currentTimeMillis() + tokenSeconds * 1000L
        return session.access
    }

    private fun session(body: JsonObject): Session {
        val session = sessions.find { it.access == body.text("token") } ?: throw Fail(401, "Invalid token")
        if (System.currentTimeMillis() > session.expires) throw Fail(401, "Token expired")
        return session
    }

    /** A device of the logged-in user ("devid"). */
    private fun ownDevice(body: JsonObject): Device {
        val id = body.text("devid")
        if (id !in accounts[session(body).userId]!!.devices) throw Fail(404, "No such device: $id")
        return devices[id]!!
    }

    /** The device a device token ("token") was issued for; it must be "devid". */
    private fun device(body: JsonObject): Device {
        val (id, expires) = deviceTokens[body.text("token")] ?: throw Fail(401, "Invalid device token")
        if (id != body.text("devid")) throw Fail(403, "Token of another device")
        if (System.currentTimeMillis() > expires) throw Fail(401, "Device token expired")
        return devices[id]!!
    }

    private fun box(id: String) = boxes.find { it["device_id"].asString == id }

    private fun newToken() = UUID.randomUUID().toString().replace("-", "")

    private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject().apply { pairs.forEach { (key, value) -> add(key, gson.toJsonTree(value)) } }

    private fun JsonObject.str(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.text(key: String): String = str(key) ?: throw Fail(400, "Missing $key")

    private fun JsonObject.list(key: String) = getAsJsonArray(key)?.map { it.asString } ?: emptyList()

    private fun cert(name: String) = CertificateFactory.getInstance("X.509")
        .generateCertificate(File(dir, name).inputStream()) as X509Certificate

    private fun key(name: String): PrivateKey = KeyFactory.getInstance("EC").generatePrivate(PKCS8EncodedKeySpec(
        Base64.getMimeDecoder().decode(File(dir, name).readText().replace(Regex("-----[A-Z ]+-----"), ""))))

    companion object {
        /** The settings holding PEM text, and the files here they come from. */
        internal val PEM_FILES = mapOf("normerel.client.cert" to "client.pem", "normerel.client.key" to "client-key.pem", "normerel.ca" to "ca.pem")
        /** The paths whose callbacks (VerifyRegister, VerifyForgetPassword, ChangePassword) read a failure from a 2xx body only. */
        private val FAILS_IN_BODY = setOf("/user/verify", "/user/verify_forget_password", "/user/change_password")
        /** Keys of a device API request that are not configuration. */
        private val REQUEST_KEYS = setOf("token", "devid", "appid", "skip", "limit", "channel", "data", "status", "reason")
        private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }

        /** One server for the tests (of each Robolectric sandbox), with the SDK pointed at it when made. */
        val shared: StandInCloud by lazy { StandInCloud().useForSdk() }
    }
}

/** Runs the stand-in cloud on the given port (default 8443) until the process is stopped. */
fun main(args: Array<String>) {
    val cloud = StandInCloud(port = args.firstOrNull()?.toInt() ?: 8443)
    println("stand-in cloud at ${cloud.url}; point the SDK at it with these system properties:")
    cloud.addresses().forEach { (name, value) -> println("  $name = $value") }
    StandInCloud.PEM_FILES.forEach { (name, file) -> println("  $name = the text of stubs/server/$file") }
    println("and that JVM must trust stubs/server/ca.pem (javax.net.ssl.trustStore: README says how)")
}

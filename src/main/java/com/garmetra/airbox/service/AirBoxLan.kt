package com.garmetra.airbox.service

import android.util.Base64
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.normerel.etx.handle.api.Safety
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/**
 * LifeService's way to the AirBox devices (the P2P library the app was built on can't be had):
 * each device is reached over the LAN at the address the device DB gives (strIPAddr / nWebPort),
 * else at the one its last LAN search reply gave. A session is opened by connect, authenticated by
 * login (user and password go with every request), and the "cmd" JSON envelopes are POSTed to
 * http://ip:port/cmd; the reply body is the device's "cmd" envelope. Results go back through
 * LifeService.deliver: nJob 1 connect, 10 login (-30 wrong password), 11 custom job (nCustomID =
 * the job), 20 search ({"search":[...]} of every reply); -20 unreachable, -24 no session, -25
 * refused. The search probe goes by UDP to each host:port of the setting "airbox.lan.search".
 */
class AirBoxLan(private val service: LifeService) {
    private class Session(val host: String, val port: Int) {
        @Volatile var user: String? = null
        @Volatile var password: String? = null
    }

    private val executor = Executors.newCachedThreadPool { Thread(it, "AirBoxLan").apply { isDaemon = true } }
    private val sessions = ConcurrentHashMap<String, Session>()
    /** The last search replies, by uid and by MAC (upper case). */
    private val found = ConcurrentHashMap<String, JsonObject>()

    fun connect(duid: String?, mac: String?, user: String?, password: String?) = executor.execute {
        val address = address(duid, mac)
        val ret = if (address != null && reachable(address.first, address.second)) {
            sessions[key(duid)] = Session(address.first, address.second).also {
                it.user = user
                it.password = password
            }
            0
        } else NOT_REACHABLE
        service.deliver(duid, LifeService.JOB_CONNECT, 0, null, 0, ret)
    }

    fun login(duid: String?, user: String?, password: String?, json: String?) = executor.execute {
        val session = sessions[key(duid)]
        if (session == null) {
            service.deliver(duid, LifeService.JOB_LOGIN, 0, null, 0, NO_SESSION)
            return@execute
        }
        session.user = user
        session.password = password
        val (code, reply) = post(session, json ?: "{}")
        val ret = when (code) {
            HttpURLConnection.HTTP_OK -> 0
            HttpURLConnection.HTTP_UNAUTHORIZED -> WRONG_PASSWORD
            0 -> NOT_REACHABLE
            else -> REFUSED
        }
        service.deliver(duid, LifeService.JOB_LOGIN, 0, reply, reply?.size ?: 0, ret)
    }

    fun customJob(duid: String?, job: Int, json: String) = executor.execute {
        val session = sessions[key(duid)]
        if (session?.user == null) {
            service.deliver(duid, LifeService.JOB_CUSTOM, job, null, 0, NO_SESSION)
            return@execute
        }
        val (code, reply) = post(session, json)
        val ret = when (code) {
            HttpURLConnection.HTTP_OK -> 0
            0 -> NOT_REACHABLE
            else -> REFUSED
        }
        service.deliver(duid, LifeService.JOB_CUSTOM, job, reply, reply?.size ?: 0, ret)
    }

    fun disconnect(duid: String?) {
        sessions.remove(key(duid))
    }

    fun search() = executor.execute {
        val all = searchNow()
        val bytes = JsonObject().apply { add("search", all) }.toString().toByteArray()
        service.deliver(null, LifeService.JOB_SEARCH, 0, bytes, bytes.size, 0)
    }

    private fun key(duid: String?) = duid?.uppercase() ?: ""

    /** The device's address: its DB row, else the last search, else a new search. */
    private fun address(duid: String?, mac: String?): Pair<String, Int>? {
        val ids = listOfNotNull(duid, mac).map { it.uppercase() }
        for (row in service.database) {
            val ip = row.strIPAddr
            if ((row.strDUID?.uppercase() in ids || row.mac?.uppercase() in ids) && !ip.isNullOrEmpty() && row.nWebPort > 0) {
                return ip to row.nWebPort
            }
        }
        if (ids.none { found.containsKey(it) }) searchNow()
        val data = ids.firstNotNullOfOrNull { found[it] } ?: return null
        return data.get("ip").asString to data.get("port").asInt
    }

    private fun reachable(host: String, port: Int): Boolean = try {
        Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) }
        true
    } catch (e: IOException) {
        false
    }

    /** POSTs the envelope; the HTTP code (0 when the device can't be reached) and the reply body. */
    private fun post(session: Session, json: String): Pair<Int, ByteArray?> = try {
        val connection = URL("http", session.host, session.port, "/cmd").openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val credentials = "${session.user}:${session.password ?: ""}".toByteArray()
            connection.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP))
            connection.outputStream.use { it.write(json.toByteArray()) }
            val code = connection.responseCode
            code to (if (code == HttpURLConnection.HTTP_OK) connection.inputStream.use { it.readBytes() } else null)
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        0 to null
    }

    /** Asks every search address and waits for the replies; keeps them for address(). */
    private fun searchNow(): JsonArray {
        val all = JsonArray()
        val targets = Safety.setting("airbox.lan.search").split(',').map { it.trim() }.filter { it.contains(':') }
        if (targets.isEmpty()) return all
        try {
            DatagramSocket().use { socket ->
                val probe = """{"search":[]}""".toByteArray()
                for (target in targets) {
                    val host = target.substringBeforeLast(':')
                    val port = target.substringAfterLast(':').toInt()
                    socket.send(DatagramPacket(probe, probe.size, InetAddress.getByName(host), port))
                }
                socket.soTimeout = SEARCH_MS
                val buffer = ByteArray(8192)
                while (true) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    socket.receive(packet)
                    val reply = JsonParser.parseString(String(packet.data, 0, packet.length)).asJsonObject
                    for (element in reply.getAsJsonArray("search") ?: JsonArray()) {
                        val data = element.asJsonObject
                        all.add(data)
                        data.get("uid")?.asString?.let { found[it.uppercase()] = data }
                        data.get("mac")?.asString?.let { found[it.uppercase()] = data }
                    }
                }
            }
        } catch (e: SocketTimeoutException) {
            // every device that answers does so within SEARCH_MS
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return all
    }

    private companion object {
        const val NOT_REACHABLE = -20
        const val NO_SESSION = -24
        const val REFUSED = -25
        const val WRONG_PASSWORD = -30
        const val TIMEOUT_MS = 5000
        const val SEARCH_MS = 1000
    }
}

package com.normerel.cloud.tsc.app

import com.google.gson.JsonParser
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.ResponseListener
import java.net.ServerSocket
import java.util.concurrent.FutureTask
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.StandInCloud

/** StartHttpConnection run as a FutureTask whose result GetResultRunnable hands to a listener. */
class StartHttpConnectionTest {
    private val cloud = StandInCloud.shared

    /** The listener's notices for one request; a plain client reaches the paths that ask no client certificate. */
    private fun fetch(url: String, post: String? = null): List<Pair<String?, RequestStatus>> {
        val task = FutureTask(StartHttpConnection(OkHttpClient(), url, post))
        Thread(task).start()
        val notices = mutableListOf<Pair<String?, RequestStatus>>()
        GetResultRunnable(task, ResponseListener<String> { data, status, _ -> notices.add(data to status) }).run()
        return notices
    }

    @Test
    fun getAndPostReturnTheBody() {
        val config = fetch("${cloud.url}config/main").single()
        assertEquals(RequestStatus.OK, config.second)
        assertEquals("${cloud.url}user/", JsonParser.parseString(config.first).asJsonObject["Prod"].asJsonObject["User"].asString)

        cloud.route("/echo", clientCert = false) { body -> body }
        val echo = fetch("${cloud.url}echo", """{"name":"AirBox"}""").single()
        assertEquals("AirBox", JsonParser.parseString(echo.first).asJsonObject["name"].asString)
    }

    @Test
    fun aRefusedReplyIsErrorAndAnUnreachableAddressFailsOnce() {
        // the user server asks for the client certificate, which a plain client lacks: 403
        assertEquals(listOf("error" to RequestStatus.OK), fetch("${cloud.url}user/login", "{}"))
        val closedPort = ServerSocket(0).use { it.localPort }
        assertEquals(listOf(null to RequestStatus.IO_EXCEPTION), fetch("https://127.0.0.1:$closedPort/"))
    }
}

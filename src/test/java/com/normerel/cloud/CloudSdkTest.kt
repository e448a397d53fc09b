/*
 * Runs the cloud SDK's user, device and outdoor query calls over HTTPS against the local server
 * held in cloud, which also records requests, issues PINs and binds devices. Every SDK call here
 * is asynchronous: reply, reply1 and status fold the three listener shapes into one Reply and
 * block on a CompletableFuture, while await keeps draining the main looper because the replies are
 * posted there. Tests that need an account go through logIn, which registers, verifies with the
 * PIN read from the server and logs in, in that order; addDevice relies on that session.
 */
package com.normerel.cloud

import android.app.Application
import android.os.Looper
import com.garmetra.airbox.AppData
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.app.EndpointImp
import com.normerel.cloud.tsc.app.data.EndpointData
import com.normerel.cloud.tsc.device.data.ConfigurationData
import com.normerel.cloud.tsc.listeners.NonResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.cloud.tsc.query.AirboxType
import com.normerel.cloud.tsc.query.RequestType
import com.normerel.cloud.tsc.query.data.AirBoxDataOutdoor
import com.normerel.cloud.tsc.user.UserApi
import com.normerel.cloud.tsc.user.UserApiImp
import com.normerel.etx.handle.api.Safety
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import standin.StandInCloud

/** J39-J42: the cloud SDK's public calls over HTTPS against the stand-in cloud (stubs/server). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS, which the stand-in serves with, fails beside Conscrypt
class CloudSdkTest {
    /**
     * Property initializers run in order, so useForSdk is called before api is taken from Safety
     * below.
     */
    private val cloud = StandInCloud.shared.useForSdk() // the JVM's settings may point at another sandbox's cloud
    private val api: UserApi = Safety.Plugin_2.userApi()

    /**
     * Holds one listener notice as a value, so a test can check the status, payload and exception
     * after the call has finished.
     */
    class Reply<T>(val data: T?, val status: RequestStatus, val e: Exception?)

    /**
     * The listener completes the future on the first notice; complete succeeds only once, so any
     * later notice is dropped.
     */
    private fun <T> reply(call: (ResponseListener<T>) -> Unit): Reply<T> {
        val reply = CompletableFuture<Reply<T>>()
        call(ResponseListener { data, status, e -> reply.complete(Reply(data, status, e)) })
        return await(reply)
    }

    /** Replies come on the main thread (as on a device), so the main looper runs while we wait. */
    private fun <T> await(future: CompletableFuture<T>): T {
        // The wait is capped at 20 seconds; if no reply has come by then, get with a zero timeout
        // throws TimeoutException and the test fails there instead of hanging.
        val end = System.currentTimeMillis() + 20_000
        while (!future.isDone && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The 10 ms sleep gives the SDK's worker threads time to progress between looper
            // drains instead of spinning.
            Thread.sleep(10)
        }
        return future.get(0, TimeUnit.SECONDS)
    }

    /**
     * Adapts ResponseListener1 onto reply by dropping its leading String argument.
     */
    private fun <T> reply1(call: (ResponseListener1<String, T>) -> Unit): Reply<T> =
        reply { listener -> call(ResponseListener1 { _, data, status, e -> listener.onNotify(data, status, e) }) }

    /**
     * Calls that report only a status reuse reply with Unit as the data type, passing null as the
     * payload and returning only the status.
     */
    private fun status(call: (NonResponseListener) -> Unit): RequestStatus =
        reply<Unit> { listener -> call(NonResponseListener { status, e -> listener.onNotify(null, status, e) }) }.status

    /** Registers and verifies an account, then logs in. */
    private fun logIn(user: String, password: String = "secret-1") {
        // The activityId returned by register ties the PIN check that follows to this
        // registration.
        val activity = reply { api.register(user, password, "operator", "/airbox/tw", "", it) }.data!!.activityId!!
        assertEquals(RequestStatus.OK, status { api.verifyRegister(user, activity, cloud.pinFor(user)!!, it) })
        assertEquals(RequestStatus.OK, reply { api.login(user, password, it) }.status)
    }

    /** Provisions a device for the logged-in user; the stand-in plays the device joining. */
    private fun addDevice(id: String) {
        val provisioning = reply { api.startProvisioning("AirBox", "TW", null, null, it) }
        assertEquals(RequestStatus.OK, provisioning.status)
        cloud.bindDevice(provisioning.data!!.activityId!!, id)
    }

    @Test
    fun endpointDiscovery() {
        val endpoints = reply<EndpointData> { EndpointImp("normerel").getEndpoint(it) }
        assertEquals(RequestStatus.OK, endpoints.status)
        // Discovery must return the server's own base URL plus user/, so the SDK's later user
        // calls reach the same server.
        assertEquals("${cloud.url}user/", endpoints.data!!.prodUser!!.userEndpoint)
    }

    @Test
    fun registerWithPinLogInProfileAndLogOut() {
        val user = "ann@example.com"
        val activity = reply { api.register(user, "secret-1", "operator", "/airbox/tw", "", it) }.data!!.activityId!!
        val pin = cloud.pinFor(user)!!
        // A wrong PIN is made by adding one, wrapping at a million and padding to six digits:
        // 123456 becomes 123457 and 999999 becomes 000000, so it differs from the real PIN.
        assertNotEquals(RequestStatus.OK, status { api.verifyRegister(user, activity, "%06d".format((pin.toInt() + 1) % 1_000_000), it) })
        assertEquals(RequestStatus.OK, status { api.verifyRegister(user, activity, pin, it) })
        val again = reply { api.register(user, "secret-1", "operator", "/airbox/tw", "", it) }
        assertTrue(again.e!!.message!!.contains("registered and verified"))

        val wrong = reply { api.login(user, "wrong-pw", it) }
        assertEquals(RequestStatus.FAIL, wrong.status)
        assertEquals("Password not matched.", wrong.e!!.message)
        assertEquals(RequestStatus.OK, reply { api.login(user, "secret-1", it) }.status)

        assertEquals(RequestStatus.OK, reply { api.setProfile("""{"favourites":[]}""", it) }.status)
        assertEquals("""{"favourites":[]}""", reply { api.getProperty(it) }.data!!.userData!!.profile)
        assertEquals(RequestStatus.OK, reply { api.logout(it) }.status)
        // After logout the same property read that succeeded just before now fails.
        assertEquals(RequestStatus.FAIL, reply { api.getProperty(it) }.status)
    }

    @Test
    fun callsBeforeALoginFailInsteadOfThrowing() {
        val restarted = UserApiImp("${cloud.url}user/", "", Safety.verifiedInformation, "", "PROD")
        // This instance has had no login, so both calls must come back as FAIL notices.
        assertEquals(RequestStatus.FAIL, reply { restarted.logout(it) }.status)
        assertEquals(RequestStatus.FAIL, reply { restarted.setProfile("{}", it) }.status)
    }

    @Test
    fun forgottenPasswordIsChangedAfterThePin() {
        val user = "bob@example.com"
        logIn(user, "old-secret")
        // The activity from forgetPassword must be passed to the PIN check first and then to
        // changePassword.
        val activity = reply { api.forgetPassword(user, it) }.data!!.activityId!!
        assertEquals(RequestStatus.OK, status { api.verifyForgetPassword(user, activity, cloud.pinFor(user)!!, it) })
        assertEquals(RequestStatus.OK, status { api.changePassword(user, activity, "new-secret", it) })
        assertEquals(RequestStatus.FAIL, reply { api.login(user, "old-secret", it) }.status)
        assertEquals(RequestStatus.OK, reply { api.login(user, "new-secret", it) }.status)
    }

    @Test
    fun deviceListTokenAndDelete() {
        logIn("cid@example.com")
        addDevice("74DA38A10002")
        // The detail's text lists the device ID, the model given to startProvisioning and the path
        // given at registration.
        assertEquals("[74DA38A10002, AirBox, /airbox/tw]", reply { api.getDeviceList(it) }.data!!.getDeviceDetailList()!![0].toString())
        assertNotNull(reply { api.getDeviceToken("74DA38A10002", it) }.data)
        assertEquals(RequestStatus.OK, reply { api.deleteDevice("74DA38A10002", it) }.status)
        assertEquals(0, reply { api.getDeviceList(it) }.data!!.getDeviceDetailList()!!.size)
    }

    @Test
    fun deviceApiConfigurationInformationAndClips() {
        logIn("dee@example.com")
        addDevice("74DA38A10001")
        val id = "74DA38A10001"
        val device = api.deviceApi()
        // Device API listeners carry a leading String as well, so their calls go through reply1.
        assertEquals(RequestStatus.OK, reply1 { device.setConfiguration(ConfigurationData.Builder(id).setName("Kitchen"), it) }.status)
        assertEquals("Kitchen", reply1 { device.getConfiguration(id, it) }.data!!.configuration!!.name)
        assertTrue(Gson().toJson(reply1 { device.getInformation(id, it) }.data).contains("\"device_name\":\"Kitchen\""))

        // getClipKey is called through the UserApiImp cast; the key sent here is what the clip
        // list later reports as Clipkey.
        assertEquals(RequestStatus.OK, reply { (api as UserApiImp).getClipKey(id, "clip-public-key", it) }.status)
        assertEquals(RequestStatus.OK, reply1 { device.reboot(id, it) }.status)
        assertEquals(RequestStatus.OK, reply1 { device.recordClip(id, "1", it) }.status)
        // The clip list is serialized back to JSON with Gson, so the test can read the field names
        // video_clips, Clipkey and Clipid.
        val clips = JsonParser.parseString(Gson().toJson(reply1 { device.getClipList(id, "1", null, null, it) }.data))
            .asJsonObject.getAsJsonArray("video_clips")
        assertEquals("clip-public-key", clips.single().asJsonObject["Clipkey"].asString)
        val clipId = clips[0].asJsonObject["Clipid"].asString
        assertEquals(RequestStatus.OK, reply1 { device.deleteClips(id, listOf(clipId), it) }.status)
        assertTrue(Gson().toJson(reply1 { device.getClipList(id, "1", null, null, it) }.data).contains("\"total\":0"))
        // The server keeps device commands in the order received: the reboot first, then the
        // recording command with its argument 1.
        assertEquals(listOf("Reboot", "start_recording 1"), cloud.commands[id])
    }

    /**
     * Queries all outdoor devices filtered by the given type values and device IDs, and returns
     * the data list, throwing if the reply holds no data.
     */
    private fun outdoor(types: Array<String>, ids: Array<String> = emptyArray()) = reply<AirBoxDataOutdoor> { listener ->
        AppData.getQueryApi().queryOutdoorAirBoxOpenData(RequestType.ALL_DEVICE, types, ids) { _, data, status, e -> listener.onNotify(data, status, e) }
    }.data!!.dataList!!

    @Test
    fun outdoorQueryByTypeAndIdAndHistory() {
        val all = arrayOf(AirboxType.AIRBOX.value, AirboxType.PUBLIC.value, AirboxType.TAIWANOFFICAL.value, AirboxType.LASSAIRBOX.value)
        val everything = outdoor(all)
        // All four types together give twelve devices from three distinct odm values.
        assertEquals(12, everything.size)
        assertEquals(setOf("garmetra", "taiwan.epa", "lass"), everything.map { it.odm }.toSet())
        assertEquals(listOf("lass", "lass", "lass"), outdoor(arrayOf(AirboxType.LASSAIRBOX.value)).map { it.odm })
        val one = outdoor(all, arrayOf("B827EB300002")).single()

        val history = reply1 { AppData.queryApi.queryOutdoorAirBoxHistoryData(one.deviceID, one.odm, it) }.data!!
        // Six hourly points from 03 to 08 keep a label only on every fourth hour, so only 03 and
        // 07 are filled in.
        assertEquals(listOf("03", "", "", "", "07", ""), history.utcLabels.toList()) // a label every fourth hour
        assertEquals(one.pm25, history.pm25.last())
        // The device's utcTime hour, 08, matches the sixth and last history point, whose pm25 was
        // checked just above.
        assertEquals("08", one.utcTime.substring(11, 13))
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndARefusedRefreshFails() {
        // With a 301 s lifetime and a 300 s early margin, 1 s is left, so the 1.1 s sleep below
        // puts the token past it.
        cloud.tokenSeconds = 301 // the SDK refreshes 5 minutes early: this token counts as expired after 1 s
        try {
            logIn("eve@example.com")
            Thread.sleep(1100)
            val refreshes = cloud.requests.count { it == "/refresh_token" }
            // Two getProperty calls are in flight at once with a lapsed token; both must succeed
            // while the refresh path is requested only once more.
            val first = CompletableFuture<RequestStatus>()
            api.getProperty { _, status, _ -> first.complete(status) }
            assertEquals(RequestStatus.OK, reply { api.getProperty(it) }.status)
            assertEquals(RequestStatus.OK, await(first))
            assertEquals(refreshes + 1, cloud.requests.count { it == "/refresh_token" })

            assertEquals(RequestStatus.OK, reply { api.logout(it) }.status)
            // After logout the token lapses again, and the read fails instead of being refreshed.
            Thread.sleep(1100)
            assertEquals(RequestStatus.FAIL, reply { api.getProperty(it) }.status)
        } finally {
            // cloud is a shared instance, so its usual hour-long token lifetime is restored for
            // the tests that run after this one.
            cloud.tokenSeconds = 3600
        }
    }
}

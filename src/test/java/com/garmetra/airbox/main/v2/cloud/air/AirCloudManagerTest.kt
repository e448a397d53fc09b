/*
 * Runs the air cloud manager from AppData's default builder against StandInAirCloud. Readings the
 * cloud receives through report come back as one history list per measurement, and a push setting
 * sent with a token is stored there. The Answers listener collects each callback into a list. The
 * tests poll those lists through AppStart.waitFor, since the answers arrive later.
 */
package com.garmetra.airbox.main.v2.cloud.air

import com.garmetra.airbox.AppData
import com.garmetra.airbox.AppStart
import com.garmetra.airbox.main.v2.cloud.air.data.AirCloudHistoryData
import com.garmetra.airbox.main.v2.cloud.air.data.DeviceBean
import com.garmetra.airbox.main.v2.cloud.air.listener.SimpleAirCloudListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.StandInAirCloud

/** The air cloud client behind the V2 device history (J22) and push settings (J37), against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class AirCloudManagerTest {
    private val cloud = StandInAirCloud.shared.useForApp() // the JVM's setting may point at another sandbox's air cloud

    /**
     * Collects the two callbacks the tests use; the rest keep SimpleAirCloudListener's defaults.
     */
    private class Answers : SimpleAirCloudListener<DeviceBean> {
        val history = mutableListOf<AirCloudHistoryData?>()
        val replies = mutableListOf<String?>()
        override fun onHistoryQuery(action: Int, response: AirCloudHistoryData?) {
            // Every call below passes 5 to getHistoryData, and the callback's action is asserted
            // to be that same 5.
            assertEquals(5, action)
            history.add(response)
        }

        override fun onQuery(action: Int, response: String?) {
            replies.add(response)
        }
    }

    private fun waitFor(done: () -> Boolean) = AppStart.waitFor("the air cloud's answer", done = done)

    @Test
    fun historyHoldsTheDeviceReadingsAndAnUnknownDeviceFails() {
        // Two reports, so the history holds two labels and two points per list, in report order.
        // Integers come back as floats, for example 26 as 26f.
        cloud.report("74DA38000001", mapOf("pm25" to 12, "pm10" to 20, "temperature" to 25.5, "humidity" to 60,
            "co2" to 800, "hcho" to 0.02, "tvoc" to 150))
        cloud.report("74DA38000001", mapOf("pm25" to 14, "pm10" to 22, "temperature" to 26, "humidity" to 58,
            "co2" to 820, "hcho" to 0.03, "tvoc" to 160))
        val answers = Answers()
        val manager = AppData.getDefaultCloudManagerBuilder().setListener(answers).build()

        manager.getHistoryData("74DA38000001", 5)
        waitFor { answers.history.size == 1 }
        val history = answers.history[0]!!
        assertEquals("ok", history.status)
        assertEquals(2, history.labels!!.size)
        assertEquals(listOf(12f, 14f), history.pm25List)
        assertEquals(listOf(25.5f, 26f), history.temperatureList)
        assertEquals(listOf(0.02f, 0.03f), history.hchoList)

        // An unknown device still gets a callback, with a null response, so the count reaches 2.
        manager.getHistoryData("no-such-device", 5)
        waitFor { answers.history.size == 2 }
        assertNull(answers.history[1])
    }

    @Test
    fun pushSettingReachesTheCloud() {
        val answers = Answers()
        AppData.getDefaultCloudManagerBuilder().setToken("air-token").setListener(answers).build()
            .setPushSetting("74DA38000002", "10", "30")
        waitFor { answers.replies.isNotEmpty() }
        val stored = cloud.pushSettingOf("74DA38000002")!!
        // t_down and t_up take the second and third arguments, in that order.
        assertEquals(listOf("10", "30", "air-token"), listOf("t_down", "t_up", "token").map { stored[it].asString })
    }
}

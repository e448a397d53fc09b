/*
 * Plain JUnit tests of DataMakeHelper's conversions between a DatabaseData row and a DeviceDataSet
 * list item. row fills every field, so only the DUID and user name vary between cases. The first
 * test reads the item built from a row, and the second converts an item to a row and back,
 * expecting an equal item.
 */
package com.garmetra.airbox.main.v2.utils

import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.service.db.DatabaseData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The conversions between the device DB rows and the list items (J16, J17, J20). */
class DataMakeHelperTest {
    private fun row(duid: String, user: String) = DatabaseData().apply {
        strDUID = duid
        mac = "74DA38AABBCC"
        strUsername = user
        strName = "Kitchen"
        strLatitude = "25.03"
        strLongitude = "121.56"
        setPM25(42)
        temperature = 26.5
        humidity = 61.0
        odm = "garmetra"
        status = "online"
    }

    @Test
    fun dbRowBecomesAListItemKeyedByMacUnlessItHasACloudId() {
        // A short DUID gives an item keyed by the MAC and counted as own device. The humidity of
        // 61.0 comes back as the integer 61.
        val lan = DataMakeHelper.makeDeviceDataSetFormDataBaseData(row("duid-1", "admin"))
        assertEquals("74DA38AABBCC", lan.deviceID)
        assertTrue(lan.isOwnDevice)
        assertEquals(listOf("Kitchen", 42, 26.5, 61, 25.03), listOf(lan.deviceName, lan.devicePM25, lan.deviceTemperature, lan.deviceHumidity, lan.latitude))

        // A 64-character DUID with user empty is kept as the id, and the item is not own device.
        val cloudId = "c".repeat(64)
        val cloud = DataMakeHelper.makeDeviceDataSetFormDataBaseData(row(cloudId, "empty"))
        assertEquals(cloudId, cloud.deviceID)
        assertFalse(cloud.isOwnDevice)
    }

    @Test
    fun listItemStoredAsAFavouriteRowReadsBackTheSame() {
        val item = DeviceDataSet().setDeviceID("74DA38AABBCC").setDeviceMAC("74DA38AABBCC").setDeviceName("Office")
            .setDevicePM25(7).setDeviceTemperature(21.0).setDeviceHumidity(40).setOdm("garmetra").setStatus("online")
            .setLatitude(24.1).setLongitude(120.6)
        val back = DataMakeHelper.makeDeviceDataSetFormDataBaseData(DataMakeHelper.makeDatabaseData(item))
        // Equality rests on DeviceDataSet's equals, and isOwnDevice comes back false after the
        // round trip.
        assertEquals(item, back)
        assertFalse(back.isOwnDevice)
        assertEquals(listOf("Office", 7, 21.0, 40, 24.1, 120.6),
            listOf(back.deviceName, back.devicePM25, back.deviceTemperature, back.deviceHumidity, back.latitude, back.longitude))
    }
}

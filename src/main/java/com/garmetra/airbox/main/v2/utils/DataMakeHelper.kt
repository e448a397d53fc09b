/*
 * Converts device records between four forms and wraps the LifeService store for the rest of the
 * app. The stored form is DatabaseData. The on-screen form is DeviceDataSet. Cloud data arrives as
 * AirboxDataInfo and DeviceBean, and map markers use GoogleMapItem. The make methods copy fields
 * one by one, and several use "empty" as a placeholder text value. The lookup methods scan
 * lifeService.database in list order and act on the first record that matches. The object keeps no
 * state of its own.
 */
package com.garmetra.airbox.main.v2.utils

import com.normerel.cloud.tsc.query.data.AirBoxDataOutdoor
import com.normerel.etx.provisioning.socket.commands.GetSiteSurveyListCommand
import com.garmetra.airbox.main.apmode.data.SiteSurveyData
import com.garmetra.airbox.main.v2.cloud.air.data.DeviceBean
import com.garmetra.airbox.main.v2.dataset.CustomConstants
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.service.db.DatabaseData
import com.google.android.gms.maps.model.LatLng

object DataMakeHelper {

    /**
     * Sums the character codes of id, so the result ignores character order: "AB" and "BA" both
     * give 65 + 66 = 131, and an empty id gives 0.
     */
    fun parserID2Int(id: String): Int {
        var result = 0
        for (i in id.toCharArray()) {
            result += i.code
        }
        return result
    }

    /**
     * Builds a stored record from a DeviceDataSet. Username, password and model name are set to
     * "empty", and makeDeviceDataSetFormDataBaseData reads an "empty" username as a device the
     * user does not own. Latitude and longitude are stored as text, and a null odm or status
     * throws here.
     */
    fun makeDatabaseData(dataSet: DeviceDataSet): DatabaseData {

        val newItem = DatabaseData()
        newItem.mac = dataSet.mac
        newItem.strDUID = dataSet.deviceID
        newItem.strUsername = "empty"
        newItem.strPassword = "empty"
        newItem.strModelName = "empty"
        newItem.nPushRegister = 0
        newItem.nDeviceType = 2
        newItem.strName = dataSet.deviceName
        newItem.strLatitude = dataSet.latitude.toString()
        newItem.strLongitude = dataSet.longitude.toString()
        newItem.latLng = LatLng(dataSet.latitude, dataSet.longitude)
        newItem.setPM25(dataSet.devicePM25)
        newItem.setPM10(dataSet.devicePM10)
        newItem.temperature = dataSet.deviceTemperature
        newItem.humidity = dataSet.deviceHumidity.toDouble()
        newItem.odm = dataSet.odm!!
        newItem.lastUpdatedTime = dataSet.theDeviceTime
        newItem.status = dataSet.status!!
        newItem.adfStatus = dataSet.adfStatus
        newItem.fWVersion = dataSet.fwVersion
        return newItem
    }
    /**
     * Reverse of makeDatabaseData. It throws if mac is null, and parseDouble throws if the stored
     * latitude or longitude text is not a number.
     */
    fun makeDeviceDataSetFormDataBaseData(data: DatabaseData): DeviceDataSet {
        val result = DeviceDataSet()
        result.dataBaseData = data
        result.setOwnDevice("empty" != data.strUsername)
        result.setDeviceID(data.strDUID)
        result.setDeviceMAC(data.mac!!)
        result.deviceName = data.strName
        result.setDevicePM25(data.pm25)
        result.setDevicePM10(data.pm10)
        result.setDeviceTemperature(data.temperature)
        result.setDeviceHumidity(data.humidity.toInt())
        result.latitude = java.lang.Double.parseDouble(data.strLatitude)
        result.longitude = java.lang.Double.parseDouble(data.strLongitude)
        result.odm = data.odm
        result.setDeviceTime(data.lastUpdatedTime)
        result.setDeviceCO2(data.deviceCO2)
        result.setDeviceHCHO(data.deviceHCHO)
        result.setDeviceTVOC(data.deviceTVOC)
        result.setStatus(data.status)
        result.setAdfStatus(data.adfStatus)
        result.fwVersion = data.fWVersion

        // Picks the device ID. A strDUID of 64 or more characters is kept. Otherwise a
        // 12-character mac replaces it: strDUID "abc" with mac "001122334455" gives device ID
        // "001122334455". In any other case strDUID stays.
        val strDUID = data.strDUID
        val mac = data.mac
        return if (strDUID != null && strDUID.length >= 64) {
            result
        } else if (mac != null && mac.length == 12) {
            result.setDeviceID(mac)
            result
        } else {
            result
        }
    }

    /**
     * Returns null for a null bean. When adfState is false, adfStatus is set to -1 instead of the
     * bean's value.
     */
    fun makeAirBoxDataSetFromCloud(deviceBean: AirBoxDataOutdoor.AirboxDataInfo?, adfState: Boolean): DeviceDataSet? {
        var result: DeviceDataSet? = null
        if (deviceBean != null) {
            result = DeviceDataSet()
            result.setDeviceID(deviceBean.deviceID)
            result.setDeviceMAC(deviceBean.deviceMAC)
            result.deviceName = deviceBean.deviceName
            result.setDevicePM25(deviceBean.pm25.toInt())
            result.setDevicePM10(deviceBean.pm10.toInt())
            result.setDeviceTemperature(deviceBean.temp.toDouble())
            result.setDeviceHumidity(deviceBean.hum.toInt())
            result.latitude = deviceBean.lat.toDouble()
            result.longitude = deviceBean.lon.toDouble()
            result.odm = deviceBean.odm
            result.setStatus(deviceBean.status)
            result.setUtcTime(deviceBean.utcTime)
            result.fwVersion = deviceBean.fwVersion
            result.setAdfStatus(if (adfState) deviceBean.adfStatus else -1)
        }
        return result
    }

    /**
     * DeviceBean.id becomes the device ID and DeviceBean.deviceId becomes the MAC.
     */
    fun makeDeviceDataSetFormDevicesBean(deviceBean: DeviceBean): DeviceDataSet {
        val result = DeviceDataSet()
        result.setDeviceID(deviceBean.id)
        result.setDeviceMAC(deviceBean.deviceId)
        result.deviceName = deviceBean.getTheName()
        result.setDevicePM25(deviceBean.pm25.toInt())
        result.setDevicePM10(deviceBean.pm10.toInt())
        result.setDeviceTemperature(deviceBean.temperature)
        result.setDeviceHumidity(deviceBean.humidity.toInt())
        result.latitude = deviceBean.getLatitude()
        result.longitude = deviceBean.getLongitude()
        result.setArea(deviceBean.area)
        result.setOrg(deviceBean.org)
        result.odm = deviceBean.odm
        result.setStatus(deviceBean.status)
        result.setAdfStatus(deviceBean.adfStatus)
        return result
    }

    /**
     * No MAC is copied into the bean, and a null deviceName throws.
     */
    fun makeDevicesBeanFromDeviceDataSet(dataSet: DeviceDataSet): DeviceBean {
        val newItem = DeviceBean()
        newItem.id = dataSet.deviceID
        newItem.setTheName(dataSet.deviceName!!)
        newItem.setLatitude(dataSet.latitude)
        newItem.setLongitude(dataSet.longitude)
        newItem.pm25 = dataSet.devicePM25.toDouble()
        newItem.pm10 = dataSet.devicePM10.toDouble()
        newItem.temperature = dataSet.deviceTemperature
        newItem.humidity = dataSet.deviceHumidity.toDouble()
        newItem.org = dataSet.org
        newItem.area = dataSet.area
        newItem.odm = dataSet.odm
        newItem.status = dataSet.status
        newItem.adfStatus = dataSet.adfStatus
        return newItem
    }
    /**
     * Unlike the DeviceBean mapping, this also carries the stored record, the firmware version and
     * the UTC time, so the marker can link back to its database entry.
     */
    fun makeGoogleMapItemFromDeviceDataSet(dataSet: DeviceDataSet): GoogleMapItem {
        val newItem = GoogleMapItem()
        newItem.id = dataSet.deviceID
        newItem.setTheName(dataSet.deviceName!!)
        newItem.setLatitude(dataSet.latitude)
        newItem.setLongitude(dataSet.longitude)
        newItem.pm25 = dataSet.devicePM25.toDouble()
        newItem.pm10 = dataSet.devicePM10.toDouble()
        newItem.temperature = dataSet.deviceTemperature
        newItem.humidity = dataSet.deviceHumidity.toDouble()
        newItem.org = dataSet.org
        newItem.area = dataSet.area
        newItem.odm = dataSet.odm
        newItem.status = dataSet.status
        newItem.adfStatus = dataSet.adfStatus
        newItem.setDatabaseData(dataSet.dataBaseData)
        newItem.setFWVersion(dataSet.fwVersion)

        newItem.setUtcTime(dataSet.utcTime)

        return newItem
    }

    /**
     * The marker id comes from mac rather than strDUID. Org and area get the "empty" placeholder
     * because DatabaseData holds neither.
     */
    fun makeGoogleMapItemFromDataBaseData(databaseData: DatabaseData): GoogleMapItem {
        val newItem = GoogleMapItem()
        newItem.id = databaseData.mac
        newItem.setTheName(databaseData.strName!!)
        newItem.setLatitude(java.lang.Double.parseDouble(databaseData.strLatitude))
        newItem.setLongitude(java.lang.Double.parseDouble(databaseData.strLongitude))
        newItem.pm25 = databaseData.pm25.toDouble()
        newItem.pm10 = databaseData.pm10.toDouble()
        newItem.temperature = databaseData.temperature
        newItem.humidity = databaseData.humidity
        newItem.org = "empty"
        newItem.area = "empty"
        newItem.odm = databaseData.odm
        newItem.status = databaseData.status
        newItem.adfStatus = databaseData.adfStatus
        newItem.setDatabaseData(databaseData)
        return newItem
    }
    fun insert(lifeService: LifeService, newData: DatabaseData) {
        lifeService.insert(newData)
    }

    /**
     * Copies the listed fields onto dst and passes dst itself to lifeService.update, rather than
     * src. Fields not listed, such as latLng and fWVersion, keep dst's own values.
     */
    fun update(lifeService: LifeService, dst: DatabaseData, src: DatabaseData) {
        dst.strDUID = src.strDUID
        dst.mac = src.mac
        dst.nPnV = src.nPnV
        dst.nDeviceType = src.nDeviceType
        dst.strName = src.strName
        dst.strUsername = src.strUsername
        dst.strPassword = src.strPassword
        dst.nPushRegister = src.nPushRegister
        dst.strModelName = src.strModelName
        dst.strPushSound = src.strPushSound
        dst.strIPAddr = src.strIPAddr
        dst.nWebPort = src.nWebPort
        dst.nFWUpgradeAlert = src.nFWUpgradeAlert
        dst.nFWUpgradeCheckTime = src.nFWUpgradeCheckTime
        dst.strFWUpgradeVer = src.strFWUpgradeVer
        dst.nDefaultPasswordAlert = src.nDefaultPasswordAlert
        dst.strLongitude = src.strLongitude
        dst.strLatitude = src.strLatitude
        dst.setPM25(src.pm25)
        dst.setPM10(src.pm10)
        dst.temperature = src.temperature
        dst.humidity = src.humidity
        dst.odm = src.odm
        dst.lastUpdatedTime = src.lastUpdatedTime
        dst.upgradeEnable = src.upgradeEnable
        dst.deviceCO2 = src.deviceCO2
        dst.deviceHCHO = src.deviceHCHO
        dst.deviceTVOC = src.deviceTVOC
        dst.status = src.status
        dst.adfStatus = src.adfStatus
        dst.syncTime = src.syncTime
        lifeService.update(dst)
    }

    /**
     * A null service gives false. Each record matches if either strDUID or mac equals deviceID,
     * ignoring case. With Kotlin's nullable equals, a null deviceID matches a record whose strDUID
     * or mac is also null.
     */
    fun contains(lifeService: LifeService?, deviceID: String?): Boolean {
        lifeService?.let {
            for (databaseData in  it.database)
            if (databaseData.strDUID.equals(deviceID, ignoreCase = true)) {
                return true
            } else if (databaseData.mac.equals(deviceID, ignoreCase = true)) {
                return true
            }
        }
        return false
    }



    /**
     * Matches strDUID exactly and with case, unlike contains, and never checks mac. The result
     * indexes lifeService.database, and -1 means the list is empty or nothing matched.
     */
    fun getIndexAtDB(lifeService: LifeService, deviceID: String): Int {
        val databaseDataList = lifeService.database
        val count = databaseDataList.size
        if (count > 0) {
            var i = 0
            do {
                if (databaseDataList[i].strDUID == deviceID) {
                    return i
                }
            } while (++i < count)
        }
        return -1
    }

    /**
     * For each record in list order, the first test is an exact, non-empty strDUID match. The
     * second is strDUID containing deviceID as a substring, or mac equal to it ignoring case. For
     * example, strDUID "ABC123" matches deviceID "C12". An empty deviceID matches the first record
     * with a non-null strDUID.
     */
    fun getDatabaseData(lifeService: LifeService?, deviceID: String): DatabaseData? {
        val databases: List<DatabaseData> = lifeService?.database ?: return null
        for (data in databases) {
            val strDUID = data.strDUID
            val mac = data.mac
            if (strDUID != null && strDUID.isNotEmpty() && strDUID == deviceID) {
                return data
            }
            if (strDUID?.contains(deviceID) == true
                || (mac != null &&
                        mac.isNotEmpty() &&
                        mac.equals(deviceID, ignoreCase = true))
            ) {
                return data
            }
        }
        return null
    }


    /**
     * Reports success when LifeService.delete returns a non-null value.
     */
    fun deleteDevice(lifeService: LifeService, databaseData: DatabaseData): Boolean {
        return if (null != lifeService.delete(databaseData)) {
            true
        } else {
            false
        }
    }

    /**
     * Issues one delete call for each record in lifeService.database.
     */
    fun deleteAll(lifeService: LifeService) {
        for (data in lifeService.database) {
            lifeService.delete(data)
        }
    }


    /**
     * Returns the list index of the first record whose model name CustomConstants.isV2Box accepts,
     * or -1. Records built by makeDatabaseData have the model "empty".
     */
    fun getV2AirBoxIndex(lifeService: LifeService): Int {
        val size = lifeService.database.size
        return if (size > 0) {
            for (i in 0 until size) {
                if (CustomConstants.isV2Box(lifeService.database[i].strModelName)) {
                    return i
                }
            }
            -1
        } else {
            -1
        }
    }

    /**
     * Same search as getV2AirBoxIndex, but returns the record itself, or null if no record
     * matches.
     */
    fun getV2AirBoxData(lifeService: LifeService): DatabaseData? {
        for (data in lifeService.database) {
            if (CustomConstants.isV2Box(data.strModelName)) {
                return data
            }
        }
        return null
    }


    /**
     * Maps the numeric security code to a label: 0 gives "NONE", 1 gives "WEP", 2–3 give "WPA" and
     * 4–6 give "WPA2". Any other value gives "UNKNOW", so security 5 yields "WPA2" and 9 yields
     * "UNKNOW".
     */
    internal fun makeSiteSurveyDataFromWiFiInfo(wiFiInfo: GetSiteSurveyListCommand.WiFiInfo): SiteSurveyData.ClsSurveyData {
        val data = SiteSurveyData.ClsSurveyData()
        data.strSSID = wiFiInfo.ssid
        data.strEncryption = when (wiFiInfo.security) {
            0 -> {
                "NONE"
            }
            1 -> {
                "WEP"
            }
            2, 3 -> {
                "WPA"
            }
            4, 5, 6 -> {
                "WPA2"
            }
            else -> {
                "UNKNOW"
            }
        }
        data.nSignal = wiFiInfo.signal
        data.nChannel = wiFiInfo.channel
        return data
    }
}

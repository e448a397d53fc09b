/*
 * Holds one air-quality device's identity, location, readings and status as a mutable record that
 * callers fill through chained setters, each returning the same instance. It is passed between
 * Android components as a Parcelable: writeToParcel and readFromParcel must handle the same fields
 * in the same order. Equality and hashing use only deviceID, so sets and lists treat records with
 * equal IDs as one device. theDeviceTime picks between the stored UTC time and the raw device time
 * when read.
 */
package com.garmetra.airbox.main.v2.dataset

import android.os.Parcel
import android.os.Parcelable
import androidx.core.os.ParcelableCompat
import androidx.core.os.ParcelableCompatCreatorCallbacks
import com.garmetra.airbox.main.v2.utils.TimeUtils
import com.garmetra.airbox.service.db.DatabaseData
import com.garmetra.airbox.tools.Arith
import com.garmetra.airbox.tools.ObjectHelper

class DeviceDataSet() : Parcelable, Cloneable {
    companion object {
        /**
         * The class loader passed by the callback is ignored; every record is rebuilt through the
         * Parcel constructor.
         */
        @JvmField val CREATOR: Parcelable.Creator<DeviceDataSet> = ParcelableCompat.newCreator(object : ParcelableCompatCreatorCallbacks<DeviceDataSet> {
            override fun createFromParcel(`in`: Parcel, loader: ClassLoader?): DeviceDataSet? {
                return DeviceDataSet(`in`)
            }

            override fun newArray(size: Int): Array<DeviceDataSet?> {
                return arrayOfNulls(size)
            }
        })
    }

    var isOwnDevice: Boolean = false
    var isRecommendDevice: Boolean = false
    /**
     * Fields with a private setter change only through the fluent set methods below or through
     * readFromParcel.
     */
    var deviceID: String? = ""
        private set
    var mac: String? = ""
        private set
    var deviceName: String? = ""
    /**
     * PM2.5, PM10, temperature, humidity and adfStatus start at -1, while CO2, HCHO and TVOC start
     * as the string "0".
     */
    var devicePM25: Int = -1
        private set
    var devicePM10: Int = -1
        private set
    var deviceDistance: Double = 0.toDouble()
    var deviceCardinal: String? = ""
    var deviceTemperature: Double = -1.0
        private set
    var deviceHumidity: Int = -1
        private set
    private var deviceTime: String = ""

    // Prefers the UTC time converted to the local time zone, falls back to the raw device time
    val theDeviceTime: String
        get() {
            var time = deviceTime
            val utcTime = utcTime
            // A null or empty utcTime skips the conversion, so for example utcTime "" returns
            // deviceTime unchanged.
            if (!utcTime.isNullOrEmpty()) {
                time = TimeUtils.convertTime(utcTime, TimeUtils.getTimeZoneOffsetTime())
            }
            return time
        }

    var latitude: Double = 0.toDouble()
    var longitude: Double = 0.toDouble()
    var area: String? = ""
        private set
    var org: String? = ""
        private set
    var deviceCO2: String = "0"
        private set
    var deviceHCHO: String = "0"
        private set
    var deviceTVOC: String = "0"
        private set
    var dataBaseData: DatabaseData? = null
    var odm: String? = ""
    var status: String? = ""
        private set
    var adfStatus: Int = -1
        private set
    var fwVersion: String = ""
    var utcTime: String? = ""
        private set

    constructor(`in`: Parcel) : this() {
        readFromParcel(`in`)
    }

    override fun equals(obj: Any?): Boolean {
        if (obj == null) {
            return false
        }
        if (this === obj) {
            return true
        }
        if (obj !is DeviceDataSet) {
            return false
        }
        // Only deviceID decides equality; an instance with a null deviceID equals only itself.
        val another = obj.deviceID ?: return false
        return ObjectHelper.equals(deviceID, another)
    }

    /**
     * Agrees with equals: every record with the same deviceID gets the same hash, and a null ID
     * hashes to 0.
     */
    override fun hashCode(): Int {
        return deviceID?.hashCode() ?: 0
    }

    override fun toString(): String {
        val helper = ObjectHelper.toStringHelper(this)
        helper.add("Name", deviceName)
        helper.add("ID", deviceID)
        helper.add("odm", odm)
        helper.add("PM2.5", devicePM25)
        helper.add("Temp", deviceTemperature)
        helper.add("Humidity", deviceHumidity)
        helper.add("Owned", isOwnDevice)
        helper.add("Status", status)
        return helper.toString()
    }

    /**
     * Object.clone makes a shallow copy, so the clone shares the same dataBaseData reference as
     * the original. If the exception is caught, the freshly built default instance is returned
     * instead.
     */
    public override fun clone(): Any {
        var d = DeviceDataSet()
        try {
            d = super.clone() as DeviceDataSet
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }

        return d
    }

    /**
     * Each setter returns this, so calls can be chained while building one record.
     */
    fun setOwnDevice(ownDevice: Boolean): DeviceDataSet {
        this.isOwnDevice = ownDevice
        return this
    }

    fun setDeviceID(deviceID: String?): DeviceDataSet {
        this.deviceID = deviceID
        return this
    }

    fun setDeviceMAC(mac: String?): DeviceDataSet {
        this.mac = mac
        return this
    }

    fun setDeviceName(deviceName: String?): DeviceDataSet {
        this.deviceName = deviceName
        return this
    }

    fun setDevicePM25(devicePM25: Int): DeviceDataSet {
        this.devicePM25 = devicePM25
        return this
    }

    fun setDeviceTemperature(deviceTemperature: Double): DeviceDataSet {
        // The temperature is stored after passing through Arith.decimalFormat with the given
        // arguments, not as the raw input value.
        this.deviceTemperature = Arith.decimalFormat(1, deviceTemperature, true)
        return this
    }

    fun setDeviceHumidity(deviceHumidity: Int): DeviceDataSet {
        this.deviceHumidity = deviceHumidity
        return this
    }

    fun setDeviceTime(deviceTime: String): DeviceDataSet {
        this.deviceTime = deviceTime
        return this
    }

    fun setLatitude(latitude: Double): DeviceDataSet {
        this.latitude = latitude
        return this
    }

    fun setLongitude(longitude: Double): DeviceDataSet {
        this.longitude = longitude
        return this
    }

    fun setArea(area: String?): DeviceDataSet {
        this.area = area
        return this
    }

    fun setOrg(org: String?): DeviceDataSet {
        this.org = org
        return this
    }

    fun setDevicePM10(devicePM10: Int): DeviceDataSet {
        this.devicePM10 = devicePM10
        return this
    }

    fun setDeviceCO2(deviceCO2: String): DeviceDataSet {
        this.deviceCO2 = deviceCO2
        return this
    }

    fun setDeviceHCHO(deviceHCHO: String): DeviceDataSet {
        this.deviceHCHO = deviceHCHO
        return this
    }

    fun setDeviceTVOC(deviceTCOV: String): DeviceDataSet {
        this.deviceTVOC = deviceTCOV
        return this
    }

    fun setDataBaseData(dataBaseData: DatabaseData?): DeviceDataSet {
        this.dataBaseData = dataBaseData
        return this
    }

    fun setOdm(odm: String?): DeviceDataSet {
        this.odm = odm
        return this
    }

    /**
     * A null status is ignored and the earlier value is kept, so chaining setStatus(null) never
     * clears it.
     */
    fun setStatus(status: String?): DeviceDataSet {
        if (status == null) {
            return this
        }
        this.status = status
        return this
    }

    fun setAdfStatus(adfStatus: Int): DeviceDataSet {
        this.adfStatus = adfStatus
        return this
    }

    fun setFwVersion(fwVersion: String): DeviceDataSet {
        this.fwVersion = fwVersion
        return this
    }

    fun setUtcTime(utcTime: String?): DeviceDataSet {
        this.utcTime = utcTime
        return this
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * Only the fields written here survive parceling: mac, area, org, the CO2/HCHO/TVOC strings,
     * dataBaseData and fwVersion are not written and keep their defaults after reading. Booleans
     * are stored as one byte each, 1 for true and 0 for false.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeByte((if (isOwnDevice) 1 else 0).toByte())
        dest.writeByte((if (isRecommendDevice) 1 else 0).toByte())
        dest.writeString(deviceID)
        dest.writeString(deviceName)
        dest.writeInt(devicePM25)
        dest.writeInt(devicePM10)
        dest.writeDouble(deviceDistance)
        dest.writeString(deviceCardinal)
        dest.writeDouble(deviceTemperature)
        dest.writeInt(deviceHumidity)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
        // deviceTime is a non-null String, so a parcel produced here always holds a string in this
        // slot.
        dest.writeString(deviceTime)
        dest.writeString(odm)
        dest.writeString(status)
        dest.writeInt(adfStatus)
        dest.writeString(utcTime)
    }

    /**
     * Reads must mirror writeToParcel exactly; adding, removing or reordering a field on one side
     * alone shifts every later value.
     */
    private fun readFromParcel(`in`: Parcel) {
        isOwnDevice = `in`.readByte().toInt() != 0
        isRecommendDevice = `in`.readByte().toInt() != 0
        deviceID = `in`.readString()
        deviceName = `in`.readString()
        devicePM25 = `in`.readInt()
        devicePM10 = `in`.readInt()
        deviceDistance = `in`.readDouble()
        deviceCardinal = `in`.readString()
        deviceTemperature = `in`.readDouble()
        deviceHumidity = `in`.readInt()
        latitude = `in`.readDouble()
        longitude = `in`.readDouble()
        // The non-null assertion holds for parcels written by writeToParcel, because deviceTime is
        // never null there.
        deviceTime = `in`.readString()!!
        odm = `in`.readString()
        // Unlike setStatus, this assignment accepts null, so a record that was parceled with a
        // null status keeps it.
        status = `in`.readString()
        adfStatus = `in`.readInt()
        utcTime = `in`.readString()
    }
}

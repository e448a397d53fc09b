/*
 * Holds one device's configuration as flat nullable properties that Gson fills from snake_case
 * JSON keys through @SerializedName, plus small nested data classes for per-camera motion, audio
 * and video objects keyed by number. The class is also Parcelable: writeToParcel emits token, id
 * and most scalar properties in one fixed sequence, and the Parcel constructor reads them back in
 * that same sequence, so the two lists must always change together. Builder collects a few values,
 * creates the instance from token and id, and copies its fields onto it. An optional
 * BuilderPurifier fills the purifier block partway through that copy.
 */
package com.normerel.cloud.tsc.device.data

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

/**
 * token and id are the only constructor inputs and pass straight to DeviceData; every property
 * declared here starts null and is later set by Gson, the Parcel constructor or Builder.build.
 */
class ConfigurationData(
    token: String, id: String) : DeviceData(token, id), Parcelable {

    /**
     * Nullable Boolean, so an absent activation_state key stays null rather than turning into
     * false; the parcel code uses writeValue and readValue for it so that null survives a round
     * trip.
     */
    @SerializedName("activation_state")
    var activation: Boolean? = null

    @SerializedName("odm")
    var odm: String? = null

    /**
     * The property name differs from its JSON key device_name; search by key when tracing server
     * payloads.
     */
    @SerializedName("device_name")
    var name: String? = null

    @SerializedName("location")
    var location: String? = null

    @SerializedName("audio_detection")
    var audioDetection: String? = null

    /**
     * Int? rather than Int so a missing key is distinguishable from a real 0; the parcel code uses
     * writeValue for this reason.
     */
    @SerializedName("audio_sensitivity")
    var audioSensitivity: Int? = null

    @SerializedName("dst")
    var dst: String? = null

    @SerializedName("led_status")
    var ledStatus: String? = null

    @SerializedName("ring_led_enable")
    var ringLedEnable: Int? = null

    @SerializedName("ring_led_level")
    var ringLedLevel: String? = null

    @SerializedName("mic_status")
    var micStatus: String? = null

    @SerializedName("motion_detection")
    var motionDetection: String? = null

    @SerializedName("motion_zone")
    var motionZone: String? = null

    @SerializedName("night_mode")
    var nightMode: String? = null

    @SerializedName("privacy_mode")
    var privacyMode: String? = null

    @SerializedName("recording_ahead")
    var recordingAhead: Int? = null

    @SerializedName("speaker_status")
    var speakerStatus: String? = null

    @SerializedName("storage_plan")
    var storagePlan: String? = null

    /**
     * timezone and tz are two separate JSON keys held in two properties, and both are parcelled
     * independently.
     */
    @SerializedName("timezone")
    var timeZone: String? = null

    @SerializedName("tz")
    var tz: String? = null

    /**
     * Bound to push_notification, not push_enable; pushEnable below is the property for
     * push_enable.
     */
    @SerializedName("push_notification")
    var notificationStatus: Int? = null

    @SerializedName("push_enable")
    var pushEnable: Int? = null

    /**
     * The temperature_* keys map to shorter temp* property names.
     */
    @SerializedName("temperature_push_enable")
    var tempPushEnable: Int? = null

    @SerializedName("temperature_max")
    var tempMax: String? = null

    @SerializedName("temperature_min")
    var tempMin: String? = null

    /**
     * The moisture_* keys map to properties named humi*, so code that looks for a moisture
     * property will not find one.
     */
    @SerializedName("moisture_push_enable")
    var humiPushEnable: Int? = null

    @SerializedName("moisture_max")
    var humiMax: String? = null

    @SerializedName("moisture_min")
    var humiMin: String? = null

    @SerializedName("pm2.5_push_enable")
    var pm25PushEnable: Int? = null

    @SerializedName("pm2.5_level")
    var pm25Level: String? = null

    @SerializedName("pm2.5_max")
    var pm25Max: String? = null

    @SerializedName("pm2.5_min")
    var pm25Min: String? = null

    @SerializedName("pm10_push_enable")
    var pm10PushEnable: Int? = null

    @SerializedName("pm10_level")
    var pm10Level: String? = null

    @SerializedName("pm10_max")
    var pm10Max: String? = null

    @SerializedName("co2_push_enable")
    var CO2PushEnable: Int? = null

    @SerializedName("co2_level")
    var CO2Level: String? = null

    @SerializedName("co2_max")
    var CO2Max: String? = null

    @SerializedName("co_push_enable")
    var COPushEnable: Int? = null

    @SerializedName("co_level")
    var COLevel: String? = null

    @SerializedName("co_max")
    var COMax: String? = null

    @SerializedName("hcho_push_enable")
    var HCHOPushEnable: Int? = null

    @SerializedName("hcho_level")
    var HCHOLevel: String? = null

    @SerializedName("hcho_max")
    var HCHOMax: String? = null

    @SerializedName("tvoc_push_enable")
    var TVOCPushEnable: Int? = null

    @SerializedName("tvoc_level")
    var TVOCLevel: String? = null

    @SerializedName("tvoc_max")
    var TVOCMax: String? = null

    /**
     * The purifier_* block is parcelled after purifierName and purifierModel. On the Builder path
     * it is filled only by BuilderPurifier.build.
     */
    @SerializedName("purifier_manually_enable")
    var purifierManuallyEnable: Int? = null

    @SerializedName("purifier_manually_power")
    var purifierManuallyPower: Int? = null

    @SerializedName("purifier_manually_fan_speed")
    var purifierManuallyFanSpeed: Int? = null

    @SerializedName("purifier_manually_sanitizer_enable")
    var purifierManuallySanitizerEnable: Int? = null

    @SerializedName("purifier_manually_night_light_enable")
    var purifierManuallyNightLightEnable: Int? = null

    @SerializedName("purifier_manually_push_enable")
    var purifierManuallyPushEnable: Int? = null

    @SerializedName("purifier_manually_close_co2_enable")
    var purifierManuallyCloseCO2Enable: Int? = null

    @SerializedName("purifier_manually_close_co2")
    var purifierManuallyCloseCO2: String? = null

    @SerializedName("purifier_manually_close_time_enable")
    var purifierManuallyCloseTimeEnable: Int? = null

    @SerializedName("purifier_manually_close_time")
    var purifierManuallyCloseTime: String? = null

    @SerializedName("purifier_schedule_enable")
    var purifierScheduleEnable: Int? = null

    @SerializedName("purifier_schedule_push_enable")
    var purifierSchedulePushEnable: Int? = null

    @SerializedName("purifier_schedule_start")
    var purifierScheduleStart: String? = null

    @SerializedName("purifier_schedule_end")
    var purifierScheduleEnd: String? = null

    @SerializedName("purifier_schedule_week")
    var purifierScheduleWeek: String? = null

    @SerializedName("purifier_schedule_fan_speed")
    var purifierScheduleFanSpeed: Int? = null

    @SerializedName("purifier_schedule_sanitizer_enable")
    var purifierScheduleSanitizerEnable: Int? = null

    @SerializedName("purifier_schedule_night_light_enable")
    var purifierScheduleNightLightEnable: Int? = null

    @SerializedName("purifier_smart_enable")
    var purifierSmartEnable: Int? = null

    @SerializedName("purifier_smart_push_enable")
    var purifierSmartPushEnable: Int? = null

    @SerializedName("purifier_smart_co2_min")
    var purifierSmartCO2Min: String? = null

    @SerializedName("purifier_smart_co2_max")
    var purifierSmartCO2Max: String? = null

    @SerializedName("purifier_smart_fan_speed")
    var purifierSmartFanSpeed: Int? = null

    @SerializedName("purifier_smart_sanitizer_enable")
    var purifierSmartSanitizerEnable: Int? = null

    @SerializedName("purifier_smart_night_light_enable")
    var purifierSmartNightLightEnable: Int? = null

    /**
     * The ext values are kept as strings and are copied as-is; nothing in this class parses them.
     */
    @SerializedName("purifier_ext_on")
    var purifierExtOn: String? = null

    @SerializedName("purifier_ext_off")
    var purifierExtOff: String? = null

    @SerializedName("purifier_ext_fan_speed_high")
    var purifierExtFanSpeedHigh: String? = null

    @SerializedName("purifier_ext_fan_speed_middle")
    var purifierExtFanSpeedMiddle: String? = null

    @SerializedName("purifier_ext_fan_speed_low")
    var purifierExtFanSpeedLow: String? = null

    @SerializedName("purifier_ext_sanitizer_on")
    var purifierExtSanitizerOn: String? = null

    @SerializedName("purifier_ext_sanitizer_off")
    var purifierExtSanitizerOff: String? = null

    @SerializedName("purifier_ext_night_light_on")
    var purifierExtNightLightOn: String? = null

    @SerializedName("purifier_ext_night_light_off")
    var purifierExtNightLightOff: String? = null

    /**
     * Declared near the end but parcelled before the purifier_manually_* values, right after
     * TVOCMax.
     */
    @SerializedName("purifier_name")
    var purifierName: String? = null

    @SerializedName("purifier_model")
    var purifierModel: String? = null

    /**
     * JSON list of Motion rectangles; not written to the parcel, so an instance rebuilt from a
     * Parcel has it null.
     */
    @SerializedName("motion_area")
    var motionArea: ArrayList<Motion>? = null

    /**
     * Object keyed "1" to "4"; not parcelled, so it is null after a Parcel round trip.
     */
    @SerializedName("audio")
    var audio: Audio? = null

    /**
     * Object keyed "1" to "8"; not parcelled either.
     */
    @SerializedName("video")
    var video: Video? = null

    @SerializedName("slave")
    var slave: String? = null

    @SerializedName("upload")
    var upload: Int? = null

    @SerializedName("fuzzy")
    var fuzzy: Int? = null

    @SerializedName("cert")
    var cert: String? = null

    /**
     * Bound to the JSON key conn_type.
     */
    @SerializedName("conn_type")
    var connectType: String? = null

    @SerializedName("package_plan")
    var packagePlan: String? = null

    /**
     * Bound to the singular key version; not parcelled.
     */
    @SerializedName("version")
    var versions: String? = null

    /**
     * latitude and longitude are set through Builder but are not written to the parcel, so they do
     * not survive a Parcel round trip.
     */
    @SerializedName("latitude")
    var latitude: String? = null

    @SerializedName("longitude")
    var longitude: String? = null

    /**
     * Every parameter has a default, so Kotlin also emits a no-arg constructor. Keys missing from
     * the JSON therefore come out as 0, not null: {"width": 40} gives startX 0, startY 0, width
     * 40, height 0.
     */
    data class Motion(
        @SerializedName("sensitivity")
        var sensitivity: Int = 0,
        @SerializedName("location")
        var location: Int = 0,
        @SerializedName("start_x")
        var startX: Int = 0,
        @SerializedName("start_y")
        var startY: Int = 0,
        @SerializedName("width")
        var width: Int = 0,
        @SerializedName("height")
        var height: Int = 0
    )

    /**
     * Maps an object such as {"1": {...}, "2": {...}} onto cam1 to cam3; Gson ignores keys with no
     * matching property, so a "4" entry would be dropped.
     */
    data class MotionSV(
        @SerializedName("1")
        var cam1: Motion? = null,
        @SerializedName("2")
        var cam2: Motion? = null,
        @SerializedName("3")
        var cam3: Motion? = null
    )

    /**
     * Holds up to four mic entries keyed "1" to "4", each wrapped in MicStatus.
     */
    data class Audio(
        @SerializedName("1")
        var micStatus1: MicStatus? = null,
        @SerializedName("2")
        var micStatus2: MicStatus? = null,
        @SerializedName("3")
        var micStatus3: MicStatus? = null,
        @SerializedName("4")
        var micStatus4: MicStatus? = null
    )

    /**
     * Wraps the single mic_status value of one numbered audio entry, separate from the top-level
     * micStatus property.
     */
    data class MicStatus(
        @SerializedName("mic_status")
        var micStatus: String? = null
    )

    /**
     * Up to eight camera entries keyed "1" to "8"; any higher key finds no property and is
     * skipped.
     */
    data class Video(
        @SerializedName("1")
        var cam1: CamConfig? = null,
        @SerializedName("2")
        var cam2: CamConfig? = null,
        @SerializedName("3")
        var cam3: CamConfig? = null,
        @SerializedName("4")
        var cam4: CamConfig? = null,
        @SerializedName("5")
        var cam5: CamConfig? = null,
        @SerializedName("6")
        var cam6: CamConfig? = null,
        @SerializedName("7")
        var cam7: CamConfig? = null,
        @SerializedName("8")
        var cam8: CamConfig? = null
    )

    /**
     * Here motion_area is a MotionSV object keyed by number, whereas the top-level motion_area is
     * a list of Motion.
     */
    data class CamConfig(
        @SerializedName("motion_area")
        var motionArea: MotionSV? = null,
        @SerializedName("motion_detection")
        var motionDetection: String? = null,
        @SerializedName("name")
        var cameraName: String? = null,
        @SerializedName("privacy_mode")
        var privacyMode: String? = null
    )

    /**
     * Parcel stores no field names, only values in sequence, so these reads must mirror
     * writeToParcel one for one; a missing or extra read shifts every later value into the wrong
     * property. The !! makes construction fail with a NullPointerException if a null was written
     * for token or id.
     */
    constructor(parcel: Parcel) : this(parcel.readString()!!, parcel.readString()!!) {
        // readValue returns whatever writeValue stored, including null; as? turns null, or a value
        // of another type, into null instead of throwing.
        activation = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        odm = parcel.readString()
        name = parcel.readString()
        location = parcel.readString()
        audioDetection = parcel.readString()
        // Int::class.java is the primitive int class. readValue only uses the loader for custom
        // types, so a boxed Integer or null still reads correctly.
        audioSensitivity = parcel.readValue(Int::class.java.classLoader) as? Int
        dst = parcel.readString()
        ledStatus = parcel.readString()
        ringLedEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        ringLedLevel = parcel.readString()
        micStatus = parcel.readString()
        motionDetection = parcel.readString()
        motionZone = parcel.readString()
        nightMode = parcel.readString()
        privacyMode = parcel.readString()
        recordingAhead = parcel.readValue(Int::class.java.classLoader) as? Int
        speakerStatus = parcel.readString()
        storagePlan = parcel.readString()
        timeZone = parcel.readString()
        tz = parcel.readString()
        notificationStatus = parcel.readValue(Int::class.java.classLoader) as? Int
        pushEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        tempPushEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        tempMax = parcel.readString()
        tempMin = parcel.readString()
        humiPushEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        humiMax = parcel.readString()
        humiMin = parcel.readString()
        pm25PushEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        pm25Level = parcel.readString()
        pm25Max = parcel.readString()
        pm25Min = parcel.readString()
        pm10PushEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        pm10Level = parcel.readString()
        pm10Max = parcel.readString()
        CO2PushEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        CO2Level = parcel.readString()
        CO2Max = parcel.readString()
        COPushEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        COLevel = parcel.readString()
        COMax = parcel.readString()
        HCHOPushEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        HCHOLevel = parcel.readString()
        HCHOMax = parcel.readString()
        TVOCPushEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        TVOCLevel = parcel.readString()
        TVOCMax = parcel.readString()
        // Read here, before the purifier_manually_* values, because that is where writeToParcel
        // puts them, not where they are declared.
        purifierName = parcel.readString()
        purifierModel = parcel.readString()
        // These two reads consume the two values written right after purifierModel and discard
        // them. They must stay so that purifierManuallyEnable and everything after it line up with
        // the write side.
        parcel.readValue(Int::class.java.classLoader)
        parcel.readValue(Int::class.java.classLoader)
        purifierManuallyEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierManuallyPower = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierManuallyFanSpeed = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierManuallySanitizerEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierManuallyNightLightEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierManuallyPushEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierManuallyCloseCO2Enable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierManuallyCloseCO2 = parcel.readString()
        purifierManuallyCloseTimeEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierManuallyCloseTime = parcel.readString()
        purifierScheduleEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierSchedulePushEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierScheduleStart = parcel.readString()
        purifierScheduleEnd = parcel.readString()
        purifierScheduleWeek = parcel.readString()
        purifierScheduleFanSpeed = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierScheduleSanitizerEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierScheduleNightLightEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierSmartEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierSmartPushEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierSmartCO2Min = parcel.readString()
        purifierSmartCO2Max = parcel.readString()
        purifierSmartFanSpeed = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierSmartSanitizerEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierSmartNightLightEnable = parcel.readValue(Int::class.java.classLoader) as? Int
        purifierExtOn = parcel.readString()
        purifierExtOff = parcel.readString()
        purifierExtFanSpeedHigh = parcel.readString()
        purifierExtFanSpeedMiddle = parcel.readString()
        purifierExtFanSpeedLow = parcel.readString()
        purifierExtSanitizerOn = parcel.readString()
        purifierExtSanitizerOff = parcel.readString()
        purifierExtNightLightOn = parcel.readString()
        purifierExtNightLightOff = parcel.readString()
        // The trailing fields come last in both methods; a new parcelled property is easiest to
        // add at the end of both lists at once.
        slave = parcel.readString()
        upload = parcel.readValue(Int::class.java.classLoader) as? Int
        fuzzy = parcel.readValue(Int::class.java.classLoader) as? Int
        cert = parcel.readString()
        connectType = parcel.readString()
        // latitude, longitude, versions, motionArea, audio and video are not read here, so they
        // stay at their null initial values.
        packagePlan = parcel.readString()
    }

    /**
     * Strings use writeString and nullable Int or Boolean values use writeValue, which writes a
     * type tag so null round-trips. Each line here has a matching read at the same position in the
     * Parcel constructor.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // token and id go first because the Parcel constructor reads the first two strings to call
        // the primary constructor before anything else.
        parcel.writeString(token)
        parcel.writeString(id)
        parcel.writeValue(activation)
        parcel.writeString(odm)
        parcel.writeString(name)
        parcel.writeString(location)
        parcel.writeString(audioDetection)
        parcel.writeValue(audioSensitivity)
        parcel.writeString(dst)
        parcel.writeString(ledStatus)
        parcel.writeValue(ringLedEnable)
        parcel.writeString(ringLedLevel)
        parcel.writeString(micStatus)
        parcel.writeString(motionDetection)
        parcel.writeString(motionZone)
        parcel.writeString(nightMode)
        parcel.writeString(privacyMode)
        parcel.writeValue(recordingAhead)
        parcel.writeString(speakerStatus)
        parcel.writeString(storagePlan)
        parcel.writeString(timeZone)
        parcel.writeString(tz)
        parcel.writeValue(notificationStatus)
        parcel.writeValue(pushEnable)
        parcel.writeValue(tempPushEnable)
        parcel.writeString(tempMax)
        parcel.writeString(tempMin)
        parcel.writeValue(humiPushEnable)
        parcel.writeString(humiMax)
        parcel.writeString(humiMin)
        parcel.writeValue(pm25PushEnable)
        parcel.writeString(pm25Level)
        parcel.writeString(pm25Max)
        parcel.writeString(pm25Min)
        parcel.writeValue(pm10PushEnable)
        parcel.writeString(pm10Level)
        parcel.writeString(pm10Max)
        parcel.writeValue(CO2PushEnable)
        parcel.writeString(CO2Level)
        parcel.writeString(CO2Max)
        parcel.writeValue(COPushEnable)
        parcel.writeString(COLevel)
        parcel.writeString(COMax)
        parcel.writeValue(HCHOPushEnable)
        parcel.writeString(HCHOLevel)
        parcel.writeString(HCHOMax)
        parcel.writeValue(TVOCPushEnable)
        parcel.writeString(TVOCLevel)
        parcel.writeString(TVOCMax)
        // Written immediately after TVOCMax, matching the read position of purifierName and
        // purifierModel.
        parcel.writeString(purifierName)
        parcel.writeString(purifierModel)
        // These two values fill the two slots the Parcel constructor reads and discards after
        // purifierModel. Removing them without removing those reads would shift every later
        // purifier value by two.
        parcel.writeValue(HCHOPushEnable)
        parcel.writeValue(HCHOPushEnable)
        parcel.writeValue(purifierManuallyEnable)
        parcel.writeValue(purifierManuallyPower)
        parcel.writeValue(purifierManuallyFanSpeed)
        parcel.writeValue(purifierManuallySanitizerEnable)
        parcel.writeValue(purifierManuallyNightLightEnable)
        parcel.writeValue(purifierManuallyPushEnable)
        parcel.writeValue(purifierManuallyCloseCO2Enable)
        parcel.writeString(purifierManuallyCloseCO2)
        parcel.writeValue(purifierManuallyCloseTimeEnable)
        parcel.writeString(purifierManuallyCloseTime)
        parcel.writeValue(purifierScheduleEnable)
        parcel.writeValue(purifierSchedulePushEnable)
        parcel.writeString(purifierScheduleStart)
        parcel.writeString(purifierScheduleEnd)
        parcel.writeString(purifierScheduleWeek)
        parcel.writeValue(purifierScheduleFanSpeed)
        parcel.writeValue(purifierScheduleSanitizerEnable)
        parcel.writeValue(purifierScheduleNightLightEnable)
        parcel.writeValue(purifierSmartEnable)
        parcel.writeValue(purifierSmartPushEnable)
        parcel.writeString(purifierSmartCO2Min)
        parcel.writeString(purifierSmartCO2Max)
        parcel.writeValue(purifierSmartFanSpeed)
        parcel.writeValue(purifierSmartSanitizerEnable)
        parcel.writeValue(purifierSmartNightLightEnable)
        parcel.writeString(purifierExtOn)
        parcel.writeString(purifierExtOff)
        parcel.writeString(purifierExtFanSpeedHigh)
        parcel.writeString(purifierExtFanSpeedMiddle)
        parcel.writeString(purifierExtFanSpeedLow)
        parcel.writeString(purifierExtSanitizerOn)
        parcel.writeString(purifierExtSanitizerOff)
        parcel.writeString(purifierExtNightLightOn)
        parcel.writeString(purifierExtNightLightOff)
        parcel.writeString(slave)
        parcel.writeValue(upload)
        parcel.writeValue(fuzzy)
        parcel.writeString(cert)
        parcel.writeString(connectType)
        parcel.writeString(packagePlan)
    }

    /**
     * Zero means the parcel carries no special objects such as file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Named CREATOR so Kotlin emits a static CREATOR field, which is the name Android looks up to
     * rebuild a Parcelable from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<ConfigurationData> {
        override fun createFromParcel(parcel: Parcel): ConfigurationData {
            // Delegates to the secondary constructor, which does all the reading.
            return ConfigurationData(parcel)
        }

        override fun newArray(size: Int): Array<ConfigurationData?> {
            // Returns an array of the requested size with every slot null, as Parcelable.Creator
            // expects.
            return arrayOfNulls(size)
        }
    }

    /**
     * id is fixed at creation and token comes from token(). The other exposed setters are setOdm,
     * setName, setLatitude, setLongitude, setFuzzy, setCert and setConnectType, each returning
     * this for chaining. Fields with no setter keep null and are copied as null. For example,
     * Builder("d1").token("t").setName("n").build() yields id "d1", token "t", name "n", and every
     * other property null.
     */
    class Builder(val id: String) {
        /**
         * Defaults to an empty string when token() is never called, because the primary
         * constructor needs a non-null String.
         */
        private var token: String = ""
        private var activation: Boolean? = null
        private var odm: String? = null
        private var name: String? = null
        private var location: String? = null
        private var latitude: String? = null
        private var longitude: String? = null
        private var audioDetection: String? = null
        private var audioSensitivity: Int? = null
        private var dst: String? = null
        private var ledStatus: String? = null
        private var ringLedEnable: Int? = null
        private var ringLedLevel: String? = null
        private var micStatus: String? = null
        /**
         * Uses java.util.ArrayList directly, the same class as the Kotlin ArrayList alias of
         * motionArea, so the assignment in build type-checks.
         */
        private var motionArea: java.util.ArrayList<Motion>? = null
        private var motionDetection: String? = null
        private var motionZone: String? = null
        private var nightMode: String? = null
        private var privacyMode: String? = null
        private var recordingAhead: Int? = null
        private var speakerStatus: String? = null
        private var storagePlan: String? = null
        private var timeZone: String? = null
        private var tz: String? = null
        private var notificationStatus: Int? = null
        private var pushEnable: Int? = null
        private var tempPushEnable: Int? = null
        private var tempMax: String? = null
        private var tempMin: String? = null
        private var humiPushEnable: Int? = null
        private var humiMax: String? = null
        private var humiMin: String? = null
        private var pm25PushEnable: Int? = null
        private var pm25Level: String? = null
        private var pm25Max: String? = null
        private var pm25Min: String? = null
        private var pm10PushEnable: Int? = null
        private var pm10Level: String? = null
        private var pm10Max: String? = null
        private var CO2PushEnable: Int? = null
        private var CO2Level: String? = null
        private var CO2Max: String? = null
        private var COPushEnable: Int? = null
        private var COLevel: String? = null
        private var COMax: String? = null
        private var HCHOPushEnable: Int? = null
        private var HCHOLevel: String? = null
        private var HCHOMax: String? = null
        private var TVOCPushEnable: Int? = null
        private var TVOCLevel: String? = null
        private var TVOCMax: String? = null
        private var slave: String? = null
        private var upload: Int? = null
        private var fuzzy: Int? = null
        private var cert: String? = null
        private var connectType: String? = null
        private var packagePlan: String? = null
        /**
         * Stays null unless assigned; when null, build skips the purifier block entirely.
         */
        private var builderPurifier: BuilderPurifier? = null
        private var video: Video? = null
        private var audio: Audio? = null

        fun token(token: String): Builder {
            this.token = token
            return this
        }

        fun setOdm(odm: String): Builder {
            this.odm = odm
            return this
        }

        fun setName(name: String): Builder {
            this.name = name
            return this
        }

        fun setLatitude(latitude: String): Builder {
            this.latitude = latitude
            return this
        }

        fun setLongitude(longitude: String): Builder {
            this.longitude = longitude
            return this
        }

        fun setFuzzy(fuzzy: Int): Builder {
            this.fuzzy = fuzzy
            return this
        }

        fun setCert(cert: String): Builder {
            this.cert = cert
            return this
        }

        fun setConnectType(connectType: String): Builder {
            this.connectType = connectType
            return this
        }

        /**
         * Each call creates a fresh ConfigurationData, and the builder's fields are not reset, so
         * build can be called again for another copy with the same values.
         */
        fun build(): ConfigurationData {
            // Created from token and id first, since those are the only values the constructor
            // accepts; the rest is assigned afterwards.
            val deviceData =
                ConfigurationData(token, id)

            deviceData.activation = activation
            deviceData.odm = odm
            deviceData.name = name
            deviceData.location = location
            // latitude and longitude are set here but are not part of the parcel format, so they
            // are lost if the result is sent through a Parcel.
            deviceData.latitude = latitude
            deviceData.longitude = longitude
            deviceData.audioDetection = audioDetection
            deviceData.audioSensitivity = audioSensitivity
            deviceData.dst = dst
            deviceData.ledStatus = ledStatus
            deviceData.ringLedEnable = ringLedEnable
            deviceData.ringLedLevel = ringLedLevel
            deviceData.micStatus = micStatus
            deviceData.motionArea = motionArea
            deviceData.motionDetection = motionDetection
            deviceData.motionZone = motionZone
            deviceData.nightMode = nightMode
            deviceData.privacyMode = privacyMode
            deviceData.recordingAhead = recordingAhead
            deviceData.speakerStatus = speakerStatus
            deviceData.storagePlan = storagePlan
            deviceData.timeZone = timeZone
            deviceData.tz = tz
            deviceData.notificationStatus = notificationStatus
            deviceData.pushEnable = pushEnable
            deviceData.tempPushEnable = tempPushEnable
            deviceData.tempMax = tempMax
            deviceData.tempMin = tempMin
            deviceData.humiPushEnable = humiPushEnable
            deviceData.humiMax = humiMax
            deviceData.humiMin = humiMin
            deviceData.pm25PushEnable = pm25PushEnable
            deviceData.pm25Level = pm25Level
            deviceData.pm25Max = pm25Max
            deviceData.pm25Min = pm25Min
            deviceData.pm10PushEnable = pm10PushEnable
            deviceData.pm10Level = pm10Level
            deviceData.pm10Max = pm10Max
            deviceData.CO2PushEnable = CO2PushEnable
            deviceData.CO2Level = CO2Level
            deviceData.CO2Max = CO2Max
            deviceData.COPushEnable = COPushEnable
            deviceData.COLevel = COLevel
            deviceData.COMax = COMax
            deviceData.HCHOPushEnable = HCHOPushEnable
            deviceData.HCHOLevel = HCHOLevel
            deviceData.HCHOMax = HCHOMax
            deviceData.TVOCPushEnable = TVOCPushEnable
            deviceData.TVOCLevel = TVOCLevel
            deviceData.TVOCMax = TVOCMax

            // When builderPurifier is null, ?. skips the call and the purifier properties keep
            // their null initial values. Otherwise BuilderPurifier writes straight onto deviceData
            // before the remaining fields below are copied.
            builderPurifier?.build(deviceData)

            deviceData.video = video
            deviceData.slave = slave
            deviceData.upload = upload
            deviceData.fuzzy = fuzzy
            deviceData.cert = cert
            deviceData.connectType = connectType
            deviceData.audio = audio
            deviceData.packagePlan = packagePlan

            // The returned object holds the same motionArea, video and audio references the
            // builder held, not copies of them.
            return deviceData
        }

        /**
         * Holds purifier settings under short names and copies them onto the purpose-named
         * properties of an existing ConfigurationData. nameBLE maps to purifierName and model maps
         * to purifierModel.
         */
        class BuilderPurifier {
            private var nameBLE: String? = null
            private var model: String? = null

            private var manuallyEnable: Int? = null
            private var manuallyPower: Int? = null
            private var manuallyFanSpeed: Int? = null
            private var manuallySanitizerEnable: Int? = null
            private var manuallyNightLightEnable: Int? = null
            private var manuallyPushEnable: Int? = null
            private var manuallyCloseCO2Enable: Int? = null
            private var manuallyCloseCO2: String? = null
            private var manuallyCloseTimeEnable: Int? = null
            private var manuallyCloseTime: String? = null

            private var scheduleEnable: Int? = null
            private var schedulePushEnable: Int? = null
            private var scheduleStart: String? = null
            private var scheduleEnd: String? = null
            private var scheduleWeek: String? = null
            private var scheduleFanSpeed: Int? = null
            private var scheduleSanitizerEnable: Int? = null
            private var scheduleNightLightEnable: Int? = null

            private var smartEnable: Int? = null
            private var smartPushEnable: Int? = null
            private var smartCO2Min: String? = null
            private var smartCO2Max: String? = null
            private var smartFanSpeed: Int? = null
            private var smartSanitizerEnable: Int? = null
            private var smartNightLightEnable: Int? = null

            private var extOn: String? = null
            private var extOff: String? = null
            private var extFanSpeedHigh: String? = null
            private var extFanSpeedMiddle: String? = null
            private var extFanSpeedLow: String? = null
            private var extSanitizerOn: String? = null
            private var extSanitizerOff: String? = null
            private var extNightLightOn: String? = null
            private var extNightLightOff: String? = null

            /**
             * Mutates the passed instance and returns nothing. Every purifier property is
             * assigned, so any value already present on deviceData is overwritten, including with
             * null.
             */
            fun build(deviceData: ConfigurationData) {
                deviceData.purifierName = nameBLE
                deviceData.purifierModel = model
                deviceData.purifierManuallyEnable = manuallyEnable
                deviceData.purifierManuallyPower = manuallyPower
                deviceData.purifierManuallyFanSpeed = manuallyFanSpeed
                deviceData.purifierManuallySanitizerEnable = manuallySanitizerEnable
                deviceData.purifierManuallyNightLightEnable = manuallyNightLightEnable
                deviceData.purifierManuallyPushEnable = manuallyPushEnable
                deviceData.purifierManuallyCloseCO2Enable = manuallyCloseCO2Enable
                deviceData.purifierManuallyCloseCO2 = manuallyCloseCO2
                deviceData.purifierManuallyCloseTimeEnable = manuallyCloseTimeEnable
                deviceData.purifierManuallyCloseTime = manuallyCloseTime

                deviceData.purifierScheduleEnable = scheduleEnable
                deviceData.purifierSchedulePushEnable = schedulePushEnable
                deviceData.purifierScheduleStart = scheduleStart
                deviceData.purifierScheduleEnd = scheduleEnd
                deviceData.purifierScheduleWeek = scheduleWeek
                deviceData.purifierScheduleFanSpeed = scheduleFanSpeed
                deviceData.purifierScheduleSanitizerEnable = scheduleSanitizerEnable
                deviceData.purifierScheduleNightLightEnable = scheduleNightLightEnable

                deviceData.purifierSmartEnable = smartEnable
                deviceData.purifierSmartPushEnable = smartPushEnable
                deviceData.purifierSmartCO2Min = smartCO2Min
                deviceData.purifierSmartCO2Max = smartCO2Max
                deviceData.purifierSmartFanSpeed = smartFanSpeed
                deviceData.purifierSmartSanitizerEnable = smartSanitizerEnable
                deviceData.purifierSmartNightLightEnable = smartNightLightEnable

                // The ext values are copied as strings with no parsing or validation.
                deviceData.purifierExtOn = extOn
                deviceData.purifierExtOff = extOff
                deviceData.purifierExtFanSpeedHigh = extFanSpeedHigh
                deviceData.purifierExtFanSpeedMiddle = extFanSpeedMiddle
                deviceData.purifierExtFanSpeedLow = extFanSpeedLow
                deviceData.purifierExtSanitizerOn = extSanitizerOn
                deviceData.purifierExtSanitizerOff = extSanitizerOff
                deviceData.purifierExtNightLightOn = extNightLightOn
                deviceData.purifierExtNightLightOff = extNightLightOff
            }

            /**
             * Four purifier kinds, each declared with a string; None is declared with an empty
             * one.
             */
            enum class PurifierTYPE(type: String) {
                None(""),
                GiAW090("GiA-W090"),
                CFA680S("CFA-680S"),
                purifier2("purifier2")
            }
        }
    }
}

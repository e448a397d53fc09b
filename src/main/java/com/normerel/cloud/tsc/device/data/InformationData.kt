/*
 * Holds a device's information record as Gson reads it from JSON: top-level keys map onto private
 * nullable fields, the nested channel_info object maps onto ChannelInfo and its CameraStatus
 * entries, and keys written with dots such as channel_info.1.max_fps map onto flat fields of their
 * own. Gson matches each dotted name as one literal key, not as a path into the nested object. So
 * the same camera data can land in channelInfo, in the flat fields, or in both, depending on how
 * the payload is shaped. Every field starts null and stays null when its key is absent, and keys
 * with no matching field are skipped.
 */
package com.normerel.cloud.tsc.device.data

import com.google.gson.annotations.SerializedName

/**
 * The fields are private and this class declares no accessors or constructor parameters, so Gson
 * fills them by reflection after creating the object through its no-argument constructor.
 */
class InformationData {
    /**
     * Every parameter has a default, so Kotlin also emits a no-argument constructor, and Gson can
     * use it so that missing keys keep their null defaults. Gson's string adapter also accepts
     * JSON numbers and booleans, so "max_fps": 30 is stored as "30".
     */
    data class CameraStatus(
        @SerializedName("max_fps") val maxFps: String? = null,
        @SerializedName("max_res") val maxRes: String? = null,
        @SerializedName("type") val type: String? = null
    )

    /**
     * Camera slots are keyed by the strings "1" to "8". A payload such as {"1":{...},"3":{...}}
     * fills cam1 and cam3 and leaves the other six null. A key such as "9" has no field here and
     * is dropped.
     */
    data class ChannelInfo(
        @SerializedName("1") val cam1: CameraStatus? = null,
        @SerializedName("2") val cam2: CameraStatus? = null,
        @SerializedName("3") val cam3: CameraStatus? = null,
        @SerializedName("4") val cam4: CameraStatus? = null,
        @SerializedName("5") val cam5: CameraStatus? = null,
        @SerializedName("6") val cam6: CameraStatus? = null,
        @SerializedName("7") val cam7: CameraStatus? = null,
        @SerializedName("8") val cam8: CameraStatus? = null,

        )



    // 當前
    @SerializedName("ip") private var ip: String? = null

    // 更新時間
    @SerializedName("last_update_time") private var lastUpdateTime: String? = null

    // 廠商 Vendor
    @SerializedName("vendor") private var Vendor: String? = null

    // 型號名稱
    @SerializedName("model_name") private var modelName: String? = null

    // mac
    @SerializedName("mac") private var mac: String? = null

    // 序號
    @SerializedName("serial_number") private var serialNumber: String? = null

    // 韌體版本
    @SerializedName("firmware_version") private var firmwareVersion: String? = null

    // 最大畫素
    @SerializedName("max_res") private var maxResolution: String? = null

    // max_vid_channels
    @SerializedName("max_vid_channels") private var maxVidChannels: String? = null

    //最大 Video 通道
    @SerializedName("max_video_channels") private var maxVideoChannels: String? = null

    //最大 Audio 通道
    @SerializedName("max_aud_channels") private var maxAudioChannels :String? = null

    //最大移動區域
    @SerializedName("max_motion_areas") private var maxMotionAreas :String? = null

    //最大 Streams
    @SerializedName("max_streams") private var max_Streams :String? =null

    //channel info (Camera type / max resolution / max_fps)
    @SerializedName("channel_info") private var channelInfo: ChannelInfo? = null

    /**
     * These are the flat fields for channel 1. Only channels 1 and 2 have a dewarp_mode field, so
     * a key such as channel_info.3.dewarp_mode has nowhere to go and is skipped.
     */
    @SerializedName("channel_info.1.dewarp_mode")private var channelInfo1DewrapMode :String? =null
    @SerializedName("channel_info.1.max_fps")    private var channelInfo1MaxFPS :String? =null
    @SerializedName("channel_info.1.max_res")    private var channelInfo1MaxRES :String? =null
    @SerializedName("channel_info.1.type")       private var channelInfo1Type :String? =null
    @SerializedName("channel_info.1.privacy_mode")  private var channelInfo1PrivacyMode :String? =null
    @SerializedName("channel_info.1.name")       private var ChannelInfo1Name :String? =null

    /**
     * Channel 2 has the same six keys as channel 1 but declares them in a different order. Gson
     * matches by serialized name, so declaration order has no effect on parsing.
     */
    @SerializedName("channel_info.2.dewarp_mode")   private var channelInfo2DewrapMode :String? =null
    @SerializedName("channel_info.2.max_fps")       private var channelInfo2MaxFPS :String? =null
    @SerializedName("channel_info.2.max_res")       private var channelInfo2MaxRES :String? =null
    @SerializedName("channel_info.2.privacy_mode")  private var channelInfo2PrivacyMode :String? =null
    @SerializedName("channel_info.2.type")          private var channelInfo2Type :String? =null
    @SerializedName("channel_info.2.name")          private var ChannelInfo2Name :String? =null

    /**
     * Each of channels 3 through 8 has five flat fields: max_fps, max_res, privacy_mode, type and
     * name.
     */
    @SerializedName("channel_info.3.max_fps") private var channelInfo3MaxFPS :String? =null
    @SerializedName("channel_info.3.max_res") private var channelInfo3MaxRES :String? =null
    @SerializedName("channel_info.3.privacy_mode") private var channelInfo3PrivacyMode :String? =null
    @SerializedName("channel_info.3.type") private var channelInfo3Type :String? =null
    @SerializedName("channel_info.3.name") private var ChannelInfo3Name :String? =null

    @SerializedName("channel_info.4.max_fps") private var channelInfo4MaxFPS :String? =null
    @SerializedName("channel_info.4.max_res") private var channelInfo4MaxRES :String? =null
    @SerializedName("channel_info.4.privacy_mode") private var channelInfo4PrivacyMode :String? =null
    @SerializedName("channel_info.4.type") private var channelInfo4Type :String? =null
    @SerializedName("channel_info.4.name") private var ChannelInfo4Name :String? =null

    /**
     * Every serialized name must be unique within the class, or Gson rejects the class. When
     * adding a key for a channel, the number in the name and the number in the field must be kept
     * in step.
     */
    @SerializedName("channel_info.5.max_fps") private var channelInfo5MaxFPS :String? =null
    @SerializedName("channel_info.5.max_res") private var channelInfo5MaxRES :String? =null
    @SerializedName("channel_info.5.privacy_mode") private var channelInfo5PrivacyMode :String? =null
    @SerializedName("channel_info.5.type") private var channelInfo5Type :String? =null
    @SerializedName("channel_info.5.name") private var channelInfo5Name :String? =null

    @SerializedName("channel_info.6.max_fps") private var channelInfo6MaxFPS :String? =null
    @SerializedName("channel_info.6.max_res") private var channelInfo6MaxRES :String? =null
    @SerializedName("channel_info.6.privacy_mode") private var channelInfo6PrivacyMode :String? =null
    @SerializedName("channel_info.6.type") private var channelInfo6Type :String? =null
    @SerializedName("channel_info.6.name") private var ChannelInfo6Name :String? =null

    @SerializedName("channel_info.7.max_fps") private var channelInfo7MaxFPS :String? =null
    @SerializedName("channel_info.7.max_res") private var channelInfo7MaxRES :String? =null
    @SerializedName("channel_info.7.privacy_mode") private var channelInfo7PrivacyMode :String? =null
    @SerializedName("channel_info.7.type") private var channelInfo7Type :String? =null
    @SerializedName("channel_info.7.name") private var ChannelInfo7Name :String? =null

    /**
     * Channel 8 is the last channel with flat fields, which matches the eight slots of
     * ChannelInfo. Dotted keys for any higher channel number are not captured.
     */
    @SerializedName("channel_info.8.max_fps") private var channelInfo8MaxFPS :String? =null
    @SerializedName("channel_info.8.max_res") private var channelInfo8MaxRES :String? =null
    @SerializedName("channel_info.8.privacy_mode") private var channelInfo8PrivacyMode :String? =null
    @SerializedName("channel_info.8.type") private var channelInfo8Type :String? =null
    @SerializedName("channel_info.8.name") private var ChannelInfo8Name :String? =null

    // RecordingAhead
    @SerializedName("recording_ahead") private var recordingAhead: Int? = null

    // WiFi Strength
    @SerializedName("wifi_strength") private var wifiStrength: String? = null

    //扬声器状态
    @SerializedName("speaker_status") private var speakerStatus: String? = null

    // 麥克風 audio mic_status
    @SerializedName("audio.1.mic_status") private var audio1MicStatus: String? = null
    /**
     * The microphone status keys repeat the literal dotted pattern for audio inputs 2 to 4.
     * Together with input 1 just above, four inputs are captured, and an audio.5.mic_status key
     * would be skipped.
     */
    @SerializedName("audio.2.mic_status") private var audio2MicStatus: String? = null
    @SerializedName("audio.3.mic_status") private var audio3MicStatus: String? = null
    @SerializedName("audio.4.mic_status") private var audio4_Mic_Status: String? = null


    // local_ip
    @SerializedName("local_ip") private var local_IP: String? = null

    // privacy_mode
    @SerializedName("privacy_mode") private var privacyMode: String? = null

    // protocol_version
    @SerializedName("protocol_version") private var protocolVersion: String? = null


    // status
    @SerializedName("status") private var status: String? = null

    // 自定義名稱
    @SerializedName("device_name") private var name: String? = null

    // 自定義名稱
    @SerializedName("alias_model_name") private var aliasModelName: String? = null

    // tz
    @SerializedName("tz") private var tz: String? = null

    //timezone
    @SerializedName("timezone") private var timeZone: String? = null

    //dst
    @SerializedName("dst") private  var dst: String? = null

    // manufacturer
    @SerializedName("manufacturer") private var manufacturer: String? = null

    // led_status
    @SerializedName("led_status") private var ledStatus: String? = null
}

/*
 * Groups the enumerations for the socket provisioning channel: uplink types with integer codes,
 * protocol types and controls named by wire strings, and command names sent to the device. Only
 * Commands keeps its string as a property and offers a reverse lookup.
 */
package com.normerel.etx.provisioning.socket

object Constants {
    enum class UplinkType(val value: Int) {
        WIFI(0), NBIOT(1);

        companion object
    }

    enum class ProtocolType(value: String) {
        JSON("JSON"),
        HTTP("HTTP"),
        RTSP("RTSP"),
        RTSP_RTP("RTSP-RTP"),
        HTTP_TWO_WAY("HTTP-TA"),
        KEEP_ALIVE("KEEP-ALIVE");

        companion object
    }

    enum class ProtocolControl(value: String) {
        NA("NA"),
        PLAY("PLAY"),
        STOP("STOP"),
        START_TWO_WAY("START-TWO-WAY"),
        STOP_TWO_WAY("STOP-TWO-WAY");

        companion object
    }

    enum class Commands(val value: String) {
        GET_DESCRIPTION("get_desc"),
        GET_VALIDATION("get_validate_data"),
        SET_VALIDATION("set_validate_data"),
        GET_AIR_INFORMATION("get_air_value"),
        GET_CLOUD_CONFIGURATION("get_cloud_conf"),
        SITE_SURVEY("site_survey"),
        GET_SITE_SURVEY_LIST("get_wifi_list"),
        GET_PROVISIONING_STATUS("get_prov_status"),
        SET_WIFI("set_wifi"),
        SET_CONFIG("set_config"),
        CLOSE_AP_MODE("close_ap_mode");

        companion object {
            /**
             * Linear, exact, case-sensitive search over all commands: "set_wifi" gives SET_WIFI,
             * while "SET_WIFI" or an unknown name gives null.
             */
            fun fromValue(value: String) = values().find {
                it.value == value
            }
        }
    }
}

/*
 * Carries a device's description reply: identifiers, firmware and protocol details, air-quality
 * readings and SIM state, each tied to a JSON key by SerializedName. It passes GET_DESCRIPTION to
 * TsIotCommand, so this class is tagged with that command kind and leaves result null.
 */
package com.normerel.etx.provisioning.socket.commands

import com.normerel.etx.provisioning.socket.Constants
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable and defaults to null, so a missing key leaves it null. The private
 * fields, such as modelId, supports and the gas readings, have no getter here and are reachable
 * only through serialization. Sensor values are kept as strings, not numbers.
 */
internal class GetDescriptionCommand(

    @SerializedName("devid")
    val deviceId: String? = null,

    @SerializedName("mac")
    val mac: String? = null,

    @SerializedName("vendor")
    val vendor: String? = null,

    @SerializedName("project")
    val project: String? = null,

    @SerializedName("model")
    val model: String? = null,

    @SerializedName("model_id")
    private val modelId: Int? = null,

    @SerializedName("version")
    private val fwVersion: String? = null,

    @SerializedName("protocol_version")
    private val protocolVersion: String? = null,

    @SerializedName("support")
    private val supports: String? = null,

    @SerializedName("nonce")
    val nonce: String? = null,

    @SerializedName("pm2.5")
    val pm25: String? = null,

    @SerializedName("temperature")
    val temp: String? = null,

    @SerializedName("humidity")
    val humi: String? = null,

    @SerializedName("pm10")
    private val pm10: String? = null,

    @SerializedName("co")
    private val co: String? = null,

    @SerializedName("co2")
    private val co2: String? = null,

    @SerializedName("HCHO")
    private val hcho: String? = null,

    @SerializedName("TVOC")
    private val tvoc: String? = null,

    @SerializedName("sim")
    val sim: String? = null,

    @SerializedName("sim_status")
    val simStatus: String? = null,

    ) : TsIotCommand(Constants.Commands.GET_DESCRIPTION)

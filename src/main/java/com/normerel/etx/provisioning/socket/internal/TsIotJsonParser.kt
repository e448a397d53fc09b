/*
 * Converts device commands to and from JSON with one Gson instance, whose adapter writes a
 * Constants.Commands as its wire string and reads it back through fromValue. create serializes any
 * TsIotCommand. parse first reads only the "cmd" field to pick the concrete command class, then
 * deserializes the whole text into it. A new command therefore needs a branch here as well as an
 * entry in Constants.Commands.
 */
package com.normerel.etx.provisioning.socket.internal

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.normerel.etx.provisioning.socket.Constants
import com.normerel.etx.provisioning.socket.commands.CloseApModeCommand
import com.normerel.etx.provisioning.socket.commands.GetDescriptionCommand
import com.normerel.etx.provisioning.socket.commands.GetProvisioningStatusCommand
import com.normerel.etx.provisioning.socket.commands.GetSiteSurveyListCommand
import com.normerel.etx.provisioning.socket.commands.GetValidationCommand
import com.normerel.etx.provisioning.socket.commands.SetValidationCommand
import com.normerel.etx.provisioning.socket.commands.SetWifiCommand
import com.normerel.etx.provisioning.socket.commands.SiteSurveyCommand
import com.normerel.etx.provisioning.socket.commands.TsIotCommand

/**
 * JSON of the device commands: "cmd" carries the command's wire value ("get_desc", ...), and a
 * reply is read as the command class its "cmd" names.
 */
internal object TsIotJsonParser {
    private val gson = GsonBuilder().registerTypeAdapter(Constants.Commands::class.java,
        object : TypeAdapter<Constants.Commands>() {
            override fun write(out: JsonWriter, value: Constants.Commands) {
                out.value(value.value)
            }

            // An unknown wire string reads as null rather than throwing; nullSafe writes and reads
            // JSON null for a null field.
            override fun read(reader: JsonReader): Constants.Commands? = Constants.Commands.fromValue(reader.nextString())
        }.nullSafe()).create()

    fun create(command: TsIotCommand): String = gson.toJson(command)

    /** The command in the reply, or null when it is no JSON or names no known reply. */
    fun parse(json: String): TsIotCommand? = try {
        // Throws when the text is not a JSON object or "cmd" is missing or not a string; the catch
        // below turns that into null.
        val type = when (Constants.Commands.fromValue(JsonParser.parseString(json).asJsonObject["cmd"].asString)) {
            Constants.Commands.GET_DESCRIPTION -> GetDescriptionCommand::class.java
            Constants.Commands.SET_VALIDATION -> SetValidationCommand::class.java
            Constants.Commands.GET_VALIDATION -> GetValidationCommand::class.java
            Constants.Commands.SITE_SURVEY -> SiteSurveyCommand::class.java
            Constants.Commands.GET_SITE_SURVEY_LIST -> GetSiteSurveyListCommand::class.java
            Constants.Commands.SET_WIFI -> SetWifiCommand::class.java
            Constants.Commands.GET_PROVISIONING_STATUS -> GetProvisioningStatusCommand::class.java
            Constants.Commands.CLOSE_AP_MODE -> CloseApModeCommand::class.java
            else -> null
        }
        // Deserializes the full reply, not just "cmd", so the command's own fields, such as nonce
        // and sign, are filled too.
        type?.let { gson.fromJson(json, it) }
    } catch (e: Exception) {
        null
    }
}

/*
 * Converts between model objects and the JSON text exchanged with the device. The create methods
 * wrap a payload in a CommandData envelope, so cmd holds the id entry followed by the payload,
 * while createNormal writes the object bare. On the reply side, parser maps the first cmd entry
 * without an id to the given class, parserResult reads the first cmd_result, and parserNormal maps
 * the whole text. Every builder ignores fields that lack @Expose.
 */
package com.garmetra.airbox.main.apmode.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

object DataMaker {
    fun create(
        strVendor: String?,
        strMacAddr: String?,
        strCMD: String?,
        objSrc: Any?
    ): String {
        // Vendor, MAC and payload must be non-null or the !! checks throw NullPointerException;
        // serializeNulls writes null fields as JSON null instead of omitting them.
        val data = CommandData(strVendor!!, strMacAddr!!, strCMD).apply {
            aryCMD.add(objSrc!!)
        }
        val builder = GsonBuilder()
        builder.excludeFieldsWithoutExposeAnnotation()
        builder.serializeNulls()
        return builder.create().toJson(data)
    }

    fun createWithoutNull(
        strVendor: String?,
        strMacAddr: String?,
        strCMD: String?,
        objSrc: Any?
    ): String {
        // Same envelope as create, but null fields and null groups are left out of the JSON.
        val data = CommandData(strVendor!!, strMacAddr!!, strCMD)
            .apply {
                aryCMD.add(objSrc!!)
            }
        val builder = GsonBuilder()
        builder.excludeFieldsWithoutExposeAnnotation()
        return builder.create().toJson(data)
    }

    fun createNormal(objSrc: Any?): String {
        val builder = GsonBuilder()
            .apply {
                excludeFieldsWithoutExposeAnnotation()
                serializeNulls()
                // With HTML escaping off, characters such as < or = are written literally rather
                // than as Unicode escapes.
                disableHtmlEscaping()
            }
        return builder.create().toJson(objSrc)
    }

    fun parser(strJSON: String?, cls: Class<*>?): Any? {
        if (strJSON == null || strJSON.isEmpty()) return null

        try {
            val asJsonObject = JsonParser().parse(strJSON).asJsonObject
            val element = asJsonObject.getAsJsonArray("cmd") ?: return null
            val nSize = element.size()
            if (nSize > 0) {
                for (i in 0 until nSize) {
                    val objJson = element.get(i).asJsonObject
                    val nCMDID = objJson["id"]
                    // Entries with an id key are the command id, so the first entry without one is
                    // taken as the payload; if every entry has an id, the loop ends and null is
                    // returned.
                    if (nCMDID != null) continue
                    val gsonBuilder = GsonBuilder()
                        .excludeFieldsWithoutExposeAnnotation()
                        .apply {
                            serializeNulls()
                        }
                    val gson = gsonBuilder.create()
                    val result = element.get(i).toString()
                    return gson.fromJson(result, cls)
                }
            }
        } catch (e: JsonSyntaxException) {
        } catch (e: IllegalStateException) {
        }
        // Malformed JSON, or a root or cmd entry that is not an object, also ends here with null.
        return null
    }

    fun parserResult(strJSON: String?): Int {
        // -99 is returned for empty input, a missing cmd array, no entry with cmd_result, or
        // malformed JSON.
        if (strJSON == null || strJSON.isEmpty()) return -99
        try {
            val asJsonObject = JsonParser().parse(strJSON).asJsonObject
            val element = asJsonObject.getAsJsonArray("cmd")
                ?: return -99
            val nSize = element.size()
            if (nSize > 0) {
                for (i in 0 until nSize) {
                    val objJson = element[i].asJsonObject
                    val nCMDRet = objJson["cmd_result"]
                    // Only the first entry carrying cmd_result counts; for cmd
                    // [{"id":"x"},{"cmd_result":0}] the result is 0.
                    if (nCMDRet != null) return nCMDRet.asInt
                }
            }
        } catch (e: JsonSyntaxException) {
        } catch (e: IllegalStateException) {
        }
        return -99
    }

    fun parserNormal(strJSON: String?, cls: Class<*>?): Any? {
        if (strJSON == null || strJSON.isEmpty()) return null
        val builder = GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .apply {
                serializeNulls()
            }
        val gson = builder.create()
        // A syntax error gives null instead of throwing.
        return try {
            gson.fromJson(strJSON, cls)
        } catch (e: JsonSyntaxException) {
            null
        }
    }
}

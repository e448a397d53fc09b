/*
 * Turns objects into JSON and parses JSON back into typed objects with Gson. Every call builds a
 * fresh Gson through gsonBuild, using the chosen @Expose and null options. createGarmetraJson
 * wraps one payload in a command envelope. parserGarmetraJson pulls the first entry without an id
 * out of a "cmd" array.
 */
package com.garmetra.airbox.main.v2.utils

import com.garmetra.airbox.main.apmode.data.CommandData
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException

object GsonHelper {

    /**
     * 建立一個含有 json list 內容的物件
     */
    fun createGarmetraJson(strMacAddr: String?, strCMD: String?, objSrc: Any?): String {
        // Throws NullPointerException if strMacAddr or objSrc is null, before anything is
        // serialized.
        val jsCMD = CommandData("GARMETRA", strMacAddr!!, strCMD)
        val aryCMD = jsCMD.aryCMD
        aryCMD.add(objSrc!!)
        // Only fields marked @Expose are written, and null fields are kept as explicit JSON nulls.
        return gsonBuild(true, true, null).toJson(jsCMD)
    }

    fun <T> parserGarmetraJson(strJSON: String?, cls: Class<T>?): T?{
        strJSON?.let { stringJson->
            if (stringJson.isNotEmpty()) {
                try {
                    // If the "cmd" key is missing, this gives null, so the let block is skipped
                    // and the method returns null.
                    val aryCmd = JsonParser().parse(stringJson).asJsonObject.getAsJsonArray("cmd")
                    aryCmd?.let { aryData->
                        val size = aryData.size()
                        if (size > 0) {
                            // 回傳第一個沒有 id 欄位的項目
                            for (i in 0 until size) {
                                // An entry written as "id": null still counts as having an id,
                                // because Gson returns JsonNull rather than null. For
                                // {"cmd":[{"id":1},{"v":2}]}, the second entry is parsed into cls.
                                // A top-level value or entry that is not an object throws
                                // IllegalStateException, which the catch below turns into null.
                                if (aryData[i].asJsonObject.get("id") == null) {
                                    return gsonBuild(true, true, null).fromJson(aryData[i].toString(), cls)
                                }
                            }
                        }
                    }
                } catch (ex: JsonSyntaxException) {
                } catch (ex: IllegalStateException) {
                }

            }
        }
        return null
    }

    fun create(`object`: Any): String {
        // Writes every field, not only @Expose ones, and keeps nulls.
        return create(false, true, `object`)
    }

    /**
     * @param excludeWithoutExpose 跟 @Expose 有關，如果沒有設，欄位就會忽略
     * @param serializeNull 序列化 null 時，增加該欄位來得到它的淨空值
     */
    fun create(excludeWithoutExpose: Boolean, serializeNull: Boolean, `object`: Any): String {
        return gsonBuild(excludeWithoutExpose, serializeNull, null).toJson(`object`)
    }

    @Throws(JsonSyntaxException::class)
    fun <T> parse(json: String?, aClass: Class<T>): T? {
        return parse(false, true, json, aClass)
    }

    /**
     * @param excludeWithoutExpose 跟 @Expose 有關，如果沒有設，欄位就會忽略
     * @param serializeNulls 序列化 null 時，增加該欄位來得到它的淨空值
     */
    @Throws(JsonSyntaxException::class)
    fun <T> parse(excludeWithoutExpose: Boolean, serializeNulls: Boolean, json: String?, aClass: Class<T>): T? {
        var gson: Gson
        // Null or empty input returns null without building a Gson.
        if (json != null && json.isNotEmpty()) {
            try {
                gson = gsonBuild(excludeWithoutExpose, serializeNulls, null)
                return gson.fromJson(json, aClass)
            } catch (ex: Exception) {
                ex.printStackTrace()
                return null
            }
        }

        return null
    }

    class TypeAdapterOptions(val aClass: Class<*>?)

    /**
     * A new builder is made on each call and no Gson is cached, so options set for one call never
     * carry over to another.
     */
    fun gsonBuild(excludeWithoutExpose: Boolean, serializeNulls: Boolean, typeAdapterOptions: TypeAdapterOptions?): Gson {
        val builder = GsonBuilder()
        if (excludeWithoutExpose) {
            builder.excludeFieldsWithoutExposeAnnotation()
        }
        if (serializeNulls) {
            builder.serializeNulls()
        }
        if (typeAdapterOptions != null) {
            builder.registerTypeAdapter(typeAdapterOptions.aClass, null)
        }

        return builder.create()
    }
}

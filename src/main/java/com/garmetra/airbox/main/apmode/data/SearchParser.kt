/*
 * Turns a JSON reply into the list of SearchData entries held in its "search" array, keeping only
 * entries whose strProtocolVer is set.
 */
package com.garmetra.airbox.main.apmode.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class SearchParser {

    /**
     * Returns an empty list for null or empty input, a missing "search" key, a non-array value or
     * an empty array. Malformed JSON, or a top level that is not an object, makes Gson throw.
     */
    fun parser(strJSON: String?):List<SearchData> {
        val aryDevs: MutableList<SearchData> = mutableListOf()
        val jObj:JsonObject

        if (strJSON==null || strJSON.isEmpty()) return aryDevs
        jObj=JsonParser().parse(strJSON).asJsonObject


        val jObjTemp:JsonElement=jObj.get("search")?:return aryDevs

        if (jObjTemp.isJsonArray) {
            val arrData=jObjTemp.asJsonArray
            if (arrData.size()!=0) {

                val gson=GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
                val aryJSONData=gson.fromJson(jObjTemp,Array<SearchData>::class.java)

                // keep only entries that carry a protocol version
                for (i in aryJSONData.indices ) {
                    if (aryJSONData[i].strProtocolVer != null) {
                        aryDevs.add(aryJSONData[i])
                    }
                }
            }
        }
        return aryDevs
    }
}

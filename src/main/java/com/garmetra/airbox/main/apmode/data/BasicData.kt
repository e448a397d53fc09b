/*
 * Request body that changes the GPS feature settings and, optionally, the upload flag of the
 * device.
 */
package com.garmetra.airbox.main.apmode.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class BasicData (m_uploadEnable: Int){
    @Expose
    @SerializedName("basic")
    private var objBasic: ClsBasic? = null

    @Expose
    @SerializedName("feature")
    val objFeature: ClsFeature = ClsFeature()


    /**
     * class for change feature
     */
    inner class ClsFeature {
        @Expose
        @SerializedName("gps.fuzzy")
        var fuzzyEnabled: Int = 0

        @Expose
        @SerializedName("gps.latitude")
        var strLatitude: String? = null

        @Expose
        @SerializedName("gps.longitude")
        var strLongitude: String? = null
    }

    /**
     * class for change basic
     */
    inner class ClsBasic constructor(uploadEnable: Int) {
        @Expose
        @SerializedName("uploaddata.enable")
        private var uploadEnable: Int = -1
        init {
            this.uploadEnable = uploadEnable
        }
    }

    /**
     * A negative argument leaves objBasic null, so createWithoutNull drops the basic group and
     * create sends it as null; for example, BasicData(-1) sends only feature, while BasicData(1)
     * also sends uploaddata.enable as 1.
     */
    init {
        if(m_uploadEnable >= 0)
            objBasic = ClsBasic(m_uploadEnable)
    }

}

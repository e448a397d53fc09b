/*
 * Holds one filter choice, given by an area, org, odm or status code, together with an on or off
 * flag. A display name is derived from the codes through localised strings, with area taking
 * priority over odm, and odm over status. Instances carry Gson annotations, travel as a Parcelable
 * and can be copied with clone. After construction, outside code can change only the flag, through
 * setIsFilter.
 */
package com.garmetra.airbox.main.v2

import android.os.Parcel
import android.os.Parcelable
import androidx.core.os.ParcelableCompat
import androidx.core.os.ParcelableCompatCreatorCallbacks
import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class FilterDataSet(area: String?, org: String?, odm: String?, status: String?, filterEnable: Boolean) : Parcelable, Cloneable {

    @SerializedName("org")
    @Expose
    private var org: String? = org
        private set

    @SerializedName("odm")
    @Expose
    var odm: String? = odm
        private set

    @SerializedName("area")
    @Expose
    private var area: String? = area
        private set

    @SerializedName("status")
    @Expose
    var status: String? = status
        private set

    @SerializedName("filter.enable")
    @Expose
    var isFilterEnable = filterEnable
        private set

    /**
     * Set at construction and when read from a parcel, but getName rebuilds the name from the
     * codes instead of returning this field, and toString leaves it out.
     */
    @SerializedName("name")
    @Expose
    private var name: String? = null

    fun getName(): String? = buildName(area, odm, status)

    /**
     * Calls the primary constructor with all codes null, so init first stores an empty name;
     * readFromParcel then overwrites every field, including name.
     */
    constructor(source: Parcel) : this(null, null, null, null, false) {
        readFromParcel(source)
    }

    init {
        name = buildName(area, odm, status)
    }

    /**
     * Object.clone makes a shallow field copy; if it threw, the fallback would build a fresh
     * instance from the same fields and recompute the name.
     */
    public override fun clone(): Any {
        try {
            return super.clone()
        } catch (e: CloneNotSupportedException) {
            e.printStackTrace()
        }
        return FilterDataSet(area, org, odm, status, isFilterEnable)
    }

    /**
     * Only the first non-null code decides, even when it maps to nothing: for area "unknown" with
     * odm "lass" the result is empty, because areaName returns "" and odm is never consulted. All
     * codes null also give "".
     */
    private fun buildName(area: String?, odm: String?, status: String?): String {
        var name = ""
        if (area != null) {
            name = areaName(area)
        } else if (odm != null) {
            name = odmName(odm)
        } else if (status!= null) {
            name = statusName(status)
        }
        return name
    }

    private fun areaName(area: String): String {
        return when (area) {
            "new_taipei" -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_filter_new_taipei)
            "taipei" -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_filter_taipei)
            "taichung" -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_filter_taichung)
            "tainan" -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_filter_tainan)
            "kaohsiung" -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_filter_kaohsiung)
            "taiwan.epa" -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_filter_epa)
            "others" -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_filter_others)
            "taoyuan" -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_filter_taoyuan)
            else -> ""
        }
    }

    /**
     * Unlike the other lookups, an unrecognised odm code falls back to the station title rather
     * than an empty string.
     */
    private fun odmName(odm: String): String {

        return when (odm) {
            "lass" -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_open_data_title)
            "garmetra" -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_airbox_station_title)
            "taiwan.epa" -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_filter_epa)
            else -> AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_airbox_station_title)
        }
    }

    private fun statusName(status: String): String {
        return when (status) {
            "offline" -> AirBoxApplication.airBoxApplicationContext.resources.getString(R.string.pm_offline_station)
            "adf" -> AirBoxApplication.airBoxApplicationContext.resources.getString(R.string.pm_adf_status)
            else -> ""
        }
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The only public way to change the flag; FilterAdapter uses it for both header and body
     * toggles.
     */
    fun setIsFilter(isFilter: Boolean) {
        this.isFilterEnable = isFilter
    }

    /**
     * Order area, org, odm, status, name, flag must match readFromParcel. The flag is written as one byte, 1 or
     * 0.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(area)
        dest.writeString(org)
        dest.writeString(odm)
        dest.writeString(status)
        // Writes the freshly built name rather than the stored field, so the name always matches
        // the codes written beside it.
        dest.writeString(getName())
        dest.writeByte((if (isFilterEnable) 1 else 0).toByte())
    }

    /**
     * Reads in the written order.
     */
    private fun readFromParcel(source: Parcel) {
        area = source.readString()
        org = source.readString()
        odm = source.readString()
        status = source.readString()
        name = source.readString()
        // Any nonzero byte reads back as true.
        isFilterEnable = source.readByte().toInt() != 0
    }

    override fun toString(): String {
        return "FilterDataSet(org=$org, odm=$odm, area=$area, status=$status, isFilterEnable=$isFilterEnable)"
    }

    companion object {

        @JvmField val CREATOR: Parcelable.Creator<FilterDataSet> = ParcelableCompat.newCreator<FilterDataSet>(object : ParcelableCompatCreatorCallbacks<FilterDataSet> {
            // The class loader is not used; each object is rebuilt through the Parcel constructor.
            override fun createFromParcel(`in`: Parcel, loader: ClassLoader?): FilterDataSet? {
                return FilterDataSet(`in`)
            }

            override fun newArray(size: Int): Array<FilterDataSet?> {
                // Returns an array of nulls of the requested length, which the creator fills.
                return arrayOfNulls(size)
            }
        })
    }
}

/*
 * Wraps the device entry list for Gson under the key set on favList.
 */
package com.garmetra.airbox.main.v2.userlogin.data

import com.google.gson.annotations.SerializedName

class UserProfileData (favList: MutableList<UserFavData>?) {

    @SerializedName("Edigreen")
    private var favList: MutableList<UserFavData>? = favList

    @SerializedName("web_pm25_aqi")
    private var pm25Aqi: String? = null

    @SerializedName("Sync_Edigreen")
    val syncDeviceList: Int = 1

    /**
     * Creates and stores an empty list when the list is null, so callers always get a non-null,
     * mutable list to read or add to.
     */
    fun getFavList(): MutableList<UserFavData> {
        if (favList == null) {
            favList = ArrayList()
        }
        return favList!!
    }

}

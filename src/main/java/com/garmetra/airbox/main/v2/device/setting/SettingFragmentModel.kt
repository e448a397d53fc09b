/*
 * Holds one device's settings-page state and runs its profile changes through the favourites list
 * kept by LifeService and through Safety.Plugin_2.userApi(). Removing from the profile, deleting
 * the device and changing its password each follow the same path: edit the local favourites,
 * serialize them with favJson, upload them with setProfile, then report the result to the
 * presenter. The presenter must be set with setPresenter before any of these callbacks fire.
 * deleteDevice also chains a server-side device deletion after the upload. removeDeviceFromDB
 * touches only local data.
 */
package com.garmetra.airbox.main.v2.device.setting

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.etx.handle.api.Safety
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.data.SettingData
import com.garmetra.airbox.main.v2.userlogin.data.UserFavData
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.MyLog

class SettingFragmentModel(
    val deviceDataSet: DeviceDataSet, val lifeAPI: LifeService,
    val viewPager: CustomViewPager
) {
    /**
     * Written only by updateDataSet and read back only by getDataSets.
     */
    private var deviceName: String? = null

    var settingData: SettingData? = null
    private var presenter: ISettingContract.ISettingFragmentPresenter? = null

    /**
     * Both flags have synchronized accessors, so each single read or write locks this instance. A
     * caller's check-then-set sequence is still not atomic.
     */
    @get:Synchronized
    @set:Synchronized
    var isTryingLogin = false

    @get:Synchronized
    @set:Synchronized
    var isChangingName = false
    @Throws(ClassCastException::class)
    fun updateDataSet(dataSet: String?) {
        deviceName = dataSet
    }

    fun getDataSets(): String? {
        return deviceName
    }

    fun setPresenter(presenter: ISettingContract.ISettingFragmentPresenter?) {
        this.presenter = presenter
    }

    /**
     * Every favourite whose deviceID matches this device is dropped, duplicates included, and the
     * rest is stored and uploaded. If the list is null or empty, or favJson is null, nothing is
     * uploaded and the presenter is never told.
     */
    fun removeFromProfile() {
        val favList = lifeAPI.favoriteAllList()
        if (favList != null && favList.size > 0) {
            val array: MutableList<UserFavData> = ArrayList()

            for (favData in favList) {
                if (favData.deviceID != deviceDataSet.deviceID) {
                    array.add(favData)
                }
            }
            lifeAPI.favoriteDeviceListData = array

            val json = lifeAPI.favJson
            if (json != null) {
                Safety.Plugin_2.userApi().setProfile(json,
                    object : ResponseListener<ResponseData> {
                        override fun onNotify(
                            responseData: ResponseData?,
                            requestStatus: RequestStatus,
                            e: Exception?
                        ) {
                            // On success it switches to the favourite page and asks for a fresh
                            // device query. An exception shows its message, and a non-OK status
                            // without an exception shows the generic remove dialog.
                            if (e == null && requestStatus == RequestStatus.OK) {
                                if (presenter != null) {
                                    presenter!!.change2FavoritePage()
                                    presenter!!.queryDeviceImmediately()
                                }
                            } else if (e != null) {
                                presenter!!.showRemoveFavFail(e.message)
                            } else {
                                presenter!!.showFailDialog(R.string.pm_remove_from_favorite)
                            }
                        }
                    })
            }
        }
    }

    /**
     * The list is filtered the same way as in removeFromProfile, but the server deletion is
     * requested only after the profile upload succeeds. A failed upload therefore leaves the
     * device on the server and shows the delete-title dialog.
     */
    fun deleteDevice() {
        val favList = lifeAPI.favoriteAllList()
        if (favList != null && favList.size > 0) {
            val array: MutableList<UserFavData> = ArrayList()
            for (favData in favList) {
                if (favData.deviceID != deviceDataSet.deviceID) {
                    array.add(favData)
                }
            }
            lifeAPI.favoriteDeviceListData = array
            val json = lifeAPI!!.favJson
            if (json != null) {
                Safety.Plugin_2.userApi().setProfile(
                    json, object : ResponseListener<ResponseData> {
                        override fun onNotify(
                            responseData: ResponseData?,
                            requestStatus: RequestStatus,
                            e: Exception?
                        ) {
                            if (e == null && requestStatus == RequestStatus.OK) {
                                // A device without an ID throws here.
                                Safety.Plugin_2.userApi().deleteDevice(
                                    deviceDataSet.deviceID!!,
                                    object : ResponseListener<ResponseData> {
                                        override fun onNotify(
                                            responseData: ResponseData?,
                                            requestStatus: RequestStatus,
                                            e: Exception?
                                        ) {
                                            // This check compares the raw status value with "ok"
                                            // rather than comparing against RequestStatus.OK.
                                            if (e == null && requestStatus.value == "ok") {
                                                presenter!!.showDeleteSuccess()
                                                presenter!!.queryDeviceImmediately()
                                            } else {
                                                if (e != null) {
                                                    e.printStackTrace()
                                                }
                                                // A failure that still carries a response body shows
                                                // the server-fail message; with no body, the generic
                                                // delete dialog is shown. An exception is only
                                                // printed.
                                                if (responseData != null) {
                                                    val error =
                                                        viewPager.context.getString(R.string.error_message_server_fail)
                                                    presenter!!.showDeleteFail(error)
                                                } else {
                                                    presenter!!.showFailDialog(R.string.pm_delete_title)
                                                }
                                            }
                                        }
                                    })
                            } else {
                                presenter!!.showFailDialog(R.string.pm_delete_title)
                            }
                        }
                    })
            }
        }
    }

    fun isTSCDevice(): Boolean {
        // Returns true only when the ID is exactly 64 characters long; a null ID throws.
        return deviceDataSet.deviceID!!.length == 64
    }

    /**
     * Changes pwd on the locally stored favourite, then uploads the whole profile only if
     * updateFavoriteList returns true. An unknown device, a false return or a null favJson ends
     * the call silently, with nothing uploaded and no presenter callback.
     */
    fun updatePnvNewPassword(deviceID: String, newPassword: String) {
        val favoriteData = lifeAPI.getFavoriteData(deviceID)

        if (favoriteData != null) {
            favoriteData.pwd = newPassword

            if (lifeAPI.updateFavoriteList(favoriteData)) {
                val json = lifeAPI.favJson

                if (json != null) {
                    // the profile json holds device passwords, so only its size is logged
                    MyLog.e("yoyo", "updatePnvNewPassword,  json length =" + json.length)

                    Safety.Plugin_2.userApi().setProfile(json, object :
                        ResponseListener<ResponseData> {
                        override fun onNotify(
                            responseData: ResponseData?,
                            requestStatus: RequestStatus,
                            e: Exception?
                        ) {
                            if (e == null && requestStatus == RequestStatus.OK) {
                                MyLog.e("yoyo", " uploadUserProfile success")
                                presenter!!.updatePnvNewPasswordSuccess()
                            } else {
                                e?.printStackTrace()
                                presenter!!.showFailDialog(R.string.user_change_password_title)
                            }
                        }
                    })
                }
            }
        }
    }

    /**
     * Deletes the local database record if DataMakeHelper finds one. It then always asks the
     * presenter to refresh and switch to favourites, even when no record existed, and makes no
     * network call.
     */
    fun removeDeviceFromDB(deviceId: String) {
        val databaseData = DataMakeHelper.getDatabaseData(lifeAPI, deviceId)
        if (databaseData != null) {
            DataMakeHelper.deleteDevice(lifeAPI, databaseData)
        }
        presenter!!.refleshDB()
        presenter!!.change2FavoritePage()
    }
}

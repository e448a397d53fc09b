/*
 * Holds shared LiveData channels through which the app's screens trigger one another and pass
 * device lists, search text, filters and location requests. Each method posts a new value, and
 * observers elsewhere react to the change. Integer channels work as counters: a call reads the
 * current number and posts it plus one, so every call produces a fresh value. initValue must run
 * first, on the main thread, because the counter methods unwrap the current value with !!.
 */
package com.garmetra.airbox.livedata

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.main.v2.FilterDataSet
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.tools.MyLog

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val wholeMapUpdateListlistenr = MutableLiveData<List<DeviceDataSet>>()
    val waitString = MutableLiveData<String>()
    val waitHide = MutableLiveData<Int>()
    val showWholeMap = MutableLiveData<Int>()
    val locationService = MutableLiveData<Int>()
    val queryDeviceImmediately = MutableLiveData<Int>()
    val updateDevice = MutableLiveData<String>()
    val cleanUpMap = MutableLiveData<Int>()
    val queryDataEmpty = MutableLiveData<Int>()
    val loginSuccessShowMain = MutableLiveData<Int>()
    val updateRecommendation = MutableLiveData<DeviceDataSet>()
    val addToFavorite = MutableLiveData<DeviceDataSet>()
    val unitChange = MutableLiveData<Int>()
    val initFavoriteData = MutableLiveData<Int>()

    val updateDeviceList = MutableLiveData<List<DeviceDataSet>>()
    val updateFavoriteMap = MutableLiveData<List<DeviceDataSet>>()
    val updateFravoriteListByQuery = MutableLiveData<Int>()
    val updateFravoriteList = MutableLiveData<Int>()
    val getRecommendation = MutableLiveData<Int>()
    val standChange = MutableLiveData<Int>()

    val onSearchUpdate = MutableLiveData<String>()
    val filterList = MutableLiveData<List<FilterDataSet>>()
    val removeDeviceID = MutableLiveData<String>()
    val addLiveData = AddLiveData()
    /**
     * initValue gives this channel no starting value, so observers see nothing until
     * nbIOTgetLatLon posts a request.
     */
    val nbIOTgetLatLon = MutableLiveData<NBIotLatLon>()

    /**
     * Uses direct assignment, which LiveData allows only on the main thread, so these starting
     * values are in place as soon as the call returns. Without this call, every counter method
     * below fails on a null value.
     */
    fun initValue() {
        waitString.value = ""
        waitHide.value = 0
        locationService.value = 0
        queryDeviceImmediately.value = 0
        showWholeMap.value = 0
        // This one is posted rather than assigned, so the empty list arrives only after the main
        // thread handles the post, later than the other starting values.
        updateWholeMapUpdateListlistenr(ArrayList())
        updateDevice.value = ""
        cleanUpMap.value = 0
        queryDataEmpty.value = 0
        loginSuccessShowMain.value = 0
        updateRecommendation.value = DeviceDataSet()
        addToFavorite.value = DeviceDataSet()
        unitChange.value = 0
        initFavoriteData.value = 0
        updateDeviceList.value = ArrayList()
        updateFavoriteMap.value = ArrayList()
        updateFravoriteListByQuery.value = 0
        updateFravoriteList.value = 0
        getRecommendation.value = 0
        standChange.value = 0
        onSearchUpdate.value = ""
        filterList.value = ArrayList()
        removeDeviceID.value = ""
    }

    fun showWaitMessage(msg: String) {
        MyLog.e("123", "setWaitString msg=$msg")
        // postValue may be called from any thread. If several messages are posted before the main
        // thread runs, only the last one reaches observers.
        waitString.postValue(msg)
    }

    fun updateDevice(id: String) {
        updateDevice.postValue(id)
    }

    /**
     * The same counter pattern is used by the methods below. With waitHide at 0, a call posts 1,
     * and the next call posts 2 once the first has been applied. A second call made before the
     * pending post is applied reads the same old number and posts the same result.
     */
    fun setWaitHide() {
        val value = waitHide.value!!.toInt()
        waitHide.postValue(value + 1)
    }

    fun showWholeMap() {
        val value = showWholeMap.value!!.toInt()
        showWholeMap.postValue(value + 1)
    }

    fun cleanUpMap() {
        val value = cleanUpMap.value!!.toInt()
        cleanUpMap.postValue(value + 1)
    }

    fun queryDeviceImmediately() {
        val value = queryDeviceImmediately.value!!.toInt()
        queryDeviceImmediately.postValue(value + 1)
    }

    fun setLocationServiceStart() {
        val value = locationService.value!!.toInt()
        locationService.postValue(value + 1)
    }

    fun queryDataEmpty() {
        MainActivity.EntossMsgCallback("queryDataEmpty---------------->")
        val value = queryDataEmpty.value!!.toInt()
        queryDataEmpty.postValue(value + 1)
    }

    fun updateWholeMapUpdateListlistenr(list: List<DeviceDataSet>) {
        wholeMapUpdateListlistenr.postValue(list)
    }

    fun loginSuccessShowMain() {
        val value = loginSuccessShowMain.value!!.toInt()
        loginSuccessShowMain.postValue(value + 1)
    }

    fun updateRecommendation(recommendationDevice: DeviceDataSet) {
        updateRecommendation.postValue(recommendationDevice)
    }

    fun addToFavorite(recommendationDevice: DeviceDataSet) {
        addToFavorite.postValue(recommendationDevice)
    }

    fun unitChange() {
        val array = unitChange.value!!.toInt()
        unitChange.postValue(array.plus(1))
    }

    fun initFavoriteData() {
        // Unlike the other counters, this assigns synchronously, so it must be called on the main
        // thread and the new number is readable as soon as the call returns.
        initFavoriteData.value = initFavoriteData.value!!.plus(1)
    }

    fun updateDeviceList(list: List<DeviceDataSet>) {
        updateDeviceList.postValue(list)
    }

    fun updateFavoriteMap(list: List<DeviceDataSet>) {
        updateFavoriteMap.postValue(list)
    }

    fun updateFravoriteList() {
        updateFravoriteList.postValue(updateFravoriteList.value!!.plus(1))
    }

    fun updateSearch(search: String) {
        onSearchUpdate.postValue(search)
    }

    fun removeDeviceID(id: String) {
        removeDeviceID.postValue(id)
    }

    fun recommendation() {
        val value = getRecommendation.value!!.toInt()
        getRecommendation.postValue(value + 1)
    }

    fun standChange() {
        val value = standChange.value!!.toInt()
        standChange.postValue(value + 1)
    }

    fun updateFilterList(list: List<FilterDataSet>) {
        filterList.postValue(list)
    }


    /**
     * The observer receives both the ID and the callback through which it answers with a location
     * or null.
     */
    fun nbIOTgetLatLon(nBIotLatLon: NBIotLatLon) {
        nbIOTgetLatLon.postValue(nBIotLatLon)
    }


}

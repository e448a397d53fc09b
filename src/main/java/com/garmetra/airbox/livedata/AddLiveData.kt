/*
 * Holds the observable state for adding and provisioning a device: most fields are Int counters
 * that signal an event each time they change, while one holds a selected model string and one a
 * DeviceDataSet. Callers must run initValue first, because every counter setter reads the current
 * value with !! and throws a NullPointerException while it is null. Setters use postValue, so they
 * can run off the main thread, and observers see the change after it is dispatched to the main
 * thread.
 */
package com.garmetra.airbox.livedata

import androidx.lifecycle.MutableLiveData
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet

class AddLiveData {

    /**
     * Only the change matters to observers, not the number itself: each setAddNext call moves it
     * from n to n + 1, for example 0 to 1 to 2.
     */
    val addNext:MutableLiveData<Int> = MutableLiveData<Int>()
    val addWifiConnect:MutableLiveData<Int> = MutableLiveData<Int>()
    val addWifiRestore:MutableLiveData<Int> = MutableLiveData<Int>()
    val addQRcodeScan:MutableLiveData<Int> = MutableLiveData<Int>()
    val selectModelResult:MutableLiveData<String> = MutableLiveData<String>()
    val updateCloudProfile:MutableLiveData<DeviceDataSet> = MutableLiveData<DeviceDataSet>()

    val showWaitingAuto:MutableLiveData<Int> = MutableLiveData<Int>()
    val siteSurveyAgain:MutableLiveData<Int> = MutableLiveData<Int>()
    val setupWifiAgain:MutableLiveData<Int> = MutableLiveData<Int>()
    val closeSuccess:MutableLiveData<Int> = MutableLiveData<Int>()
    val provSuccess:MutableLiveData<Int> = MutableLiveData<Int>()
    val provFailShowResult:MutableLiveData<Int> = MutableLiveData<Int>()
    val provSetDefConfFail:MutableLiveData<Int> = MutableLiveData<Int>()
    val nBiotConnectMode:MutableLiveData<Int> = MutableLiveData<Int>()
    val back2AddPage:MutableLiveData<Int> = MutableLiveData<Int>()
    val showWifiWaiting:MutableLiveData<Int> = MutableLiveData<Int>()
    val checkAccuracy:MutableLiveData<Int> = MutableLiveData<Int>()

    /**
     * Uses setValue for the counters, so it must run on the main thread; updateCloudProfile is
     * posted instead and becomes an empty DeviceDataSet only after dispatch.
     */
    fun initValue() {
        addNext.value = 0
        addWifiConnect.value = 0
        addWifiRestore.value = 0
        addQRcodeScan.value = 0
        selectModelResult.value = ""
        updateCloudProfile.postValue(DeviceDataSet())

        showWaitingAuto.value = 0
        siteSurveyAgain.value = 0
        setupWifiAgain.value = 0
        closeSuccess.value = 0
        provSuccess.value = 0
        provFailShowResult.value = 0
        provSetDefConfFail.value = 0
        nBiotConnectMode.value = 0
        back2AddPage.value = 0
        showWifiWaiting.value = 0
        checkAccuracy.value = 0
    }

    fun setAddNext() {
        // The increment is computed from the last value already set on this LiveData, not from any
        // value still waiting to be posted.
        addNext.postValue(addNext.value!! + 1)
    }

    fun SetAddWifiConnect() {
        addWifiConnect.postValue(addWifiConnect.value!! + 1)
    }

    fun SetAddWifiRestore() {
        addWifiRestore.postValue(addWifiRestore.value!! + 1)
    }

    fun SetAddQRcodeScan() {
        addQRcodeScan.postValue(addQRcodeScan.value!! + 1)
    }

    /**
     * Unlike the counters, this replaces the stored value with the given data set.
     */
    fun setUpdateCloudProfile(dataSet:DeviceDataSet) {
        updateCloudProfile.postValue(dataSet)
    }

    fun setSelectModel(model:String) {
        selectModelResult.postValue(model)
    }

    fun setShowWaitingAuto() {
        showWaitingAuto.postValue(showWaitingAuto.value!! + 1)
    }

    fun setSiteSurveyAgain() {
        siteSurveyAgain.postValue(siteSurveyAgain.value!! + 1)
    }

    /**
     * Shares its name with the setupWifiAgain property; Kotlin allows this because one is a
     * function and the other a property.
     */
    fun setupWifiAgain() {
        setupWifiAgain.postValue(setupWifiAgain.value!! + 1)

    }

    fun setCloseSuccess() {
        closeSuccess.postValue(closeSuccess.value!! + 1)
    }

    fun setProvSuccess() {
        provSuccess.postValue(provSuccess.value!! + 1)
    }

    fun setProvFailShowResult() {
        provFailShowResult.postValue(provFailShowResult.value!! + 1)
    }

    fun setProvSetDefConfFail() {
        provSetDefConfFail.postValue(provSetDefConfFail.value!! + 1)
    }

    fun setNBiotConnectMode() {
        nBiotConnectMode.postValue(nBiotConnectMode.value!! + 1)
    }

    fun setBack2AddPage() {
        back2AddPage.postValue(back2AddPage.value!! + 1)
    }

    fun showWifiWaiting() {
        showWifiWaiting.postValue(showWifiWaiting.value!! + 1)
    }

    fun checkAccuracy() {
        checkAccuracy.postValue(checkAccuracy.value!! + 1)
    }

}

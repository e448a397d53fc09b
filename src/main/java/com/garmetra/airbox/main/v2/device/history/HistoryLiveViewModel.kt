/*
 * Counts back and go-location requests as LiveData; initValue must run first, because increments
 * read value with !!.
 */
package com.garmetra.airbox.main.v2.device.history

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class HistoryLiveViewModel: ViewModel() {
    val meterBack: MutableLiveData<Int> = MutableLiveData()
    val meterGoLocation: MutableLiveData<Int> = MutableLiveData()

    fun initValue() {
        meterBack.value = 0
        meterGoLocation.value = 0
    }

    fun toMeterBack() {
        // Adds one to value, which postValue updates later, so two posts before delivery send the
        // same number.
        meterBack.postValue(meterBack.value!! + 1)
    }

    fun meterGoLocation() {
        meterGoLocation.postValue(meterGoLocation.value!! + 1)
    }

}

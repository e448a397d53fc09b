/*
 * Declares the push page's presenter. It covers loading the settings, both switch taps and saving
 * one device's row.
 */
package com.garmetra.airbox.main.v2.push

import com.garmetra.airbox.service.db.DatabaseData

interface IPushContract {
    interface IPushFragmentPresenter {
        fun getUpdateViewData(enable: Boolean)
        fun onLeftButtonClicked()
        fun onPushSwitchClicked()
        fun onPollutionSwitchClicked()
        fun updatePushSetting(data: DatabaseData)
    }
}

/*
 * Connects the push screen to its model. A view request rebuilds the settings and redraws both the
 * device list and the settings. Switch clicks flip a flag in the shared settings object and redraw
 * it. Device updates are written to the life service and, when registered, sent to the cloud
 * manager. getUpdateViewData must run before either switch handler, since both assert that the
 * settings are non-null.
 */
package com.garmetra.airbox.main.v2.push

import com.garmetra.airbox.AppData
import com.garmetra.airbox.main.preference.ConfirmData
import com.garmetra.airbox.main.preference.SPMaker
import com.garmetra.airbox.main.v2.cloud.air.AirCloudManager
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.service.db.DatabaseData

class PushFragmentPresenter(private val pushFragment: PushFragment, private val pushFragmentModel: PushFragmentModel) : IPushContract.IPushFragmentPresenter {
    private val airCloudManager: AirCloudManager

    fun start() {}

    //=>UI Event
    override fun getUpdateViewData(enable: Boolean) {
        pushFragmentModel.setPushData(enable)
        pushFragment.updatePushListView(pushFragmentModel.dataSets)
        pushFragment.updatePushSettingView(pushFragmentModel.pushData)
    }

    //=>UI Click event
    override fun onLeftButtonClicked() {
        ChangePageHelper.showPreviousFragment(pushFragmentModel.viewPager)
    }

    override fun onPushSwitchClicked() {
        val pushData = pushFragmentModel.pushData
        val enable = !pushData!!.isPushEnable
        // Stores the new push state in preferences as serialized confirm data, 1 for on and 0 for
        // off, before the in-memory settings are updated.
        if (enable) SPMaker.getInstance().setPush(GsonHelper.create(ConfirmData(1))) else SPMaker.getInstance().setPush(GsonHelper.create(ConfirmData(0)))
        pushData.setPushEnable(enable)
        pushFragment.updatePushSettingView(pushData)
    }

    override fun onPollutionSwitchClicked() {
        val pushData = pushFragmentModel.pushData
        pushData!!.setPollutionEnable(!pushData.isPollutionEnable)
        pushFragment.updatePushSettingView(pushData)
    }

    override fun updatePushSetting(data: DatabaseData) {
        // The record is saved locally first, whether or not push is registered.
        pushFragmentModel.lifeAPI.update(data)

        // Checking enable/disable
        if (data.nPushRegister == 1) {
            // Enable push setting
            airCloudManager.setPushSetting(data.mac!!, data.temperatureMin, data.temperatureMax)
        }
    }

    init {
        val builder = AppData.getDefaultCloudManagerBuilder()
        builder.setToken("YOUR_AIR_CLOUD_TOKEN")
        airCloudManager = builder.build()
        start()
    }
}

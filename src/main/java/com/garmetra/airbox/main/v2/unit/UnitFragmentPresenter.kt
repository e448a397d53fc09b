package com.garmetra.airbox.main.v2.unit

import com.garmetra.airbox.main.v2.utils.ChangePageHelper

class UnitFragmentPresenter(private val unitFragment: UnitFragment, private val unitFragmentModel: UnitFragmentModel) : IUnitContract.IUnitFragmentPresenter {

    init {
        start()
    }

    override fun currentUnitSetting() {
        val currentUnitSetting = unitFragmentModel.getDataSets()
        unitFragment.updateCheckBoxView(currentUnitSetting)
    }

    override fun onLeftButtonClicked() {
        ChangePageHelper.showPreviousFragment(unitFragmentModel.viewPager)
    }

    /**
     * Either box toggles the stored unit, so 0 becomes 1 and any other value becomes 0. The view
     * redraws from the new value without re-reading it.
     */
    override fun onPM25CheckBoxClicked() {
        val currentUnitSetting = unitFragmentModel.getDataSets()
        val update = if (currentUnitSetting == 0) 1 else 0
        unitFragmentModel.updateDataSet(update)
        unitFragment.updateCheckBoxView(update)
        // The PM2.5 path queries the device at once, while the PM10 path calls unitChange instead.
        unitFragment.mainViewModel!!.queryDeviceImmediately()
    }

    override fun onPM10CheckBoxClicked() {
        val currentUnitSetting = unitFragmentModel.getDataSets()
        val update = if (currentUnitSetting == 0) 1 else 0
        unitFragmentModel.updateDataSet(update)
        unitFragment.updateCheckBoxView(update)
        unitFragment.mainViewModel!!.unitChange()
    }

    override fun start() {

    }

}

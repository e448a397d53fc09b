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
     * Each box stores its own unit: 0 for PM2.5, 1 for PM10. The view redraws from the new value
     * without re-reading it, and the pages are told through unitChange.
     */
    override fun onPM25CheckBoxClicked() {
        val update = 0
        unitFragmentModel.updateDataSet(update)
        unitFragment.updateCheckBoxView(update)
        // The PM2.5 path also queries the devices at once.
        unitFragment.mainViewModel!!.queryDeviceImmediately()
        unitFragment.mainViewModel!!.unitChange()
    }

    override fun onPM10CheckBoxClicked() {
        val update = 1
        unitFragmentModel.updateDataSet(update)
        unitFragment.updateCheckBoxView(update)
        unitFragment.mainViewModel!!.unitChange()
    }

    override fun start() {

    }

}

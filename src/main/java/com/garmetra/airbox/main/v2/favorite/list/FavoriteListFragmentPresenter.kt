package com.garmetra.airbox.main.v2.favorite.list

import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.history.HistoryFragment
import com.garmetra.airbox.main.v2.menus.MenuFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils

class FavoriteListFragmentPresenter(
    private val favoriteListFragment: FavoriteListFragment,
    private val favoriteListFragmentModel: FavoriteListFragmentModel
) : IFavoriteListContract.IFavoriteListFragmentPresenter {

    init {
        favoriteListFragmentModel.setPresenter(this)
    }

    /**
     * Logged in, the favourite leaves the cloud profile; logged out, its row leaves the database.
     */
    override fun removeDeviceFromFav(deviceID: String) {
        val lifeAPI = favoriteListFragmentModel.lifeAPI
        if (KeyStoreUtils.getInstance(favoriteListFragmentModel.viewPager.context).isLogin) {
            favoriteListFragmentModel.removeFromProfile(deviceID)
        } else {
            DataMakeHelper.getDatabaseData(lifeAPI, deviceID)?.let { DataMakeHelper.deleteDevice(lifeAPI, it) }
        }
        favoriteListFragmentModel.removeDeviceInDataSet(deviceID)
        favoriteListFragment.updateRemovedDevice(deviceID)
    }

    override fun updateSpecificDevice(deviceID: String) {
        if (deviceID.isEmpty()) return
        favoriteListFragment.updateSpecificDevice(
            deviceID, DataMakeHelper.getDatabaseData(favoriteListFragmentModel.lifeAPI, deviceID)
        )
    }

    override fun setRecommendationDevice(dataSet: DeviceDataSet) {
        favoriteListFragmentModel.recommendationDevice = dataSet
    }

    /**
     * Rebuilds the list around the new recommendation: from the last query of all devices when
     * there is one, else from the database.
     */
    override fun updateRecommendationDevice() {
        if (favoriteListFragmentModel.lifeAPI.airBoxData != null) {
            favoriteListFragmentModel.updateDataFromCloud()
        } else {
            favoriteListFragmentModel.makeDeviceListFormDatabase()
        }
    }

    override fun queryDataEmpty() {
        favoriteListFragment.setRefreshView(false)
    }

    override fun updateNewDevice(dataSet: DeviceDataSet) {
        favoriteListFragment.setHasNewDevice(true)
        favoriteListFragmentModel.reorderDeviceList(dataSet)
    }

    override fun updateDataFromCloud() {
        favoriteListFragmentModel.updateDataFromCloud()
    }

    override fun updateDataByQueryAll() {
        favoriteListFragmentModel.updateDataByQueryAll()
    }

    override fun initDeviceList() {
        favoriteListFragmentModel.makeDeviceListFormDatabase()
    }

    override fun onRightButtonClick() {
        val viewPager = favoriteListFragmentModel.viewPager
        ChangePageHelper.addFragment(viewPager, MenuFragment.newInstance(favoriteListFragmentModel.lifeAPI, viewPager))
    }

    override fun connect2Devices() {}

    override fun shutDownAirBoxRemoter() {}

    override fun onItemClick(dataSet: DeviceDataSet) {
        val viewPager = favoriteListFragmentModel.viewPager
        ChangePageHelper.addFragment(
            viewPager, HistoryFragment.newInstance(
                HistoryFragment.FROM_FAV_LIST, HistoryFragment.EDIT_MODE, dataSet,
                favoriteListFragmentModel.lifeAPI, viewPager
            )
        )
    }

    override fun updateFavoriteListView(list: List<DeviceDataSet>) {
        favoriteListFragment.updateFavoriteListView(list)
    }

    override fun queryDeviceImmediately() {
        favoriteListFragment.mainViewModel!!.queryDeviceImmediately()
    }

    override fun showDeleteFail(msg: String) {
        favoriteListFragment.showMessageDialog(msg)
    }

    override fun showFailDialog() {
        favoriteListFragment.showMessageDialog(favoriteListFragmentModel.viewPager.context.getString(R.string.m_setup_failed))
    }

    override fun showDeleteSuccess() {
        favoriteListFragment.showMessageDialog(
            favoriteListFragmentModel.viewPager.context.getString(R.string.dialog_message_delete_device_done)
        )
    }

    override fun updateFavoriteMap(list: List<DeviceDataSet>) {
        favoriteListFragment.updateFavoriteMap(list)
    }
}

/*
 * Sits between the favourites list fragment and its model. It registers with the model on
 * creation, passes list and map updates to the fragment and chooses where a tapped row leads. For
 * favourites in the model's non-upgrade list, it also polls each device over the LAN with one
 * AirBoxRemoter per DUID. connect2Devices creates them, onLifeCallback advances them as
 * LifeService results arrive and shutDownAirBoxRemoter removes them. A fresh reading is stored
 * through the model, then read back from the database into the in-memory entry and its row.
 */
package com.garmetra.airbox.main.v2.favorite.list

import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.AirBoxRemoter
import com.garmetra.airbox.main.v2.device.command.custom.ConnectCommand
import com.garmetra.airbox.main.v2.device.command.custom.DisconnectCommand
import com.garmetra.airbox.main.v2.device.command.custom.GetDeviceStatusCommand
import com.garmetra.airbox.main.v2.device.command.custom.LoginCommand
import com.garmetra.airbox.main.v2.device.data.DeviceInfoData
import com.garmetra.airbox.main.v2.device.history.HistoryFragment
import com.garmetra.airbox.main.v2.device.meter.MeterFragment
import com.garmetra.airbox.main.v2.menus.MenuFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import java.util.concurrent.LinkedBlockingQueue

class FavoriteListFragmentPresenter(
    private val favoriteListFragment: FavoriteListFragment,
    private val favoriteListFragmentModel: FavoriteListFragmentModel
) : IFavoriteListContract.IFavoriteListFragmentPresenter {

    /** One remoter per favourite whose readings reach no cloud, by the DUID its results carry. */
    private val airBoxRemoters = HashMap<String, AirBoxRemoter>()

    /**
     * Registers with the model at construction, so the model's callbacks reach this presenter from
     * the start.
     */
    init {
        favoriteListFragmentModel.setPresenter(this)
    }

    /**
     * Logged in, the favourite leaves the cloud profile; logged out, its row leaves the database.
     */
    override fun removeDeviceFromFav(deviceID: String) {
        val lifeAPI = favoriteListFragmentModel.lifeAPI
        // The login state is read through KeyStoreUtils using the pager's context.
        if (KeyStoreUtils.getInstance(favoriteListFragmentModel.viewPager.context).isLogin) {
            favoriteListFragmentModel.removeFromProfile(deviceID)
        } else {
            // Without a database row nothing is deleted here, but the entry below is still dropped
            // from the model and the list.
            DataMakeHelper.getDatabaseData(lifeAPI, deviceID)?.let { DataMakeHelper.deleteDevice(lifeAPI, it) }
        }
        // Both branches end the same way: the entry leaves the model's list and its row leaves the
        // view.
        favoriteListFragmentModel.removeDeviceInDataSet(deviceID)
        favoriteListFragment.updateRemovedDevice(deviceID)
    }

    override fun updateSpecificDevice(deviceID: String) {
        // An empty ID is ignored. An unknown ID reaches the fragment with null database data.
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
        // The new-device flag is raised before the model reorders the list around the new entry.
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
        // Pushes the menu page onto the pager.
        ChangePageHelper.addFragment(viewPager, MenuFragment.newInstance(favoriteListFragmentModel.lifeAPI, viewPager))
    }

    /**
     * The favourites that upload no readings are asked over the LAN, as the meter asks its
     * device: connect (1), login (2), then the status (5) every 5 s while the list is shown.
     */
    override fun connect2Devices() {
        val lifeAPI = favoriteListFragmentModel.lifeAPI
        for (dataSet in favoriteListFragmentModel.getNonUpgradeList()) {
            // A missing database row throws here. A null DUID only skips that favourite, since
            // results are matched by DUID.
            val duid = dataSet.dataBaseData!!.strDUID ?: continue
            // A DUID that already has a remoter keeps it, so repeated calls never start a second
            // poll for one device.
            if (airBoxRemoters.containsKey(duid)) continue
            // Each remoter gets its own queue and its own receivers for the four commands.
            val remoter = AirBoxRemoter(LinkedBlockingQueue())
            remoter.addCommandWithUnLimited(ConnectCommand(AirBoxReceiver(lifeAPI), dataSet))
            remoter.addCommandWithUnLimited(LoginCommand(AirBoxReceiver(lifeAPI), dataSet))
            remoter.addCommandWithUnLimited(DisconnectCommand(AirBoxReceiver(lifeAPI), dataSet))
            remoter.addCommandWithUnLimited(GetDeviceStatusCommand(AirBoxReceiver(lifeAPI), dataSet))
            airBoxRemoters[duid] = remoter
            // Starts each chain at once with command 1. Later steps are scheduled only from
            // onLifeCallback.
            remoter.doCommandWithDelay(0, 1, false)
        }
    }

    override fun shutDownAirBoxRemoter() {
        for (remoter in airBoxRemoters.values) {
            try {
                // A failure of command 3 is printed and does not stop the executor shutdown below.
                remoter.doSpecificCommand(3, false)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            remoter.executorServiceShutDownNow()
        }
        // Emptying the map lets a later connect2Devices build fresh remoters for the same DUIDs.
        airBoxRemoters.clear()
    }

    /** A status read over the LAN goes to the database and, from there, to the device's row. */
    override fun onLifeCallback(strDUID: String?, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int) {
        // Results for a DUID without a remoter, or with no matching entry in the model, are
        // ignored.
        val remoter = airBoxRemoters[strDUID] ?: return
        val dataSet = favoriteListFragmentModel.getNonUpgradeDataSet(strDUID) ?: return
        when (nJob) {
            // Connect returns 0 or -21 both lead to login. Any other return ends this device's
            // chain, and connect2Devices will not restart it while its remoter stays in the map.
            LifeService.JOB_CONNECT -> if (nReturn == 0 || nReturn == -21) remoter.doCommandWithDelay(0, 2, false)
            // Only a successful login moves on to the status query; any other return ends the
            // chain.
            LifeService.JOB_LOGIN -> if (nReturn == 0) remoter.doCommandWithDelay(0, 5, false)
            // Example cycle: status 0 with ID 5 stores the reading and asks again in 5000 ms.
            // Returns -20, -24 or -25 restart from connect at once, and any other return retries
            // the status in 5000 ms. A return of 0 with an ID other than 5 schedules nothing.
            LifeService.JOB_CUSTOM -> when (nReturn) {
                0 -> if (nCustomID == 5) {
                    // The first nDataSize bytes are decoded as a string with the platform default
                    // charset; a null payload throws.
                    val info = GsonHelper.parserGarmetraJson(String(bpData!!, 0, nDataSize), DeviceInfoData::class.java)
                    // Only a reading with a temperature is stored, but polling continues either
                    // way.
                    if (info?.statusData?.temperature != null) {
                        info.statusData.temperature = PM25Helper.temperatureAdjusted(info.statusData.temperature!!)
                        // The row is refreshed only when the model reports that the reading was
                        // stored.
                        if (favoriteListFragmentModel.updateNonUpgradeDevice(strDUID, info)) {
                            val row = DataMakeHelper.makeDeviceDataSetFormDataBaseData(
                                DataMakeHelper.getDatabaseData(favoriteListFragmentModel.lifeAPI, strDUID!!)!!)
                            // Copies the reloaded values into the list's entry, so the row and the
                            // in-memory favourite agree.
                            dataSet.setDevicePM25(row.devicePM25).setDevicePM10(row.devicePM10)
                                .setDeviceTemperature(row.deviceTemperature).setDeviceHumidity(row.deviceHumidity)
                                .setDeviceTime(row.theDeviceTime)
                            favoriteListFragment.updateSpecificDevice(dataSet.deviceID!!, row.dataBaseData)
                        }
                    }
                    // Reached whether or not a reading was stored, so the poll repeats every 5 s.
                    remoter.doCommandWithDelay(5000, 5, false)
                }
                -20, -24, -25 -> remoter.doCommandWithDelay(0, 1, false)
                else -> remoter.doCommandWithDelay(5000, 5, false)
            }
        }
    }

    /** A favourite whose readings reach no cloud (asked over the LAN) has no history: it opens the live meter. */
    override fun onItemClick(dataSet: DeviceDataSet) {
        val viewPager = favoriteListFragmentModel.viewPager
        val lifeAPI = favoriteListFragmentModel.lifeAPI
        ChangePageHelper.addFragment(
            viewPager, if (favoriteListFragmentModel.getNonUpgradeList().any { it.deviceID == dataSet.deviceID }) {
                MeterFragment.newInstance(dataSet, lifeAPI, viewPager)
            } else {
                HistoryFragment.newInstance(HistoryFragment.FROM_FAV_LIST, HistoryFragment.EDIT_MODE, dataSet, lifeAPI, viewPager)
            }
        )
    }

    override fun updateFavoriteListView(list: List<DeviceDataSet>) {
        favoriteListFragment.updateFavoriteListView(list)
    }

    override fun queryDeviceImmediately() {
        // Throws if the fragment's view model is not set yet.
        favoriteListFragment.mainViewModel!!.queryDeviceImmediately()
    }

    override fun showDeleteFail(msg: String) {
        favoriteListFragment.showMessageDialog(msg)
    }

    override fun showFailDialog() {
        // The dialog text comes from the pager's context.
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

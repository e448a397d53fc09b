/*
 * Keeps the favorite device list behind the favorites screen and rebuilds it from the local device
 * database, the user's favorites list and cloud air-box query results, with the recommended device
 * pinned at index 0. Logged out, each database row is matched to cloud data by device ID or a
 * 12-character MAC, refreshed and written back, and unmatched rows are still listed from stored
 * values. Logged in, only cloud devices whose ID appears in the favorites list are listed. The
 * cloud-based builders run as GreenHook tasks or on a new Thread, pass their list through
 * updateRecommand when the recommendation's PM2.5 is not negative, then replace dataSets and hand
 * the list to the presenter. Deletion is two steps: setDeleteId records the ID, then deleteDevice
 * uploads the trimmed favorites profile and, only after that succeeds, deletes the device on the
 * server and drops it from dataSets.
 */
package com.garmetra.airbox.main.v2.favorite.list

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.cloud.tsc.query.AirboxType
import com.normerel.cloud.tsc.query.QueryApi
import com.normerel.cloud.tsc.query.RequestType
import com.normerel.cloud.tsc.query.data.AirBoxDataOutdoor
import com.normerel.etx.handle.api.Safety
import com.garmetra.airbox.AppData
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.CustomConstants
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.data.DeviceInfoData
import com.garmetra.airbox.main.v2.handle.GreenHook
import com.garmetra.airbox.main.v2.userlogin.data.UserFavData
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.utils.TimeUtils
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.service.db.DatabaseData
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.garmetra.airbox.tools.recyclerview.BaseAdapterHelper
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.functions.EasyRun0
import com.ns.greg.library.fasthook.functions.EasyRun1

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * lifeAPI supplies the database rows, favorites list, cloud snapshot and persistence used
 * throughout; viewPager is used only for its context, to read the login state, load strings and
 * format the update time.
 */
class FavoriteListFragmentModel(val lifeAPI: LifeService, val viewPager: CustomViewPager)
{
    /**
     * Live list behind the favorites screen, guarded by synchronizing on the list itself; the
     * builders replace it wholesale through updateDataSet, and reorderDeviceList hands this same
     * object to the presenter.
     */
    val dataSets: MutableList<DeviceDataSet> = ArrayList()
    private val isAdf = AtomicBoolean()

    /**
     * Set by setDeleteId and read later by deleteDevice and updateDeleteDataSets, so it must hold
     * the target ID until the server delete callback has run.
     */
    var deletedId: String? = null
        private set

    /**
     * Pinned at index 0 by the builders. GenerallyAddRunnable and endDataProcess dereference it
     * with !!, so it must be assigned before they run; a negative devicePM25 means no usable
     * recommendation and skips pinning.
     */
    var recommendationDevice: DeviceDataSet? = null

    private val queryApi: QueryApi

    /**
     * Callback for one cloud query made by GenerallyQueryRunnable; data is null when the query
     * failed, was not ok, or returned no devices.
     */
    interface queryResult
    {
        fun result(data: AirBoxDataOutdoor?)
    }

    init
    {
        queryApi = AppData.getQueryApi()
    }

    /**
     * Every builder and server callback calls it with !!, so setPresenter must run before any of
     * them completes.
     */
    private var presenter: IFavoriteListContract.IFavoriteListFragmentPresenter? = null

    fun setPresenter(presenter: IFavoriteListContract.IFavoriteListFragmentPresenter?)
    {
        this.presenter = presenter
    }

    /**
     * Replaces the whole list: dataSet must be non-null, and an empty one makes addItems call
     * presenter.queryDataEmpty.
     */
    fun updateDataSet(dataSet: List<DeviceDataSet>?)
    {
        synchronized(dataSets)
        {
            // Clear and refill happen under one lock (the nested locks are reentrant), so another
            // thread never sees the list half rebuilt; passing dataSets itself would clear it
            // before the copy, so UpdateDatabaseOrderRunnable works on its own copy.
            this.clearItems()
            this.addItems(dataSet!!)
        }
    }

    fun addItem(item: DeviceDataSet?)
    {
        if (null != item)
        {
            synchronized(this.dataSets)
            {
                dataSets.add(item)
            }
        }
    }

    fun clearItems()
    {
        synchronized(dataSets)
        {
            dataSets.clear()
        }
    }

    /**
     * On an empty list the item is appended whatever position is given, so addItem(1, x) on []
     * gives [x]; on a non-empty list position must be at most size, otherwise add throws.
     */
    fun addItem(position: Int, item: DeviceDataSet?)
    {
        if (null != item)
        {
            synchronized(dataSets)
            {
                if (this.dataSets.size == 0)
                {
                    dataSets.add(item)
                } else
                {
                    dataSets.add(position, item)
                }
            }
        }
    }

    /**
     * Each item is added under its own lock, so only updateDataSet keeps the whole refill atomic.
     * An empty collection adds nothing and tells the presenter the query produced no data.
     */
    fun addItems(items: Collection<DeviceDataSet>)
    {
        for (item in items)
        {
            addItem(item)
        }

        if (items.isEmpty())
        {
            presenter!!.queryDataEmpty()
        }
    }

    /**
     * An index that BaseAdapterHelper.checkIsLegalIndex rejects leaves the list unchanged.
     */
    fun removeItem(index: Int)
    {
        synchronized(dataSets)
        {
            if (BaseAdapterHelper.checkIsLegalIndex(dataSets, index))
            {
                dataSets.removeAt(index)
            }
        }
    }

    /**
     * Removes the first element equal to item by DeviceDataSet.equals; a null or absent item
     * changes nothing.
     */
    fun removeItem(item: DeviceDataSet?)
    {
        synchronized(dataSets)
        {
            dataSets.remove(item)
        }
    }

    /**
     * Linear scan returning the first index whose element equals item, or -1 for an empty list or
     * no match; the same result as indexOf, taken under the list lock.
     */
    private fun getIndex(item: DeviceDataSet?): Int
    {
        synchronized(this.dataSets)
        {
            val size = this.dataSets.size
            if (size > 0)
            {
                var i = 0
                while (true)
                {
                    val j = i + 1
                    if (this.dataSets[i] == item)
                    {
                        return i
                    }
                    if (j >= size)
                    {
                        break
                    }
                    i = j
                }
            }
            return -1
        }
    }

    /**
     * Returns the service's stored device rows; the logged-out builders change these row objects
     * in place and write each back with lifeAPI.update.
     */
    fun getAirBoxesFromDB(): MutableList<DatabaseData>
    {
        if (lifeAPI != null)
        {
            return lifeAPI.database
        }
        MyLog.e("123", "getAirBoxesFromDB lifeAPI is null")
        return ArrayList()
    }

    /**
     * Rebuilds the list from a cloud snapshot already held in data instead of a new query; queued
     * by generallyAdd as a GreenHook task.
     */
    private class GenerallyAddRunnable internal constructor(reference: FavoriteListFragmentModel, private val data: AirBoxDataOutdoor) : BaseRunnable<EasyRun1<Int, List<DeviceDataSet>>>()
    {
        private val instance: FavoriteListFragmentModel?
        override fun getThreadName(): String
        {
            return "FavoriteGenerallyAddRunnable"
        }

        /**
         * An interrupted run reports code 13 with no list and leaves dataSets and the presenter
         * untouched.
         */
        override fun interruptedImp(): EasyRun1<Int, List<DeviceDataSet>>
        {
            return EasyRun1(13, null)
        }

        /**
         * Logged out, the list follows database order with at most one entry per row; logged in,
         * it follows cloud order with one entry per matching favorite. Both then go through the
         * recommendation, dataSets and the presenter, in that order.
         */
        override fun runImp(): EasyRun1<Int, List<DeviceDataSet>>
        {
            // 資料從雲端而來
            val allItemCount = data.dataList!!.size
            // 資料從資料庫而來
            val datasDB = instance!!.getAirBoxesFromDB()

            MyLog.e("123", "--------------------------------> Favorite list GenerallyAddRunnable all data size=$allItemCount")

            val dataSetList: MutableList<DeviceDataSet> = ArrayList()

            val recommandDeviceDataSet = instance.recommendationDevice
            // Read once per run and passed to every dataset built from the cloud.
            val adf = PM25Helper.checkAdf()
            val favorites = instance.lifeAPI.favoriteAllList()
            MyLog.e("123", "--------------------------------> Favorite list size=" + favorites?.size)
            val isLogin = KeyStoreUtils.getInstance(instance.viewPager.context).isLogin
            if (!isLogin)
            {
                for (data in datasDB)
                {
                    var isFind = false

                    // A row matches a cloud device when strDUID equals deviceID exactly, or when
                    // the row's MAC is exactly 12 characters and equals deviceMAC ignoring case; a
                    // MAC of any other length is never compared.
                    for (i in 0 until allItemCount)
                    {
                        // 從airbox雲端所有資料取得資料，但只取得收藏項目
                        val cloudDevice = this.data.dataList!![i]

                        // 資料庫資料與雲端資料進行兩個判別,deviceID and Mac
                        if (data.strDUID == cloudDevice.deviceID || (data.mac != null && data.mac!!.length == 12 && data.mac.equals(cloudDevice.deviceMAC, ignoreCase = true)))
                        {
                            isFind = true

                            // apply new device data
                            val dataSet = DataMakeHelper.makeAirBoxDataSetFromCloud(cloudDevice, adf)
                            // When the cloud device cannot be made into a dataset, the row is
                            // neither refreshed nor listed, yet still counts as found, so no
                            // stored fallback entry is added either.
                            if (null != dataSet)
                            {
                                // A row whose strUsername is the literal "empty" counts as not
                                // owned; only such an unowned row without a name takes the cloud
                                // device's name, and that name is also stored on the row.
                                dataSet.setOwnDevice(data.strUsername != "empty")
                                if (data.strUsername == "empty" && data.strName == null)
                                {
                                    dataSet.setDeviceName(cloudDevice.deviceName)

                                    data.strName = cloudDevice.deviceName
                                }
                                // Cloud readings, time, location, status and firmware are copied
                                // onto the database row so the stored copy matches what is shown.
                                data.setPM25(cloudDevice.pm25.toInt())
                                data.temperature = cloudDevice.temp.toDouble()
                                data.humidity = cloudDevice.hum.toDouble()

                                data.lastUpdatedTime = dataSet.theDeviceTime

                                data.odm = dataSet.odm!!
                                data.strLatitude = java.lang.Double.toString(dataSet.latitude)
                                data.strLongitude = java.lang.Double.toString(dataSet.longitude)
                                data.status = cloudDevice.status
                                data.adfStatus = dataSet.adfStatus
                                data.fWVersion = dataSet.fwVersion
                                // Linking the row lets UpdateDatabaseOrderRunnable and
                                // getNonUpgradeList work with the stored row; update then persists
                                // the refreshed values.
                                dataSet.dataBaseData = data
                                instance.lifeAPI.update(data)
                            }

                            // 1.對於有收藏的裝置，新增到清單中(不管有沒抓到，都要顯示)
                            if (null != dataSet)
                            {
                                // The stored name wins over the cloud name, so an owned device
                                // keeps its local name.
                                dataSet.setDeviceName(data.strName)
                                dataSetList.add(dataSet)
                            }
                            // Only the first matching cloud device is used for a row.
                            break
                        }


                    }

                    // 2.2 收藏裝置不在所抓取的所有資料中
                    if (!isFind)
                    {
                        // Unmatched rows are still listed from their stored values, keeping every
                        // stored favorite visible when the cloud lacks it.
                        val dataSet = DataMakeHelper.makeDeviceDataSetFormDataBaseData(data)
                        dataSetList.add(dataSet)
                    }

                }// end for favorite
            } else
            {
                // Logged in, entries follow the order of the cloud list, not the favorites list.
                for (i in 0 until allItemCount)
                {
                    // 從airbox雲端所有資料取得資料，但只取得收藏項目
                    val cloudDevice = data.dataList!![i]

                    // With no favorites list nothing is added here, and the run may end with only
                    // the recommendation or an empty list.
                    if (null != favorites)
                    {
                        for (userFavData in favorites)
                        {
                            // IDs compare ignoring case; a cloud device matched by two favorite
                            // entries is listed twice.
                            if (cloudDevice.deviceID.equals(userFavData.deviceID, ignoreCase = true))
                            {
                                MyLog.e("FavoriteListFragmentModel", "In DataBase dataSet0 name=" + cloudDevice.deviceName + ", adf=" + cloudDevice.adfStatus + ",odn=" + cloudDevice.odm + ",status="
                                        + cloudDevice.status + ",id=" + cloudDevice.deviceID + ",mac=" + cloudDevice.deviceMAC + ",model=" + cloudDevice.model + ",userFavData type=" + userFavData.type + ",OwnDevice=" + userFavData.ownDevice)
                                val dataSet = DataMakeHelper.makeAirBoxDataSetFromCloud(cloudDevice, adf)

                                // add ownDevice
                                dataSet!!.setOwnDevice(instance.lifeAPI.isOwnDevice(cloudDevice.deviceID))
                                // Ownership comes from lifeAPI.isOwnDevice rather than from the
                                // favorite entry.
                                dataSetList.add(dataSet)
                            }
                        }// end of userdata
                    } else
                    {
                        MyLog.e("123", "--------------------------------> Favorite GenerallyAddRunnable getFavoriteList null")
                    }
                }// end for
            }

            // Example: a recommendation with devicePM25 of 12 is pinned first; one with -1 is only
            // logged and the list is left without it.
            if (recommandDeviceDataSet!!.devicePM25 >= 0)
            {
                instance.updateRecommand(dataSetList, recommandDeviceDataSet)
            } else
            {
                MyLog.e("123", "  GenerallyAddRunnable Favorite list invalid recommendationDevice name" + recommandDeviceDataSet.deviceName + ",pm2.5=" + recommandDeviceDataSet.devicePM25)
            }

            // dataSets is replaced before the presenter is told, so the view and the model hold
            // the same entries.
            instance.updateDataSet(dataSetList)

            instance.presenter!!.updateFavoriteListView(dataSetList)

            MyLog.e("123", "  GenerallyAddRunnable Favorite list=" + dataSetList.size + "-------------------------------->")

            // Code 13 is returned both on completion and on interruption; only completion carries
            // the list.
            return EasyRun1(13, dataSetList)

        }

        init
        {
            // The model is read from the weak reference once, at construction, and kept in
            // instance for the whole run.
            this.instance = WeakReference(reference).get()
        }
    }

    /**
     * Puts the recommendation first. Logged in, or logged out with the recommendation stored in
     * the database, a matching entry already in list takes the recommendation flag, distance and
     * cardinal and is moved to the front, so [A, B, R] becomes [R, A, B]; otherwise the
     * recommendation itself is inserted at 0. A null recommendation leaves list unchanged.
     */
    fun updateRecommand(list: MutableList<DeviceDataSet>, recommendationDevice: DeviceDataSet?)
    {
        if (null != recommendationDevice)
        {
            val isLogin = KeyStoreUtils.getInstance(viewPager.context).isLogin

            // Logged out, membership is decided by the database.
            if (isLogin || DataMakeHelper.contains(lifeAPI, recommendationDevice.deviceID))
            {
                // Membership and position use DeviceDataSet.equals; the entry found keeps its own
                // readings, ownership and database row.
                if (list.contains(recommendationDevice))
                {
                    val index = list.indexOf(recommendationDevice)

                    val itemSet = list[index]

                    // 如果此裝置已存在，但在登入狀態，是推薦裝置
                    itemSet.isRecommendDevice = recommendationDevice.isRecommendDevice

                    itemSet.deviceDistance = recommendationDevice.deviceDistance

                    itemSet.deviceCardinal = recommendationDevice.deviceCardinal

                    list.removeAt(index)

                    list.add(0, itemSet)

                } else
                {
                    list.add(0, recommendationDevice)
                }
            } else
            {
                // logout
                list.add(0, recommendationDevice)
            }

            // Walks from the end down to index 1 so removals do not shift unvisited items and the
            // pinned entry at 0 is never touched; any other entry still flagged as recommended and
            // not owned is dropped. Example: [R, A, Q] with Q flagged and unowned becomes [R, A].
            for (i in list.size - 1 downTo 1)
            {
                val item = list[i]
                if (item.isRecommendDevice && !item.isOwnDevice && item !== recommendationDevice)
                {
                    list.removeAt(i)
                }
            }
        }
    }

    /**
     * Persists the values and order of a shown list to the database when logged out, then makes
     * the list the new dataSets.
     */
    private class UpdateDatabaseOrderRunnable internal constructor(reference: FavoriteListFragmentModel, list: List<DeviceDataSet>?) : BaseRunnable<EasyRun0<Boolean>>()
    {

        private val instance: FavoriteListFragmentModel?
        private val list: List<DeviceDataSet>
        init
        {

            this.instance = WeakReference(reference).get()
            // The list is copied at construction, so a caller passing dataSets itself, as
            // reorderDeviceList does, is unaffected when updateDataSet later clears dataSets.
            this.list = ArrayList(list!!)
        }

        override fun getThreadName(): String
        {
            return "UpdateDatabaseOrderRunnable"
        }

        /**
         * Interruption reports false and skips both the database update and updateDataSet.
         */
        override fun interruptedImp(): EasyRun0<Boolean> {
            return EasyRun0(false)
        }

        override fun runImp(): EasyRun0<Boolean> {
            // devices at db
            val lifeAPI = instance!!.lifeAPI
            val datasDB = lifeAPI.database

            // Logged in, the database is left alone and only dataSets is replaced.
            val isLogin = KeyStoreUtils.getInstance(instance.viewPager.context).isLogin

            // login mode don't process.
            if (!isLogin)
            {
                for (newItem in list)
                {
                    // A row's own fields (an own device's login, model, address) come with the
                    // item built from it; only an item from the cloud alone gets a new row's.
                    val newItemDB = newItem.dataBaseData ?: DataMakeHelper.makeDatabaseData(newItem)
                    for (dbItem in datasDB)
                    {
                        // A row matches on equal DUID, on a row DUID containing the item's DUID (a
                        // row "ab12" matches an item "b1"), or on an equal 12-character MAC
                        // ignoring case; both DUIDs must be non-null.
                        if (dbItem.strDUID == newItemDB.strDUID || dbItem.strDUID!!.contains(newItemDB.strDUID!!) || dbItem.mac != null && dbItem.mac!!.length == 12 && dbItem.mac.equals(newItemDB.mac, ignoreCase = true))
                        {
                            // Every matching row is updated, so one item can touch several rows.
                            DataMakeHelper.update(lifeAPI, dbItem, newItemDB)
                        }
                    }//end for
                }
            }

            // Runs after all rows are written, so dataSets changes only once the database holds
            // the same values.
            instance.updateDataSet(list)

            return EasyRun0(true)
        }
    }

    /**
     * Queues UpdateDatabaseOrderRunnable as a GreenHook task; a null list throws here, while the
     * task is built.
     */
    fun updateDatabaseList(list: List<DeviceDataSet>?) {
        GreenHook.getInstance().addTask(UpdateDatabaseOrderRunnable(this, list)).start()
    }

    /**
     * Removes through a probe DeviceDataSet carrying only the ID, so a match depends on how
     * DeviceDataSet.equals compares; with no equal element nothing changes.
     */
    fun removeDeviceInDataSet(deviceID: String?)
    {
        val set = DeviceDataSet()
        set.setDeviceID(deviceID)
        removeItem(set)
    }

    fun setDeleteId(deleteId: String?)
    {
        deletedId = deleteId
    }

    /**
     * Inserts or refreshes one entry while keeping the recommendation first. tempIndex picks the
     * slot: 0 with no recommendation, 1 when a recommendation holds index 0, and -1 when dataSet
     * is the recommendation itself, which only copies its database row onto recommendationDevice.
     * Example: [R, A] with B absent becomes [R, B, A]; with no recommendation, [A] becomes [B, A].
     */
    fun reorderDeviceList(dataSet: DeviceDataSet?)
    {
        var tempIndex = 0

        if (null != recommendationDevice)
        {
            // 判斷推薦裝置，有沒有在收藏裝置內
            if (dataSet == recommendationDevice)
            {

                // 更新推薦裝置的資料
                recommendationDevice!!.dataBaseData = dataSet!!.dataBaseData

                tempIndex = -1
            } else
            {
                tempIndex = 1
            }
        }

        val index = getIndex(dataSet)
        if (tempIndex >= 0)
        {
            if (index == -1)
            {
                addItem(tempIndex, dataSet)
            } else
            {
                // An entry already present is replaced by the given object at the same position.
                removeItem(index)
                addItem(index, dataSet)
            }
        }

        MainActivity.EntossMsgCallback("reorderDeviceList")

        // The database write runs as a queued task on a copy, while the presenter gets the live
        // dataSets at once; when the task finishes it replaces dataSets with that copy.
        updateDatabaseList(dataSets)

        presenter!!.updateFavoriteListView(dataSets)
    }

    /**
     * The lock covers only queuing the task; the build itself runs outside it.
     */
    @Synchronized
    fun makeDeviceListFormDatabase()
    {
        MyLog.e("123", "makeDeviceListFormDatabase")
        GreenHook.getInstance().addTask(MakeDeviceListFromDatabaseRunnable(this)).start()
    }

    /**
     * Builds the list from the database alone, with no cloud query, pinning the recommendation
     * first.
     */
    private class MakeDeviceListFromDatabaseRunnable internal constructor(reference: FavoriteListFragmentModel) : BaseRunnable<EasyRun1<Int, List<DeviceDataSet>>>()
    {

        private val instance: FavoriteListFragmentModel?
        init
        {
            this.instance = WeakReference(reference).get()
        }

        override fun getThreadName(): String
        {
            return "MakeDeviceListFromDatabaseRunnable"
        }

        /**
         * Interruption returns no list and leaves dataSets and the presenter unchanged.
         */
        override fun interruptedImp(): EasyRun1<Int, List<DeviceDataSet>> {
            return EasyRun1(7, null)
        }

        override fun runImp(): EasyRun1<Int, List<DeviceDataSet>>
        {
            val deviceDataSetList: MutableList<DeviceDataSet> = ArrayList()
            val datasDB = instance!!.getAirBoxesFromDB()


            // As in the other builders, a recommendation with a negative PM2.5 (the empty one seeded
            // before any query) is none.
            var tempRecommendDataSet: DeviceDataSet? = instance.recommendationDevice?.takeIf { it.devicePM25 >= 0 }

            // 先從資料庫取得收藏裝置的清單
            for (i in datasDB.indices)
            {
                val dbData = datasDB[i]
                // The matching row is rebuilt from stored values and replaces
                // tempRecommendDataSet, keeping the old distance and cardinal; it goes to index 0
                // ahead of rows already added.
                if (tempRecommendDataSet != null && dbData.strDUID == tempRecommendDataSet.deviceID)
                {
                    val distance = tempRecommendDataSet.deviceDistance
                    val cardinal = tempRecommendDataSet.deviceCardinal

                    // 更新資料，避免過時資料
                    tempRecommendDataSet = DataMakeHelper.makeDeviceDataSetFormDataBaseData(dbData)
                    tempRecommendDataSet.isRecommendDevice = true// 是推薦裝置
                    tempRecommendDataSet.deviceDistance = distance
                    tempRecommendDataSet.deviceCardinal = cardinal
                    // 這是推薦裝置必須放置第一順位
                    deviceDataSetList.add(0, tempRecommendDataSet)
                } else
                {
                    // Other rows keep database order.
                    deviceDataSetList.add(DataMakeHelper.makeDeviceDataSetFormDataBaseData(dbData))
                }
            }// end for

            // 如果收藏裝置內沒有推薦裝置，必須移動至第一順位
            if (tempRecommendDataSet != null)
            {
                val lifeAPI = instance.lifeAPI
                // Going by index: a positive value queues updateDatabaseList to persist this list
                // with the recommendation first; -1 puts the recommendation itself at 0; 0 changes
                // nothing.
                val index = DataMakeHelper.getIndexAtDB(lifeAPI, tempRecommendDataSet.deviceID!!)
                if (index > 0)
                {
                    instance.updateDatabaseList(deviceDataSetList)
                } else if (index == -1)
                {
                    deviceDataSetList.add(0, tempRecommendDataSet)
                }
            }

            // Code 7 is returned both on completion and on interruption. The list is published here,
            // as it was read: a list stored meanwhile may already be waiting to be shown.
            instance.updateDataSet(deviceDataSetList)
            instance.presenter!!.updateFavoriteListView(deviceDataSetList)

            return EasyRun1(7, deviceDataSetList)
        }

    }

    /**
     * Returns a snapshot copy, taken under the lock, of entries with a database row whose model is
     * a V2 box or whose upgradeEnable is 0; entries without a row, such as those built logged in
     * from the cloud, never appear.
     */
    fun getNonUpgradeList(): List<DeviceDataSet>
    {
        val nonUpgradeList = ArrayList<DeviceDataSet>()

        synchronized(dataSets)
        {
            for (dataSet in dataSets)
            {
                if (null != dataSet.dataBaseData)
                {

                    if (CustomConstants.isV2Box(dataSet.dataBaseData!!.strModelName) || dataSet.dataBaseData!!.upgradeEnable == 0)
                    {
                        nonUpgradeList.add(dataSet)
                    }
                }
            }
        }

        return nonUpgradeList
    }

    /**
     * First non-upgrade entry whose row strDUID equals strDUID exactly, or null.
     */
    fun getNonUpgradeDataSet(strDUID: String?): DeviceDataSet?
    {
        for (dataSet in getNonUpgradeList())
        {
            if (null != dataSet.dataBaseData)
            {
                if (dataSet.dataBaseData!!.strDUID == strDUID)
                {
                    return dataSet
                }
            }
        }
        return null
    }

    /**
     * Writes fresh device status onto the stored row found by deviceID and persists it; returns
     * false, changing nothing, when no row exists. deviceID must be non-null, and deviceInfoData
     * and its temperature must be non-null once a row is found.
     */
    @Synchronized
    fun updateNonUpgradeDevice(deviceID: String?, deviceInfoData: DeviceInfoData?): Boolean
    {
        val lifeService = lifeAPI

        val databaseData = DataMakeHelper.getDatabaseData(lifeService, deviceID!!)

        if (null != databaseData)
        {
            databaseData.setPM25(deviceInfoData!!.statusData.pM25Value)
            databaseData.setPM10(Integer.valueOf(deviceInfoData.statusData.pM10Value))
            databaseData.temperature = java.lang.Double.valueOf(deviceInfoData.statusData.temperature!!)
            databaseData.humidity = deviceInfoData.statusData.moisture.toDouble()
            // The update time is the current time formatted for the view's context, not a time
            // reported by the device.
            databaseData.lastUpdatedTime = TimeUtils.getCurrentTimeMultiLanguage(viewPager.context, false)
            databaseData.upgradeEnable = deviceInfoData.basicData.upgradeEnable
            databaseData.deviceCO2 = deviceInfoData.statusData.co2
            databaseData.deviceHCHO = deviceInfoData.statusData.hcho
            databaseData.deviceTVOC = deviceInfoData.statusData.tvoc
            lifeService.update(databaseData)

            return true
        }

        return false
    }

    // 著重profile這件事情
    fun removeFromProfile(deviceId: String)
    {
        // Drops every favorite whose deviceID equals deviceId exactly, stores the shorter list,
        // then uploads the profile; with no favorites nothing happens and the presenter hears
        // nothing.
        val lifeService = lifeAPI
        val itemsCache = lifeService.favoriteAllList()

        if (null != itemsCache && itemsCache.size > 0)
        {
            val itemsCacheRemove = ArrayList<UserFavData>()
            for (data in itemsCache)
            {

                if (data.deviceID != deviceId)
                {
                    itemsCacheRemove.add(data)
                }

            }
            // The favorites are stored before the upload, so a failed upload leaves the local list
            // already trimmed.
            lifeService.setFavoriteDeviceListData(itemsCacheRemove)

            // update profile
            val json = lifeService.favJson
            // With no profile JSON the upload is skipped and no callback reaches the presenter.
            if (null != json)
            {
                val api = Safety.Plugin_2.userApi()

                api.setProfile(json, object : ResponseListener<ResponseData?>
                {

                    override fun onNotify(responseData: ResponseData?, requestStatus: RequestStatus, exception: Exception?)
                    {
                        // Success asks the presenter to query again at once; any other status or
                        // an exception shows the server failure message.
                        if (null == exception && requestStatus == RequestStatus.OK)
                        {
                            presenter!!.queryDeviceImmediately()

                        } else
                        {
                            // setProfile status is error
                            val msg = viewPager.context.getString(R.string.error_message_server_fail)
                            presenter!!.showDeleteFail(msg)
                        }
                    }
                })
            }// end of json != null
        }
    }

    // 著重ＵＩ與ＤＡＴＡＳＥＴ,刪除這件事情
    fun deleteDevice()
    {
        // Works on deletedId from setDeleteId: trims the favorites, uploads the profile, and only
        // after that succeeds asks the server to delete the device. With no favorites or no
        // profile JSON nothing is sent and the presenter hears nothing.
        val lifeService = lifeAPI
        val itemsCache = lifeService.favoriteAllList()

        if (itemsCache != null && itemsCache.size > 0)
        {
            val itemsCacheRemove = ArrayList<UserFavData>()
            // Every favorite carrying deletedId is removed, duplicates included.
            itemsCacheRemove.addAll(itemsCache.filter { it.deviceID != deletedId })

            lifeService.setFavoriteDeviceListData(itemsCacheRemove)

            // update profile
            val json = lifeService.favJson
            if (null != json)
            {
                val api = Safety.Plugin_2.userApi()

                api.setProfile(json, object : ResponseListener<ResponseData?>
                {

                    override fun onNotify(responseData: ResponseData?, requestStatus: RequestStatus, exception: Exception?)
                    {
                        if (null == exception && requestStatus == RequestStatus.OK)
                        {
                            val userApi = Safety.Plugin_2.userApi()
                            // deletedId must still be set when this callback runs, or the !!
                            // throws.
                            userApi.deleteDevice(deletedId!!, object : ResponseListener<ResponseData?>
                            {
                                override fun onNotify(responseData: ResponseData?, requestStatus: RequestStatus, exception: Exception?)
                                {
                                    // Success is judged by the status value being the string "ok",
                                    // unlike the RequestStatus.OK check on the profile upload.
                                    if (null == exception && requestStatus.value == "ok") // success
                                    {

                                        // dataSets is trimmed before success is shown and a new
                                        // query is requested.
                                        updateDeleteDataSets()

                                        presenter!!.showDeleteSuccess()

                                        presenter!!.queryDeviceImmediately()
                                    } else
                                    {
                                        if (exception != null)
                                        {
                                            exception.printStackTrace()
                                        }

                                        // With a response the server failure message is shown;
                                        // with none, a generic failure dialog.
                                        if (responseData != null)
                                        {
                                            // api error
                                            var msg = viewPager.context.getString(R.string.error_message_server_fail)

                                            presenter!!.showDeleteFail(msg)

                                        } else
                                        {
                                            presenter!!.showFailDialog()
                                        }
                                    }

                                }
                            })
                        } else
                        {
                            // api error
                            presenter!!.showFailDialog()
                        }
                    }
                })
            }// end of json != null
        }
    }

    /**
     * Rebuilds the list from a fresh cloud query: logged in, by favorite IDs; logged out, by the
     * database rows. It finishes through endDataProcess from the query callback.
     */
    inner class GenerallyQueryRunnable(reference: FavoriteListFragmentModel) : Runnable
    {
        private val instance: FavoriteListFragmentModel?
        init
        {
            this.instance = WeakReference(reference).get()
        }

        override fun run()
        {
            // 資料從資料庫而來
            val datasDB = instance!!.getAirBoxesFromDB()


            MyLog.e("123", "--------------------------------> Favorite GenerallyQueryRunnable")

            val dataSetList = ArrayList<DeviceDataSet>()

            val recommandDeviceDataSet = instance.recommendationDevice

            val adf = PM25Helper.checkAdf()
            val isLogin = KeyStoreUtils.getInstance(instance.viewPager.context).isLogin
            if (isLogin)
            {
                val favorites = instance.lifeAPI.favoriteAllList()
                // With no favorites no query is made, endDataProcess never runs and dataSets stays
                // as it was.
                if (null != favorites && favorites.size > 0)
                {
                    val ids = arrayOfNulls<String>(favorites.size)

                    for (i in favorites.indices)
                    {
                        ids[i] = favorites[i].deviceID
                    }

                    queryDataFromCloud(ids, object : queryResult
                    {
                        override fun result(data: AirBoxDataOutdoor?)
                        {
                            // A failed or empty query adds nothing, yet endDataProcess still runs,
                            // so dataSets can be replaced by only the recommendation or by an
                            // empty list.
                            if (null != data && null != data.dataList)
                            {
                                // 從airbox雲端所有資料取得資料，但只取得收藏項目
                                for (j in data.dataList!!.indices)
                                {
                                    val cloudDevice = data.dataList!![j]
                                    // A cloud device matched by two favorite entries is listed
                                    // twice; entries follow cloud order.
                                    for (userFavData in favorites)
                                    {
                                        if (cloudDevice.deviceID.equals(userFavData.deviceID, ignoreCase = true))
                                        {
                                            MyLog.e("FavoriteListFragmentModel", "In DataBase queryDataFromCloud name=" + cloudDevice.deviceName + ", adf=" + cloudDevice.adfStatus + ",odn=" + cloudDevice.odm + ",status="
                                                    + cloudDevice.status + ",id=" + cloudDevice.deviceID + ",mac=" + cloudDevice.deviceMAC + ",model=" + cloudDevice.model + ",userFavData type=" + userFavData.type + ",OwnDevice=" + userFavData.ownDevice)

                                            val dataSet = DataMakeHelper.makeAirBoxDataSetFromCloud(cloudDevice, adf)

                                            // add ownDevice
                                            dataSet!!.setOwnDevice(instance.lifeAPI.isOwnDevice(cloudDevice.deviceID))
                                            dataSetList.add(dataSet)
                                        }
                                    }
                                }
                            }
                            endDataProcess(dataSetList, recommandDeviceDataSet)
                        }

                    })

                }// end of if ids have at least one device

            } else
            {
                // An empty database makes no query and leaves dataSets unchanged.
                if (datasDB.size > 0)
                {
                    val ids = arrayOfNulls<String>(datasDB.size)

                    for (i in datasDB.indices)
                    {
                        val data = datasDB[i]
                        // Each row is queried by its MAC when that is exactly 12 characters,
                        // otherwise by its DUID; queryDataFromCloud drops null IDs.
                        if (data.mac != null && data.mac!!.length == 12)
                        {
                            ids[i] = data.mac
                        } else
                        {
                            ids[i] = data.strDUID
                        }
                    }

                    queryDataFromCloud(ids, object : queryResult
                    {
                        override fun result(data: AirBoxDataOutdoor?)
                        {
                            if (null != data && null != data.dataList)
                            {

                                for (i in datasDB.indices)
                                {
                                    // 從資料庫所有資料取得資料，但只取得收藏項目
                                    val dataBaseData = datasDB[i]
                                    var isFind = false

                                    // 從airbox雲端所有資料取得資料，但只取得收藏項目
                                    for (j in data.dataList!!.indices)
                                    {
                                        // Matching, refresh, naming and the stored fallback work
                                        // as in GenerallyAddRunnable, giving database order with
                                        // at most one entry per row.
                                        val cloudData = data.dataList!![j]

                                        // 資料庫資料與雲端資料進行兩個判別,deviceID and Mac
                                        if (dataBaseData.strDUID == cloudData.deviceID || (dataBaseData.mac != null && dataBaseData.mac!!.length == 12 && dataBaseData.mac.equals(cloudData.deviceMAC, ignoreCase = true)))
                                        {
                                            isFind = true

                                            // apply new device data
                                            val deviceNewDataSet = DataMakeHelper.makeAirBoxDataSetFromCloud(cloudData, adf)
                                            if (null != deviceNewDataSet)
                                            {
                                                deviceNewDataSet.setOwnDevice(dataBaseData.strUsername != "empty")
                                                if (dataBaseData.strUsername == "empty" && dataBaseData.strName == null)
                                                {
                                                    deviceNewDataSet.setDeviceName(cloudData.deviceName)

                                                    dataBaseData.strName = cloudData.deviceName
                                                }
                                                dataBaseData.setPM25(cloudData.pm25.toInt())
                                                dataBaseData.temperature = cloudData.temp.toDouble()
                                                dataBaseData.humidity = cloudData.hum.toDouble()

                                                dataBaseData.lastUpdatedTime = deviceNewDataSet.theDeviceTime

                                                dataBaseData.odm = deviceNewDataSet.odm!!
                                                dataBaseData.strLatitude = java.lang.Double.toString(deviceNewDataSet.latitude)
                                                dataBaseData.strLongitude = java.lang.Double.toString(deviceNewDataSet.longitude)
                                                dataBaseData.status = cloudData.status
                                                dataBaseData.adfStatus = deviceNewDataSet.adfStatus
                                                dataBaseData.fWVersion = deviceNewDataSet.fwVersion
                                                deviceNewDataSet.dataBaseData = dataBaseData
                                                instance.lifeAPI.update(dataBaseData)
                                            }

                                            // 1.對於有收藏的裝置，會依順序新增（不管有沒抓到，都要顯示）
                                            if (null != deviceNewDataSet)
                                            {
                                                deviceNewDataSet.setDeviceName(dataBaseData.strName)
                                                dataSetList.add(deviceNewDataSet)
                                            }
                                            break
                                        }

                                    }

                                    // 2.2 收藏裝置不在雲端資料中
                                    if (!isFind)
                                    {
                                        val dataSet = DataMakeHelper.makeDeviceDataSetFormDataBaseData(dataBaseData)
                                        dataSetList.add(dataSet)
                                    }
                                }//end for index
                            }
                            // Reached whether or not the query returned data; when it returned
                            // none, rows are not walked, so no stored fallback entries are added.
                            endDataProcess(dataSetList, recommandDeviceDataSet)
                        }

                    })

                }// end datasDB

            }

        }

        // Queries all devices of the AIRBOX and PUBLIC types for the given IDs with nulls removed;
        // ids must be non-null. Each response ends in one result call: data only when its status
        // is "ok" and its list is non-empty, otherwise null.
        fun queryDataFromCloud(ids: Array<String?>?, result: queryResult)
        {
            // update data from cloud
            AppData.getQueryApi().queryOutdoorAirBoxOpenData(RequestType.ALL_DEVICE, arrayOf(AirboxType.AIRBOX.value, AirboxType.PUBLIC.value), ids!!.filterNotNull().toTypedArray(), ResponseListener1 { types, data, status, exception ->
                if (data != null && data.status == "ok")
                {
                    if (data.dataList != null && data.dataList!!.size > 0)
                    {
                        result.result(data)
                    } else
                    {
                        MyLog.e("FavoriteListFragmentModel", "queryOutdoorAirBoxOpenData null")
                        result.result(null)
                    }
                } else
                {
                    result.result(null)
                    MyLog.e("FavoriteListFragmentModel", "queryOutdoorAirBoxOpenData queryDataFailed " + if (data == null) " airBoxData is null" else data.status)
                }
            })

        }

        // Shared tail of both query paths; recommendationDevice must be non-null. Order: pin the
        // recommendation, replace dataSets, refresh the list view, then refresh the map with the
        // same list.
        fun endDataProcess(list: MutableList<DeviceDataSet>, recommendationDevice: DeviceDataSet?)
        {
            if (recommendationDevice!!.devicePM25 >= 0)
            {
                instance!!.updateRecommand(list, recommendationDevice)
            } else
            {
                MyLog.e("123", "  GenerallyQueryRunnable Favorite list invalid recommendationDevice name" + recommendationDevice.deviceName + ",pm2.5=" + recommendationDevice.devicePM25)
            }

            instance!!.updateDataSet(list)

            instance.presenter!!.updateFavoriteListView(list)

            MyLog.e("123", "  GenerallyQueryRunnable Favorite list size=" + list.size + "-------------------------------->")

            instance.presenter!!.updateFavoriteMap(list)
        }

    }

    /**
     * A snapshot without a device list is ignored and no task is queued.
     */
    private fun generallyAdd(data: AirBoxDataOutdoor)
    {

        if (data.dataList != null)
        {
            GreenHook.getInstance().addTask(GenerallyAddRunnable(this, data)).start()
        }
    }

    /**
     * Uses a new plain Thread rather than a GreenHook task, so each call starts another
     * independent query.
     */
    fun updateDataByQueryAll()
    {
        Thread(GenerallyQueryRunnable(this)).start()
    }

    /**
     * Uses the cloud snapshot already held by lifeAPI instead of querying.
     */
    fun updateDataFromCloud()
    {
        val lifeService = lifeAPI
        val data = lifeService.airBoxData

        if (data != null && data.dataList != null && data.dataList!!.size > 0)
        {
            generallyAdd(data)
        } else
        {
            // An empty or missing snapshot only resets lifeAPI.favDataList; dataSets and the view
            // are not touched.
            lifeAPI.favDataList = ArrayList()
        }
    }

    /**
     * Removes one entry for deletedId from dataSets; the view is not refreshed here.
     */
    fun updateDeleteDataSets()
    {
        val list = dataSets

        MyLog.e("yoyo", "before delete size = " + list.size)
        if (dataSets != null && dataSets.size > 0)
        {
            // Only one entry is removed per call, even when several share deletedId.
            val removeItem = dataSets.lastOrNull { it.deviceID == deletedId }
            if (null != removeItem)
            {
                removeItem(removeItem)
            }
        }
        MyLog.e("yoyo", "after delete size = " + dataSets.size)
    }
}

/*
 * Keeps an in-memory list of outdoor air-quality devices and derives two lists from it: one
 * narrowed by filter conditions and one further narrowed by search text, both pushed to the
 * presenter. A cloud query (queryDataFromCloud, then queryByODM) fetches all devices, stores the
 * response on the LifeService and hands it to a background WholeListBuildItemRunnable. That task
 * rebuilds dataSets, reapplies the filter and then the search. When a location is known, filtering
 * adds distance and compass direction, orders devices nearest first and flags the nearest as
 * recommended. dataSets is guarded by its own monitor, and an AtomicBoolean plus a 30-second
 * timestamp keep cloud queries from overlapping or repeating too soon.
 */
package com.garmetra.airbox.main.v2.whole.list

import android.location.Location
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.query.AirboxType
import com.normerel.cloud.tsc.query.QueryApi
import com.normerel.cloud.tsc.query.RequestType
import com.normerel.cloud.tsc.query.data.AirBoxDataOutdoor
import com.normerel.cloud.tsc.user.data.UserGetData
import com.normerel.etx.handle.api.Safety
import com.garmetra.airbox.AppData
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.main.preference.FilterData
import com.garmetra.airbox.main.preference.SPMaker
import com.garmetra.airbox.main.v2.FilterDataSet
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.handle.GreenHook
import com.garmetra.airbox.main.v2.userlogin.data.UserProfileData
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.garmetra.airbox.tools.location.LocationHandler
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.functions.EasyRun1
import com.ns.greg.library.fasthook.functions.EasyRun2
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

class WholeListFragmentModel constructor(
    private val m_SrvAPI: LifeService,
    private val noSwipeViewPager: CustomViewPager
) {
    /**
     * Starts from the filter list saved in preferences (see init) and is replaced whenever
     * setFilterList is called; buildFilterList always reads this current value.
     */
    private lateinit var filterConditions: FilterData.FilterCondition
    private val queryApi: QueryApi
    /**
     * Every read and write of this list locks on the list itself, because the background build
     * task and UI-side callers touch it from different threads.
     */
    val dataSets: MutableList<DeviceDataSet> = ArrayList<DeviceDataSet>()
    /**
     * Output of buildFilterList and input of buildSearchList; when a location was available it is
     * ordered nearest first, otherwise it keeps dataSets order.
     */
    var allFilterDeviceList: MutableList<DeviceDataSet>? = null
        
    /**
     * Either the same list object as allFilterDeviceList (no search text) or a new subset of it;
     * stays null until a filter pass has run.
     */
    private var searchDeviceList: MutableList<DeviceDataSet>? = null
    private var searchCondition: String? = null
    var presenter: IWholeListContract.IWholeListFragmentPresenter? = null

    
    /**
     * Set by the compareAndSet in queryDataFromCloud and cleared only at the end of the queryByODM
     * response callback, so a second query cannot start while one is in flight.
     */
    private val atomicQuerying = AtomicBoolean()

    
    val viewPager: CustomViewPager
        get() = noSwipeViewPager


    
    val lifeAPI: LifeService
        get() = m_SrvAPI

    init {
        this.filterConditions = FilterData.FilterCondition(SPMaker.getInstance().getFilterData().getList()!!)
        this.queryApi = AppData.getQueryApi()
    }

    
    fun updateDataSet(deviceDataSet: List<DeviceDataSet>?) {
        // Clear and refill happen under one lock so no other locked reader sees the list half
        // rebuilt; the nested locks taken by clearItems and addItem are re-entrant on the same
        // monitor.
        synchronized(dataSets) {
            clearItems()
            addItems(deviceDataSet!!)
        }
    }

    
    fun clearItems() {
        synchronized(dataSets) { dataSets.clear() }
    }

    
    fun addItem(item: DeviceDataSet?) {
        synchronized(dataSets) {
            if (null != item) dataSets.add(item)
        }
    }

    
    fun addItems(items: Collection<DeviceDataSet>) {
        items.forEach {
            addItem(it)
        }
    }

    
    
    /**
     * Rebuilds the filtered list first, because buildSearchList works on its result, then pushes
     * the search-narrowed list to the presenter.
     */
    fun setFilterList(filterList: List<FilterDataSet>) {
        this.filterConditions = FilterData.FilterCondition(filterList.toMutableList())
        buildFilterList(filterConditions)
        buildSearchList(this.searchCondition)
        presenter!!.updateCurrentVisibleList(this.searchDeviceList)
    }

    
    /**
     * With accept-all, every device passes unsorted and no distance is computed. Otherwise each
     * device that matches the conditions is kept, and with a location it is inserted in distance
     * order. The map always receives the matching devices in their original order.
     */
    private fun buildFilterList(filterConditions: FilterData.FilterCondition) {
        val filterDeviceList = ArrayList<DeviceDataSet>()
        val filterMapDeviceList = ArrayList<DeviceDataSet>()
        if (filterConditions.isAcceptAll()) {
            synchronized(this.dataSets) {
                // Accept-all produces no recommended device, so stale flags from an earlier
                // distance-sorted pass are cleared.
                this.dataSets.forEach { it.isRecommendDevice = false }
                filterDeviceList.addAll(this.dataSets)
                filterMapDeviceList.addAll(this.dataSets)
            }
        } else {
            synchronized(this.dataSets) {
                var location: Location? = null
                val hasGps: Boolean
                // Assigns the current location as a side effect of the null check, so location is
                // non-null exactly when hasGps is true.
                if (LocationHandler.getInstance()!!.location.also { location = it } != null) {
                    hasGps = true
                } else hasGps = false
                // Parallel to filterDeviceList: index i holds the distance of the device at index
                // i, so the insertion point found here is used for both lists.
                val tmpDistanceList = ArrayList<Double?>()
                val timeStart = System.currentTimeMillis()
                MyLog.e(
                    "WholeListFragmentModel",
                    "WholeListBuildItemRunnable makeAirBoxDataSet isAcceptAll= " +
                            filterConditions.isAcceptAll() +
                            filterConditions.isIncludeGarmetra +
                            ",Epa=" +
                            filterConditions.isIncludeEpa +
                            ",garmetra=" +
                            ",lass=" +
                            filterConditions.isIncludeLass +
                            ",hasGps=" +
                            hasGps
                )

                this.dataSets.forEach { deviceDataSet ->

                    val adfStatus = deviceDataSet.adfStatus
                    val status = deviceDataSet.status
                    val odm = deviceDataSet.odm
                    val macthCondition = filterConditions.isMacthCondition(adfStatus, status!!, odm!!)
                    if (macthCondition) {
                        if (hasGps) {
                            val latitude = location!!.latitude
                            val longitude = location!!.longitude
                            val distance =
                                PM25Helper.getDistance(latitude, longitude, deviceDataSet.latitude, deviceDataSet.longitude)
                            deviceDataSet.deviceDistance = distance
                            deviceDataSet.deviceCardinal = PM25Helper.getCardinalDirections(
                                latitude,
                                longitude,
                                deviceDataSet.latitude,
                                deviceDataSet.longitude
                            )
                            // The map list keeps dataSets order; only filterDeviceList is sorted
                            // by distance.
                            filterMapDeviceList.add(deviceDataSet)

                            // keep the list ordered by distance, nearest first
                            if (tmpDistanceList.isEmpty()) {
                                tmpDistanceList.add(distance)
                                filterDeviceList.add(deviceDataSet)
                            } else {
                                var isAdded = false
                                val distanceSize = tmpDistanceList.size
                                if (distanceSize > 0) {
                                    for (i in 0 until distanceSize) {
                                        // Strict less-than places a device before the first
                                        // strictly farther one, so ties keep arrival order.
                                        // Example: distances arriving as 5, 2, 7 give [5], then 2
                                        // < 5 inserts at 0 for [2, 5], then 7 finds nothing larger
                                        // and is appended: [2, 5, 7].
                                        if (distance < tmpDistanceList[i]!!) {
                                            tmpDistanceList.add(i, distance)
                                            filterDeviceList.add(i, deviceDataSet)
                                            isAdded = true
                                            break
                                        }
                                    }
                                }
                                if (!isAdded) {
                                    tmpDistanceList.add(distance)
                                    filterDeviceList.add(deviceDataSet)
                                }
                            }
                        } else {
                            filterDeviceList.add(deviceDataSet)
                            filterMapDeviceList.add(deviceDataSet)
                        }
                    }
                }

                // Flags are reset on every device, including those filtered out, before marking
                // the single nearest one.
                this.dataSets.forEach { it.isRecommendDevice = false }
                // Index 0 is the nearest matching device only because of the sorted insertion
                // above; without a location no device is recommended.
                if (hasGps && !filterDeviceList.isEmpty()) filterDeviceList[0].isRecommendDevice = true
            }
        }
        presenter!!.updateWholoMapList(filterMapDeviceList)
        MyLog.e("WholeListFragmentModel", "filterDeviceList size=" + filterDeviceList.size)
        this.allFilterDeviceList = filterDeviceList
    }


    

    
    fun setSearchCondition(condition: String?) {
        this.searchCondition = condition
        buildSearchList(this.searchCondition)
        presenter!!.updateCurrentVisibleList(this.searchDeviceList)
    }

    
    
    /**
     * Does nothing until a filter pass has produced allFilterDeviceList. A null condition shares
     * that list as is; otherwise it keeps devices whose name contains the text, ignoring case
     * under the default locale.
     */
    private fun buildSearchList(condition: String?) {
        MyLog.e("123", "buildSearchList $condition")

        if (this.allFilterDeviceList == null) return
        if (condition == null) {
            this.searchDeviceList = this.allFilterDeviceList
        } else {
            val searchList = ArrayList<DeviceDataSet>()
            val compareCondition = condition.lowercase(Locale.getDefault())
            this.allFilterDeviceList!!.forEach {
                if (it.deviceName!!.lowercase(Locale.getDefault()).contains(compareCondition)) searchList.add(
                    it
                )
            }
            this.searchDeviceList = searchList
        }
    }


    private class WholeListBuildItemRunnable constructor(
        reference: WholeListFragmentModel,
        private val data: AirBoxDataOutdoor,
        private val queryOnline: Boolean
    ) : BaseRunnable<EasyRun2<Int, List<DeviceDataSet>?, Boolean>>() {
        /**
         * The WeakReference is dereferenced at once, so this field holds an ordinary strong
         * reference to the model.
         */
        private val instance: WholeListFragmentModel? = WeakReference(reference).get()

        override fun getThreadName(): String {
            return "WholeListBuildItemRunnable"
        }

        /**
         * Runs on the GreenHook task thread and converts each cloud entry into a DeviceDataSet,
         * skipping entries for which DataMakeHelper returns null.
         */
        override fun runImp(): EasyRun2<Int, List<DeviceDataSet>?, Boolean> {
            val timeStart = System.currentTimeMillis()
            val size = data.dataList!!.size
            val dataSets1 = LinkedList<DeviceDataSet>()
            val adfState = PM25Helper.checkAdf()
            MyLog.e("WholeListFragmentModel", "WholeListBuildItemRunnable adfState=$adfState")

            if (size > 0) {
                val infos = data.dataList

                for (i in 0 until size) {
                    val info = infos!![i]
                    val dataSet = DataMakeHelper.makeAirBoxDataSetFromCloud(info, adfState)

                    if (null != dataSet) {
                        dataSets1.add(dataSet)
                    }
                }
            }

            MyLog.e(
                "WholeListFragmentModel",
                "WholeListBuildItemRunnable makeAirBoxDataSet period= " +
                        (System.currentTimeMillis() - timeStart) +
                        ",size=" +
                        dataSets1.size
            )


            val newList = ArrayList<DeviceDataSet>()
            newList.addAll(dataSets1)
            // Order matters: the filter pass reads the fresh dataSets, and the search pass reads
            // the filter result, so swapping these calls would work on stale lists.
            instance!!.updateDataSet(newList)
            instance.buildFilterList(instance.filterConditions)
            instance.buildSearchList(instance.searchCondition)
            MyLog.e(
                "WholeListFragmentModel",
                "WholeListBuildItemRunnable period= " + (System.currentTimeMillis() - timeStart)
            )
            // Hands back the search-narrowed list together with the queryOnline flag that was
            // passed in.
            return EasyRun2(1, instance.searchDeviceList, queryOnline)
        }

        override fun interruptedImp(): EasyRun2<Int, List<DeviceDataSet>?, Boolean> {
            // An interrupted build returns the same first value 1 with a null list, so the
            // receiver gets no list.
            return EasyRun2(
                1,
                null,
                queryOnline
            )
        }
    }

    
    private class GenerateRecommendationDeviceRunnable constructor(reference: WholeListFragmentModel) :
        BaseRunnable<EasyRun1<Int, DeviceDataSet?>>() {
        private val instance: WholeListFragmentModel?

        override fun getThreadName(): String {
            return "GenerateRecommendationDeviceRunnable"
        }

        init {
            this.instance = WeakReference(reference).get()
        }

        /**
         * Returns a clone of the first filtered device with a PM2.5 value of at least 0, or null
         * when there is no location or no such device. With a location and a filtered list sorted
         * nearest first, that is the nearest device with a reading.
         */
        override fun runImp(): EasyRun1<Int, DeviceDataSet?> {
            var device: DeviceDataSet? = null
            if (LocationHandler.getInstance().location != null) {
                synchronized(instance!!.dataSets) {
                    // Reads allFilterDeviceList under the dataSets lock so it does not run in the
                    // middle of an updateDataSet call made on another thread.
                    device = instance.allFilterDeviceList?.firstOrNull { it.devicePM25 >= 0 }
                }
            }

            
            var tmpDevice: DeviceDataSet? = null
            // A clone is returned so the receiver does not share the live list entry; the safe
            // cast yields null if clone does not give back a DeviceDataSet.
            tmpDevice = device?.clone() as? DeviceDataSet

            return EasyRun1<Int, DeviceDataSet?>(12, tmpDevice)
        }

        override fun interruptedImp(): EasyRun1<Int, DeviceDataSet?> {
            return EasyRun1(12, null)
        }
    }

    
    fun generateRecommendationDevice() {
        GreenHook.getInstance().addTask(GenerateRecommendationDeviceRunnable(this)).start()
    }


    
    /**
     * Skips the fetch when not forced and the last successful update is under 30000 ms old.
     * Example: updated at 100000, called at 120000, gives 130000 >= 120000, so it is skipped. It
     * also skips when a query is already running, and in both cases it still refreshes the
     * recommendation and hides the waiting indicator.
     */
    @Synchronized
    fun queryDataFromCloud(immediately: Boolean) {
        // Because of short-circuit evaluation, the compareAndSet runs only when the time check
        // passes, so a throttled call leaves the querying flag untouched.
        if ((!immediately && lastUpdatedTime + 30000 >= System.currentTimeMillis()) ||
            !atomicQuerying.compareAndSet(false, true)
        ) {
            generateRecommendationDevice()
            presenter!!.hideWaiting()
            return
        }

        
        
        queryByODM()
    }

    /**
     * Set only after a successful, non-empty response, so failed or empty queries do not start the
     * 30-second throttle window.
     */
    private var lastUpdatedTime: Long = 0


    
    private fun queryByODM() {
        MyLog.e("WholeListFragmentModel", "queryOutdoorAirBoxOpenData ")
        val t = System.currentTimeMillis()
        // Requests all devices of four source types; the response arrives asynchronously in the
        // lambda, and every branch ends by hiding the waiting indicator and releasing
        // atomicQuerying.
        this.queryApi.queryOutdoorAirBoxOpenData(
            RequestType.ALL_DEVICE, arrayOf<String>(
                AirboxType.AIRBOX.value,
                AirboxType.PUBLIC.value,
                AirboxType.TAIWANOFFICAL.value,
                AirboxType.LASSAIRBOX.value
            ),
            emptyArray()
        ) { strings: Array<String>, airBoxData: AirBoxDataOutdoor?, requestStatus: RequestStatus, e: Exception? ->
            if (airBoxData != null && airBoxData.status == "ok") {
                if (airBoxData.dataList != null && airBoxData.dataList!!.size > 0) {
                    MyLog.e(
                        "WholeListFragmentModel",
                        "queryByODM generallyAdd time=" + (System.currentTimeMillis() - t) +
                                ",interval from create=" + (System.currentTimeMillis() - MainActivity.timeOnCreate) +
                                ",size=" +
                                (airBoxData.dataList ?: mutableListOf()).size
                    )

                    // The raw response is stored on the service before the list is rebuilt in the
                    // background by generallyAdd.
                    m_SrvAPI.airBoxData = airBoxData
                    lastUpdatedTime = System.currentTimeMillis()

                    generallyAdd(airBoxData, false)
                } else {
                    MyLog.e("WholeListFragmentModel", "queryOutdoorAirBoxOpenData null")
                    presenter!!.queryDataEmpty()
                }
            } else {
                presenter!!.queryDataFailed()
                MyLog.e(
                    "WholeListFragmentModel",
                    "queryOutdoorAirBoxOpenData queryDataFailed " +
                            (if (airBoxData == null) " airBoxData is null" else airBoxData.status) +
                            (if (presenter!!.activity == null) "activity null" else "")
                )
            }
            presenter!!.hideWaiting()
            atomicQuerying.set(false)
        }
        // Runs right after the query is issued, without waiting for its result, and refreshes
        // favorites only for a logged-in user.
        val context = this.noSwipeViewPager.context
        val srvUser = KeyStoreUtils.getInstance(context).isLogin
        if (srvUser) {
            updateUserGet(null)
        }

    }

    /**
     * Replaces the service's favorite list only when the call succeeds and the stored profile
     * parses to a non-empty favorite list; otherwise the previous favorites are kept. The optional
     * callback runs in every case.
     */
    private fun updateUserGet(callback: userGet?) {
        Safety.Plugin_2.userApi().getProperty { userGetData: UserGetData?, requestStatus: RequestStatus, e: Exception? ->
            if (e == null && userGetData != null && userGetData.userData != null && requestStatus == RequestStatus.OK) {
                if (userGetData.userData!!.profile != null && userGetData.userData!!.profile!!.length > 0) {
                    val profile = userGetData.userData!!.profile
                    val data =
                        GsonHelper.parse(profile, UserProfileData::class.java)
                    if (data != null && data.getFavList().size > 0) {
                        m_SrvAPI.favoriteDeviceListData = data.getFavList()
                    }
                }
            }

            callback?.inVoke()
        }
    }

    interface userGet {
        fun inVoke()
    }

    /**
     * Hands the cloud response to a background build task; queryByODM passes false for
     * queryOnline, so the task reports false back.
     */
    private fun generallyAdd(data: AirBoxDataOutdoor, queryOnline: Boolean) {
        GreenHook.getInstance().addTask(WholeListBuildItemRunnable(this, data, queryOnline)).start()
    }


}

package com.garmetra.airbox.main.v2.favorite.map.google

import com.garmetra.airbox.AppData
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.garmetra.airbox.main.v2.handle.GreenHook
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.garmetra.airbox.tools.location.LocationHandler
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.functions.EasyRun2

import java.lang.ref.WeakReference

class FavoriteGoogleMapFragmentModel(val lifeAPI: LifeService,
                                     val viewPager: CustomViewPager) {

    /**
     * Every mutation locks on this list, and both runnables hold the same lock while they read it.
     */
    val dataSets : MutableList<GoogleMapItem> = mutableListOf()

    init {

        // 1. Load from local database
        loadFromDatabase()

        // 2. Load API
        AppData.getQueryApi()

    }

    // <editor-fold desc="DB Items">

    private fun loadFromDatabase() {
        for (data in lifeAPI!!.database) {
            val item: GoogleMapItem = DataMakeHelper.makeGoogleMapItemFromDataBaseData(data)
            addItem(item)
        }
    }

    fun clearItems() {
        synchronized(dataSets) {
            dataSets.clear()
        }
    }

    fun addItem(item: GoogleMapItem) {
        synchronized(dataSets) {
            dataSets.add(item)
        }
    }

    fun removeItem(item: GoogleMapItem) {
        synchronized(dataSets) {
            dataSets.remove(item)
        }
    }

    // </editor-fold>


    // <editor-fold desc="Refresh Data">

    fun refreshDataSet() {
        GreenHook.getInstance()
            .addTask(RefreshMapItemsRunnable(this))
            .start()
    }

    /**
     * In the model (part of MVP architecture) making the map items from the map items list
     *
     *
     * Background task that syncs the map items with the local database.
     *
     *
     */
    private class RefreshMapItemsRunnable(reference: FavoriteGoogleMapFragmentModel) : BaseRunnable<EasyRun2<Int, List<GoogleMapItem?>, List<GoogleMapItem?>>>() {
        private val removeItems: MutableList<GoogleMapItem> = mutableListOf()
        private val addItems: MutableList<GoogleMapItem> = mutableListOf()
        private val instance: FavoriteGoogleMapFragmentModel?

        init {
            val weakReference = WeakReference(reference)
            this.instance = weakReference.get()
        }

        override fun runImp(): EasyRun2<Int, List<GoogleMapItem?>, List<GoogleMapItem?>> {
            if (instance!!.lifeAPI == null) {
                return interruptedImp()
            }
            val database = instance!!.lifeAPI.database
            // This is the same monitor that clearItems, addItem and removeItem lock. JVM monitors
            // are reentrant, so calling clearItems inside this block does not deadlock.
            synchronized(instance.dataSets) {
                for (item in instance.dataSets) {
                    if (!DataMakeHelper.contains(instance!!.lifeAPI, item.id)) {
                        removeItems.add(item)
                    }
                }
                MainActivity.EntossMsgCallback("favorite map isLogin=" + KeyStoreUtils.getInstance(instance.viewPager.context).isLogin)
                // When logged in, every current item is copied to addItems and the list is
                // cleared. The loop below then re-adds them in their original order, including
                // items already queued in removeItems.
                if (KeyStoreUtils.getInstance(instance.viewPager.context).isLogin) {
                    // Add map items from temporary list.
                    for (item in instance.dataSets) {
                        addItems.add(item)
                    }
                    // Clear map items list.
                    instance.clearItems()
                } else {
                    // Replace the map items with fresh ones from the local database
                    for (db in database) {
                        // Only the first item whose id matches the row is queued for removal. A
                        // fresh item is added for every database row, matched or not.
                        for (item in instance.dataSets) {
                            if (db.strDUID == item.id) {
                                removeItems.add(item)
                                break
                            }
                        }
                        addItems.add(DataMakeHelper.makeGoogleMapItemFromDataBaseData(db))
                    }
                }
            }
            // remove all of the map items which the same as the items in removeItems list.
            for (removeItem in removeItems) {
                instance.removeItem(removeItem)
            }
            // add all of the map items which the same as the items in addItems list.
            for (addItem in addItems) {
                instance.addItem(addItem)
            }
            // 9 tags this refresh result, while BuildMapItemsRunnable uses 10. An interrupted run
            // returns whatever the lists hold so far.
            return EasyRun2(9, removeItems, addItems)
        }

        override fun interruptedImp(): EasyRun2<Int, List<GoogleMapItem?>, List<GoogleMapItem?>> {
            return EasyRun2(9, removeItems, addItems)
        }

        override fun getThreadName(): String {
            return "RefreshMapItemsRunnable"
        }
    }

    // </editor-fold>


    // <editor-fold desc="Build Map Items">

    /**
     * Let model to makeMapItems.
     *
     * @param data The data of air cloud info.
     */
    fun buildMapItems(data: List<DeviceDataSet>) {
        val builder = GreenHook.getInstance()
            .addTask(BuildMapItemsRunnable(this, data))
        builder.useRecycleTask(false)
        builder.start()
    }

    /**
     * In the model (part of MVP architecture) making the map items from the air cloud info list
     *
     *
     * Clears the map items and rebuilds them from the air cloud info list in a background task.
     *
     *
     *
     * @param reference        The model.
     * @param airCloudInfoData The data of air cloud info.
     */
    private class BuildMapItemsRunnable(reference: FavoriteGoogleMapFragmentModel, private val airCloudInfoData: List<DeviceDataSet>) : BaseRunnable<EasyRun2<Int, List<GoogleMapItem?>, List<GoogleMapItem?>>>() {
        private val removeItems: MutableList<GoogleMapItem?>
        private val addItems: MutableList<GoogleMapItem?>
        private val instance: FavoriteGoogleMapFragmentModel?

        init {
            removeItems = ArrayList()
            addItems = ArrayList()
            val weakReference = WeakReference(reference)
            instance = weakReference.get()
        }

        override fun runImp(): EasyRun2<Int, List<GoogleMapItem?>, List<GoogleMapItem?>> {
            val size = airCloudInfoData.size
            // The list is cleared before the rebuild. An empty input leaves dataSets empty while
            // removeItems stays empty.
            instance!!.clearItems()
            var i = 0
            // The loop reads before it checks the bound, so without this guard an empty list would
            // throw on index 0.
            if (size > 0) {
                while (true) {
                    val cloudInfo = airCloudInfoData[i++]
                    val item : GoogleMapItem = DataMakeHelper.makeGoogleMapItemFromDeviceDataSet(cloudInfo)
                    instance.addItem(item)
                    addItems.add(item)
                    if (i >= size) {
                        break
                    }
                }
            }
            return EasyRun2(10, removeItems, addItems)
        }

        override fun interruptedImp(): EasyRun2<Int, List<GoogleMapItem?>, List<GoogleMapItem?>> {
            return EasyRun2(10, removeItems, addItems)
        }

        override fun getThreadName(): String {
            return "FavoriteBuildMapItemsRunnable"
        }
    }

    // </editor-fold>


    // <editor-fold desc="Recommendation Device Logic">

    var recommendationDevice: DeviceDataSet? = null
        get() = field
        set(value) {
            field = value

            var deviceCurrentLat = 0.toDouble()
            var deviceCurrentLng = 0.toDouble()
            var currentLocation = LocationHandler.getInstance()!!.location
            if(currentLocation != null)
            {
                deviceCurrentLat = currentLocation?.latitude!!
                deviceCurrentLng = currentLocation?.longitude!!
            }

            lifeAPI.database.forEach {
                if(it?.upgradeEnable == 0 && currentLocation != null)
                {
                    // Distance between the current location and the device.
                    var distanceKM = PM25Helper.getDistance(
                        deviceCurrentLat,
                        deviceCurrentLng,
                        it?.strLatitude!!.toDouble(),
                        it?.strLongitude!!.toDouble())

                    // Make cardinal of object's location like "N", "SE", ....etc.
                    var cardinalString = PM25Helper.getCardinalDirections(
                        deviceCurrentLat,
                        deviceCurrentLng,
                        it?.strLatitude!!.toDouble(),
                        it?.strLongitude!!.toDouble())

                    // No recommendation yet: take this device
                    if(recommendationDevice == null)
                    {
                        // Assigning field directly, not recommendationDevice, keeps this setter
                        // from calling itself again; the getter reads field, so the setter calls
                        // below act on the new device.
                        field = DataMakeHelper.makeDeviceDataSetFormDataBaseData(it)
                        recommendationDevice?.deviceDistance = distanceKM
                        recommendationDevice?.deviceCardinal = cardinalString
                        recommendationDevice?.isRecommendDevice = true

                    }
                    // Find Shortest distance to device in list
                    else if(distanceKM < recommendationDevice!!.deviceDistance)
                    {
                        field = DataMakeHelper.makeDeviceDataSetFormDataBaseData(it)
                        recommendationDevice?.deviceDistance = distanceKM
                        recommendationDevice?.deviceCardinal = cardinalString
                        recommendationDevice?.isRecommendDevice = true
                    }

                }
            }

            if(recommendationDevice != null)
            {
                // Mark as own device if it is in the local database
                var dataIndex = DataMakeHelper.getIndexAtDB(lifeAPI, recommendationDevice?.deviceID!!)
                // getIndexAtDB yields -1 when the id is not in the database.
                var ownDevice = if(dataIndex > -1) true else false
                recommendationDevice?.setOwnDevice(ownDevice)
            }

        }

    // </editor-fold>

    fun setPresenter(presenter: IFavoriteGoogleMapContract.IFavoriteMapFragmentPresenter?) {}

}

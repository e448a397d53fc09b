package com.garmetra.airbox.service

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.userlogin.data.UserFavData
import com.garmetra.airbox.main.v2.userlogin.data.UserProfileData
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.service.db.DatabaseData
import com.garmetra.airbox.service.db.DatabaseManager
import com.normerel.cloud.tsc.query.data.AirBoxDataOutdoor

/**
 * The app's long-lived service (started and bound by MainActivity). It owns the local device
 * database, holds the logged-in user's favourites (the cloud profile, UserProfileData), caches the
 * last "all devices" query, and talks to AirBox devices; device results come back through
 * [deliver] to the [LifeCallback] the host registers.
 */
class LifeService : Service() {

    /**
     * Receives the device results on the main thread: nJob 1 connect, 10 login, 11 custom CGI
     * (nCustomID = the command), 20 LAN search.
     */
    fun interface LifeCallback {
        fun onLifeCallback(strDUID: String?, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int)
    }

    inner class LifeBinder : Binder() {
        val service: LifeService
            get() = this@LifeService
    }

    private val binder = LifeBinder()
    private val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var databaseManager: DatabaseManager
    private val favorites = ArrayList<UserFavData>()

    /** Where device results go: MainActivity sets the page on show (null when it takes none). */
    @Volatile
    var lifeCallback: LifeCallback? = null

    /** The last "all devices" query from the cloud. */
    @Volatile
    var airBoxData: AirBoxDataOutdoor? = null

    var favDataList: MutableList<DeviceDataSet> = ArrayList()

    override fun onCreate() {
        super.onCreate()
        databaseManager = DatabaseManager(this, DB_IV, DB_KEY)
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        databaseManager.close()
        super.onDestroy()
    }

    // Local device database

    val database: MutableList<DatabaseData>
        get() = databaseManager.getData().toMutableList()

    fun insert(data: DatabaseData) = databaseManager.insert(data)

    fun update(data: DatabaseData) = databaseManager.update(data)

    /** The rows left after the delete (non-null: the delete ran). */
    fun delete(data: DatabaseData): Any? = databaseManager.delete(data)

    // Favourites of the logged-in user

    /** The favourites list, as set from the cloud profile; set as a property or by setFavoriteDeviceListData. */
    var favoriteDeviceListData: List<UserFavData>
        get() = synchronized(favorites) { ArrayList(favorites) }
        @JvmName("favoriteDeviceListDataSet")
        set(value) = synchronized(favorites) {
            val copy = ArrayList(value)
            favorites.clear()
            favorites.addAll(copy)
        }

    fun setFavoriteDeviceListData(list: List<UserFavData>) {
        favoriteDeviceListData = list
    }

    fun favoriteAllList(): List<UserFavData>? = favoriteDeviceListData

    fun clearFavoriteDeviceList() = synchronized(favorites) { favorites.clear() }

    fun getFavoriteData(id: String): UserFavData? =
        synchronized(favorites) { favorites.firstOrNull { it.deviceID.equals(id, ignoreCase = true) } }

    /** Replaces the favourite with the same device id; false when there is none. */
    fun updateFavoriteList(favorite: UserFavData): Boolean = synchronized(favorites) {
        val index = favorites.indexOfFirst { it.deviceID.equals(favorite.deviceID, ignoreCase = true) }
        if (index >= 0) favorites[index] = favorite
        index >= 0
    }

    fun isFavDevice(id: String?): Boolean = id != null && getFavoriteData(id) != null

    fun isOwnDevice(id: String?): Boolean = id != null && getFavoriteData(id)?.ownDevice == 1

    /** Adds the device to the favourites unless it is there already. */
    fun addFavDevice(dataSet: DeviceDataSet) {
        val id = dataSet.deviceID ?: return
        synchronized(favorites) {
            if (favorites.none { it.deviceID.equals(id, ignoreCase = true) }) {
                favorites.add(UserFavData().apply {
                    deviceID = id
                    ownDevice = if (dataSet.isOwnDevice) 1 else 0
                    acc = dataSet.dataBaseData?.strUsername
                    pwd = dataSet.dataBaseData?.strPassword
                })
            }
        }
    }

    /** The favourites as the cloud profile's JSON (for UserApi.setProfile). */
    val favJson: String?
        get() = GsonHelper.create(UserProfileData(favoriteDeviceListData.toMutableList()))

    // AirBox devices, reached over the LAN (AirBoxLan); each call answers later through deliver().

    private val lan = AirBoxLan(this)

    fun doConnect(TV_UUID: String?, TV_MAC: String?, vendor: String?, username: String?, password: String?, type: Int) =
        lan.connect(TV_UUID, TV_MAC, username, password)

    fun doLogin(duid: String?, username: String?, password: String?, p2pJSON: String?) =
        lan.login(duid, username, password, p2pJSON)

    fun doCustomJob(duid: String?, job: Int, json: String) = lan.customJob(duid, job, json)

    fun disconnect(duid: String?) = lan.disconnect(duid)

    /** Searches the LAN; the devices come as nJob 20 with {"search":[...]} (SearchParser). */
    fun doSearch() = lan.search()

    /** Hands a device result to [lifeCallback] on the main thread. */
    fun deliver(strDUID: String?, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int) {
        mainHandler.post { lifeCallback?.onLifeCallback(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn) }
    }

    companion object {
        const val JOB_CONNECT = 1
        const val JOB_LOGIN = 10
        const val JOB_CUSTOM = 11
        const val JOB_SEARCH = 20

        /** AES IV and key of the local device database (16 bytes each). */
        private const val DB_IV = "AirBoxLocalDB.iv"
        private const val DB_KEY = "AirBoxLocalDBkey"
    }
}

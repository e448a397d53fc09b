/*
 * A page view for adding a device. It lists discovered devices from a search result, and also
 * offers a manual entry, a QR-code scan and a Wi-Fi entry. Each choice writes a selection type
 * into a shared AtomicInteger (1 search row, 2 Wi-Fi, 3 manual) and then calls the view model's
 * addLiveData so the add flow moves on. The seled* getters later read the chosen row's ViewHolder
 * back by the stored index. add2DB builds a DatabaseData record from a LoginData and stores it in
 * the cloud profile or the local database, depending on login state.
 */
package com.garmetra.airbox.main.apmode.page

import android.content.Context
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.apmode.data.LoginData
import com.garmetra.airbox.main.apmode.data.SearchData
import com.garmetra.airbox.main.v2.dataset.CustomConstants
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.utils.TimeUtils
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.service.db.DatabaseData
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.google.android.gms.maps.model.LatLng
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

class AddDevicePage : FrameLayout {
    private val m_SrvAPI: LifeService
    private val mainViewModel: MainViewModel

    /**
     * Held through a WeakReference, but every reader dereferences it with !!. The caller must keep
     * the AtomicInteger alive while this page is in use, or a click or getter throws a
     * NullPointerException.
     */
    private val m_nSelType: WeakReference<AtomicInteger>
    /**
     * Child position of the selected row in m_laySearch; only onClickSearchItem sets it. It lines
     * up with the child position because updateSearchItems numbers only the rows it actually adds.
     */
    private var m_nSelIndex = 0
    private val m_layWiFi: LinearLayout
    private val m_add_dev_wifi: View
    private val m_laySearchRoot: LinearLayout
    private val m_laySearch: LinearLayout
    private val m_layManually: LinearLayout
    private var m_dataLogin: LoginData? = null

    // Constructor
    constructor(
        context: Context?,
        m_SrvAPI: LifeService,
        mode: Int,
        m_nSelType: AtomicInteger,
        mainViewModel: MainViewModel
    ) : super(context!!) {
        this.m_SrvAPI = m_SrvAPI
        this.mainViewModel = mainViewModel
        // Inflation must come before the findViewById calls below. attachToRoot is true, so the
        // layout's views become children of this FrameLayout.
        LayoutInflater.from(context).inflate(R.layout.m_add_device_page, this, true)

        this.m_nSelType = WeakReference<AtomicInteger>(m_nSelType)
        m_layWiFi = findViewById<View>(R.id.m_add_dev_lay_wifi_item) as LinearLayout
        m_add_dev_wifi = findViewById(R.id.m_add_dev_wifi)
        m_laySearchRoot = findViewById<View>(R.id.m_add_dev_lay_search) as LinearLayout
        m_laySearch = findViewById<View>(R.id.m_add_dev_lay_search_item) as LinearLayout
        m_layManually = findViewById<View>(R.id.m_add_dev_lay_manually) as LinearLayout
        m_layManually.setOnClickListener { v -> onClickManuallyAdd(v) }
        findViewById<View>(R.id.m_add_dev_qr_code).setOnClickListener { view: View? ->
            mainViewModel.addLiveData.SetAddQRcodeScan()
        }

        // Hide the search list in mode 1
        if (mode == 1) {
            // Only the search section's visibility changes; updateSearchItems still fills
            // m_laySearch in this mode.
            m_laySearchRoot.visibility = GONE
        }

        // WiFi item hidden
        m_layWiFi.visibility = GONE
        findViewById<View>(R.id.m_add_dev_txt_wifi_title).visibility = GONE
        m_add_dev_wifi.visibility = VISIBLE
        // The Wi-Fi entry records type 2 and advances the flow without setting m_nSelIndex.
        m_add_dev_wifi.setOnClickListener(OnClickListener {
            val nSelType = this.m_nSelType.get()
            nSelType!!.set(2)
            mainViewModel.addLiveData.setAddNext()
        })
    }

    fun getLoginData(): LoginData? {
        return m_dataLogin
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Basic function
    fun setLoginData(data: LoginData?) {
        m_dataLogin = null
        m_dataLogin = data
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Operation
    private fun onClickSearchItem(v: View) {
        // The tag is the ViewHolder attached in updateSearchItems, so this listener works only on
        // rows built there.
        val holder = v.tag as ViewHolder
        if (holder.bExist == true) {
            errAdded()
        } else if (holder.strProtocolVer == null || holder.strMac == null) {
            errNotSuppot()
        } else {
            // If the version string does not parse, nProtocol stays 0 and the device is rejected.
            // For example, "40100" passes, while "3.1" throws, stays 0 and shows the not-supported
            // message.
            var nProtocol: Long = 0
            try {
                nProtocol = holder.strProtocolVer!!.toLong()
            } catch (e: Exception) {
            }
            if (40000 > nProtocol) {
                errNotSuppot()
            } else {
                // The index is stored before the type and the flow signal, so the seled* getters
                // already see this row when the next step reads them.
                m_nSelIndex = holder.nIndex
                val nSelType = m_nSelType.get()
                nSelType!!.set(1)
                mainViewModel.addLiveData.setAddNext()
            }
        }
    }

    private fun onClickManuallyAdd(v: View) {
        val nSelType = m_nSelType.get()
        // Type 3 makes seledIPAddr return null and seledWebPort return 0.
        nSelType!!.set(3)
        mainViewModel.addLiveData.setAddNext()
    }

    fun getSeledSSID(): String {
        // The Wi-Fi list has no rows (it stays hidden), so nothing may be selected there.
        val holder = m_layWiFi.getChildAt(m_nSelIndex)?.tag as ViewHolder? ?: return ""
        return holder.txtName!!.text.toString()
    }

    val seledDUID: String?
        get() {
            val nSelType = m_nSelType.get()
            val holder: ViewHolder?
            // Type 1 reads the search list; any other type reads the WiFi list at the same index,
            // which has no rows, so it gives null.
            holder = if (nSelType!!.get() == 1) {
                // Only type 1 reads the search list; the index stored by onClickSearchItem must
                // still match a child there.
                m_laySearch.getChildAt(m_nSelIndex).tag as ViewHolder
            } else {
                m_layWiFi.getChildAt(m_nSelIndex)?.tag as ViewHolder?
            }
            return holder?.strDUID
        }
    val seledMacAddr: String?
        get() {
            val nSelType = m_nSelType.get()
            val holder: ViewHolder?
            holder = if (nSelType!!.get() == 1) {
                m_laySearch.getChildAt(m_nSelIndex).tag as ViewHolder
            } else {
                m_layWiFi.getChildAt(m_nSelIndex)?.tag as ViewHolder?
            }
            return holder?.strMac
        }
    /**
     * IP address and web port come only from the search list, so only for a search item (type 1).
     */
    val seledIPAddr: String?
        get() {
            // Any type other than 1 gives null here without touching the lists.
            if (m_nSelType.get()!!.get() != 1) return null
            val holder = m_laySearch.getChildAt(m_nSelIndex).tag as ViewHolder
            return holder.strIPAddr
        }
    val seledWebPort: Int
        get() {
            // Any type other than 1 gives 0 instead of a port.
            if (m_nSelType.get()!!.get() != 1) return 0
            val holder = m_laySearch.getChildAt(m_nSelIndex).tag as ViewHolder
            return holder.nWebPort
        }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // UI Update
    fun updateSearchItems(lstSearch: List<SearchData>, lstdb: List<DatabaseData>): Boolean {
        // Off the main thread the method returns false without touching any views, the same result
        // as when no row was added.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            MyLog.w("Warning", "updateSearchItems must run on main thread")
            return false
        }
        var bAdd = false
        // The list is rebuilt from scratch, so rows from an earlier call are discarded.
        m_laySearch.removeAllViews()
        var nIndex = 0
        var i = 0
        // With an empty list cnt is -1, so the inclusive loop runs zero times and false is
        // returned.
        val cnt = lstSearch.size - 1
        while (i <= cnt) {
            val data = lstSearch[i]
            // The vendor match ignores case, and the model must also pass
            // CustomConstants.isAirBox.
            if (data.getStrVendor().equals("GARMETRA", ignoreCase = true) && CustomConstants.isAirBox(
                    data.strModel
                )
            ) {
                var bFavorite = false
                var j = 0
                if (KeyStoreUtils.getInstance(context).isLogin) { // Logged in: skip devices already in the favorite list
                    if (m_SrvAPI.isFavDevice(data.getStrMAC())) bFavorite = true
                    j = lstdb.size // the local DB is not consulted
                } else { // Otherwise check the local DB
                    while (j < lstdb.size) {
                        val data2 = lstdb[j]
                        // A MAC must be longer than one character to match, and the comparison
                        // ignores case.
                        if (data.getStrMAC() != null && data.getStrMAC().length > 1 && data.getStrMAC()
                                .equals(data2.mac, ignoreCase = true)
                        ) {
                            // Only a matching entry whose username is not "empty" stops the scan.
                            // For example, with three entries where entry 1 matches with username
                            // "admin", j stays 1 and the device is not listed. If the match has
                            // username "empty", the scan runs on to j == 3 and the device is
                            // listed.
                            if (data2.strUsername != "empty") break
                        }
                        ++j
                    }
                }
                // j reaching lstdb.size means the DB scan ended without a break (or was skipped
                // when logged in), so no stored entry matched this MAC with a username other than
                // "empty". Only such devices, with a protocol version present, are listed.
                if (!bFavorite && lstdb.size <= j && data.strProtocolVer != null) {
                    var nProtocol = 0
                    try {
                        // This parses to Int, while onClickSearchItem parses to Long. A value
                        // outside the Int range fails here, stays 0 and is not listed.
                        nProtocol = data.strProtocolVer!!.toInt()
                    } catch (e: NumberFormatException) {
                    }
                    if (40000 <= nProtocol) {
                        val layRoot = LayoutInflater.from(context)
                            .inflate(R.layout.m_add_device_page_lst_item, null) as LinearLayout
                        layRoot.setOnClickListener { v -> onClickSearchItem(v) }

                        val holder = ViewHolder()
                        holder.imgDev =
                            layRoot.findViewById<View>(R.id.m_add_dev_search_icon_devcice) as ImageView?
                        holder.txtName =
                            layRoot.findViewById<View>(R.id.m_add_dev_search_txt_name) as TextView?
                        holder.imgAdded =
                            layRoot.findViewById<View>(R.id.m_add_dev_search_icon_added) as ImageView?

                        // Device Image
                        if (data.strModel!!.indexOf("EW") == 0 || data.strModel!!
                                .indexOf("AI") == 0
                        ) holder.imgDev?.setImageResource(R.drawable.m_add_dev_ic_power_draw)

                        // Device Name
                        if (data.strName == null) {
                            if (data.getStrMAC() == null) {
                                holder.txtName?.text = data.strModel
                            } else {
                                holder.txtName?.text = data.getStrMAC()
                            }
                        } else {
                            holder.txtName?.text = data.strName
                        }

                        holder.imgAdded?.visibility = GONE

                        // Add to item
                        val nIndexBk = nIndex++
                        holder.nIndex = nIndexBk
                        // The MAC is uppercased with the default locale; a null MAC stays null.
                        holder.strMac = data.getStrMAC()?.uppercase(Locale.getDefault())
                        // A UID of 64 or more characters becomes the DUID; otherwise the
                        // uppercased MAC is used.
                        if (data.getStrUID() != null && data.getStrUID().length >= 64) {
                            holder.strDUID = data.getStrUID()
                        } else {
                            holder.strDUID = holder.strMac
                        }
                        holder.strIPAddr = data.getStrIPAddr()
                        holder.nWebPort = data.nWebPort
                        holder.strProtocolVer = data.strProtocolVer
                        layRoot.tag = holder
                        m_laySearch.addView(layRoot)
                        // Set once any row is added, so the return value tells whether the list
                        // shows at least one device.
                        bAdd = true
                    }
                }
            }
            i++
        }
        return bAdd
    }

    fun add2DB(
        srvAPI: LifeService?,
        data: LoginData,
        strDUID: String,
        strUsername: String?,
        strPassword: String?
    ) {
        val dbData = DatabaseData()
        // A DUID shorter than 64 characters is replaced by the MAC plus a random integer from 1 to
        // 1000000. For example, Math.random() giving 0.5234 yields 523401 appended to the MAC.
        if (strDUID.length < 64) {
            dbData.strDUID = data.objBasic.strMac + (Math.random() * 1000000 + 1).toInt()
        } else {
            dbData.strDUID = strDUID
        }
        dbData.mac = data.objBasic.strMac
        dbData.nPnV = data.objBasic.nCloud
        dbData.strModelName = data.objBasic.strModel
        // The "EW"/"AI" prefix rule matches the icon choice in updateSearchItems; other models
        // keep the DatabaseData default type.
        if (dbData.strModelName!!.indexOf("EW") == 0 || dbData.strModelName!!.indexOf("AI") == 0) dbData.nDeviceType =
            2
        dbData.strName = data.objBasic.strName
        dbData.strUsername = strUsername
        dbData.strPassword = strPassword
        dbData.nPushRegister = 0
        dbData.strPushSound = "0"
        // nIPType 1 selects the static IP; any other value takes the DHCP address.
        if (data.objNetwork.nIPType == 1) {
            dbData.strIPAddr = data.objNetwork.strStaticIP
        } else {
            dbData.strIPAddr = data.objNetwork.strDHCPIP
        }
        dbData.nWebPort = data.objNetwork.nWebPort
        dbData.strLocationID = ""

        // Default profile
        dbData.strFWUpgradeVer = data.objBasic.strFWVer
        dbData.nFWUpgradeAlert = 1
        dbData.nFWUpgradeCheckTime = 0
        dbData.fWVersion = data.objBasic.strFWVer // Set current FW version
        dbData.nDefaultPasswordAlert = 1
        dbData.nICStreamProfile = 2
        dbData.strSPScheduleMon = ""
        dbData.strSPScheduleRules = ""
        dbData.strSPMeterPrice = ""
        // GPS data
        dbData.strLongitude = data.objFeature.strLongitude ?: "0"
        dbData.strLatitude = data.objFeature.strLatitude ?: "0"
        // LatLng takes latitude first, so the stored strings are read in that order.
        dbData.latLng = LatLng(
            dbData.strLatitude.toDouble(),
            dbData.strLongitude.toDouble()
        )

        // Sensor data
        dbData.setPM25(data.objStatus.nPM2_5)
        // A null temperature string is passed to PM25Helper as an empty string.
        dbData.temperature =
            java.lang.Double.valueOf(
                PM25Helper.temperatureAdjusted(
                    data.objStatus.strTemperature.orEmpty()
                )
            )
        dbData.humidity = data.objStatus.nMoisture.toDouble()
        dbData.lastUpdatedTime = TimeUtils.getCurrentTime(false)
        dbData.upgradeEnable = data.objBasic.uploadEnable

        // Missing sensor values default to "0"
        dbData.deviceCO2 = if (data.objStatus.cO2 == null) "0" else data.objStatus.cO2
        dbData.deviceHCHO = if (data.objStatus.hCHO == null) "0" else data.objStatus.hCHO
        dbData.deviceTVOC = if (data.objStatus.tVOC == null) "0" else data.objStatus.tVOC
        dbData.status = "online"
        // The sync time is set 600000 ms ahead (1000 × 60 × 10), which is ten minutes after the
        // insert.
        dbData.syncTime = System.currentTimeMillis() + (1000 * 60) * 10

        //insert
        val dataSet = DataMakeHelper.makeDeviceDataSetFormDataBaseData(dbData)
        // When logged in, the record goes to the view model as a cloud profile update. Otherwise
        // it is inserted locally, and srvAPI must then be non-null.
        if (KeyStoreUtils.getInstance(context).isLogin) {
            mainViewModel.addLiveData.setUpdateCloudProfile(dataSet)
        } else {
            DataMakeHelper.insert(srvAPI!!, dbData)
        }
        // The data set is added to favorites in both branches.
        mainViewModel.addToFavorite(dataSet)
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // UI ViewHolder
    inner class ViewHolder {
        var imgDev: ImageView? = null
        var txtName: TextView? = null
        var imgAdded: ImageView? = null
        var nIndex = 0
        var strDUID: String? = null
        var strMac: String? = null
        var strIPAddr: String? = null
        var nWebPort = 0
        val bExist = false
        var strProtocolVer: String? = null
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // UI Message
    fun errAdded() {
        showMessage(resources.getString(R.string.m_already_add))
    }

    fun errNotSuppot() {
        showMessage(resources.getString(R.string.m_model_not_support))
    }

    fun errConnect() {
        showMessage(resources.getString(R.string.m_unable_connect))
    }

    /**
     * post queues the toast on the view's UI thread, so the err* methods can be called from
     * another thread; the toast is centered on screen.
     */
    private fun showMessage(str: String) {
        post(Runnable {
            val toast = Toast.makeText(context, str, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        })
    }
}

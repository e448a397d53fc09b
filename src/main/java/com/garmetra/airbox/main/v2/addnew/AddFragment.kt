/*
 * Runs the add-device wizard as page views stacked in a ViewFlipper. The pages post events on the
 * activity's shared AddLiveData, and the observers answer by pushing the next page or sending a
 * request. Device replies return through onLifeCallback, or for socket-based AP setup through a
 * SocketSetupClient listener on another thread, and are routed by the page on show. The dev*,
 * nbIot, macDigits and survey fields carry one device through the steps, so a reply for another
 * DUID is dropped. onTopBarUISetting must run before any button or event, since it fetches the
 * service that every request uses.
 */
package com.garmetra.airbox.main.v2.addnew

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.AddLiveData
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.apmode.data.APModeCloseData
import com.garmetra.airbox.main.apmode.data.APModeLoginData
import com.garmetra.airbox.main.apmode.data.APModeWiFiData
import com.garmetra.airbox.main.apmode.data.APModeWiFiResultData
import com.garmetra.airbox.main.apmode.data.ChangeDefaultData
import com.garmetra.airbox.main.apmode.data.DataMaker
import com.garmetra.airbox.main.apmode.data.LoginData
import com.garmetra.airbox.main.apmode.data.SearchParser
import com.garmetra.airbox.main.apmode.data.SiteSurveyData
import com.garmetra.airbox.main.apmode.page.APMode_ChangeDefaultPage
import com.garmetra.airbox.main.apmode.page.APMode_HiddenSSIDPage
import com.garmetra.airbox.main.apmode.page.APMode_IPPage
import com.garmetra.airbox.main.apmode.page.APMode_LoginPage
import com.garmetra.airbox.main.apmode.page.APMode_ResultPage
import com.garmetra.airbox.main.apmode.page.APMode_WiFiPasswordPage
import com.garmetra.airbox.main.apmode.page.AddDevicePage
import com.garmetra.airbox.main.apmode.page.ChangeDefaultPage
import com.garmetra.airbox.main.apmode.page.InputMacLastDigitPage
import com.garmetra.airbox.main.apmode.page.LANLoginPage
import com.garmetra.airbox.main.apmode.page.ManuallyAddPage
import com.garmetra.airbox.main.apmode.page.SelectModelPage
import com.garmetra.airbox.main.ft.NFT
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.dataset.CustomConstants
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.widget.WaitingPage
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.etx.handle.api.Safety
import com.normerel.etx.provisioning.enums.CommandResult
import com.normerel.etx.provisioning.enums.ProvisioningState
import com.normerel.etx.provisioning.interfacies.SocketDeviceSetupListener
import com.normerel.etx.provisioning.socket.client.SocketSetupClient
import com.normerel.etx.provisioning.socket.commands.GetSiteSurveyListCommand
import com.normerel.etx.provisioning.socket.data.ApInfo
import com.normerel.socket.ConnectionState
import java.util.concurrent.atomic.AtomicInteger

/**
 * Host of the add-device pages (main.apmode.page.*): it shows them in a ViewFlipper, moves through
 * them on the AddLiveData events the pages post, and talks to the device through LifeService.
 * LAN search → LAN login (1) or manual add (3) → change default name/password → stored;
 * Wi-Fi (2) → model → last 2 MAC characters → the phone joins the device's hotspot → AP login →
 * change default → site survey → network + password, or hidden SSID + static IP → result.
 */
class AddFragment : Fragment(), TopBarFragment.ITopBarInterface.OnClickListener,
    TopBarFragment.ITopBarInterface.UIChanger, BottomBarFragment.IBottomBarInterface.UIChanger,
    LifeService.LifeCallback {
    /**
     * Set in onTopBarUISetting from the activity's bound service; any use before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var m_SrvAPI: LifeService

    /**
     * Scoped to the activity, so the events that the pages and MainActivity post on addLiveData
     * reach the observers registered here.
     */
    var mainViewModel: MainViewModel? = null
        private set
    /**
     * Set only by newInstance; used to push the QR page, to leave the flow and to switch to the
     * favourites tab.
     */
    private var customViewPager: CustomViewPager? = null
    private var m_btnLeft: ImageButton? = null
    private var m_btnRight: ImageButton? = null
    private var m_txtTitle: TextView? = null
    /**
     * Index 0 is always the AddDevicePage. After a step back, the pages past displayedChild stay
     * in the flipper until showNextPage drops them.
     */
    var flipper: ViewFlipper? = null
    /**
     * Each move sets both animations before it switches: next uses the first pair and back the
     * second pair.
     */
    private var m_animSlideNextIn: Animation? = null
    private var m_animSlideNextOut: Animation? = null
    private var m_animSlideBackIn: Animation? = null
    private var m_animSlideBackOut: Animation? = null
    /**
     * Laid over the content in onViewCreated. Its isShown state also tells onSearchResult and
     * socketFailed whether a request is pending.
     */
    private var m_pageWaiting: WaitingPage? = null

    // AddDevicePage keeps the selection type only weakly, so the fragment holds it.
    private val m_nSelType = AtomicInteger(0)
    /**
     * Kept so that pages deeper in the stack can show their errors and the search results on the
     * first page.
     */
    private var pageAdd: AddDevicePage? = null

    // The device being added: its id and MAC, the login reply and the password it gets.
    private var devDUID: String? = null
    /**
     * Manual and hotspot additions set both devMac and devDUID to the device's MAC.
     */
    private var devMac: String? = null
    private var devUser: String? = null
    private var loginData: LoginData? = null

    // AP mode: the model, whether it is set up over the provisioning socket, the last 2 MAC
    // characters, the site survey and the chosen network, and the device's result code.
    private var provModel: String? = null
    /**
     * Set by the nBiotConnectMode event before a model is picked and cleared once the MAC page has
     * its mode. onAddNext sets it again from that page's mode.
     */
    private var nbIot = false
    private var macDigits: String? = null
    /**
     * True between asking the user to join the hotspot and onResume finding the phone on it.
     */
    private var waitHotspot = false
    /**
     * The last networks reported. The setupWifiAgain event reopens the list from this field
     * without a new scan.
     */
    private var surveyList: List<SiteSurveyData.ClsSurveyData> = emptyList()
    /**
     * null means the hidden-network entry was chosen, which makes setupWiFi read its settings from
     * the hidden page.
     */
    private var surveyData: SiteSurveyData.ClsSurveyData? = null
    /**
     * 0 is success. Any other value is shown on the result page and makes its right button reopen
     * the network list.
     */
    private var resultCode = 0
    /**
     * Volatile because heard() reads it on the client's thread while the main thread replaces it.
     */
    @Volatile private var setupClient: SocketSetupClient? = null
    /**
     * The raw scan entries, kept so that setupWiFi can look up a listed network's security by
     * SSID.
     */
    private var apList: List<ApInfo> = emptyList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pm_add_device_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        flipper = view.findViewById<View>(R.id.pm_add_device_fragment_lay_page) as ViewFlipper
        mainViewModel = EdiViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        // Forward moves slide the new page in from the left; back moves use the opposite pair.
        m_animSlideNextIn = AnimationUtils.loadAnimation(view.context, R.anim.m_in_from_left)
        m_animSlideNextOut = AnimationUtils.loadAnimation(view.context, R.anim.m_out_to_right)
        m_animSlideBackIn = AnimationUtils.loadAnimation(view.context, R.anim.m_in_from_right)
        m_animSlideBackOut = AnimationUtils.loadAnimation(view.context, R.anim.m_out_to_left)
        m_pageWaiting = WaitingPage(activity)
        // Hidden at start; showWaitingPage and hideWaitingPage toggle it and nothing else shows
        // it.
        m_pageWaiting!!.visibility = View.GONE
        (view.findViewById<View>(R.id.pm_add_device_fragment_lay_content) as FrameLayout).addView(m_pageWaiting)
        // Observers bind to viewLifecycleOwner, so they are registered again with each new view
        // and stop when it is destroyed.
        observeAddEvents(mainViewModel!!.addLiveData)
    }

    override fun onResume() {
        super.onResume()
        // Resizing the window keeps the pages' input fields above the soft keyboard.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Back from the system Wi-Fi settings: go on once the phone is on the device's hotspot.
        if (waitHotspot && isOnDeviceHotspot()) {
            waitHotspot = false
            // Posts the same event the MAC page would post, so onHotspotConnected runs through its
            // observer.
            mainViewModel!!.addLiveData.SetAddWifiConnect()
        }
    }

    /**
     * Each AddLiveData field holds its last value; an observer is first handed that old value,
     * which is skipped, and then every event.
     */
    private fun <T> MutableLiveData<T>.onEvent(action: (T) -> Unit) {
        // Example: if addNext still holds 1 from an earlier add, observe first delivers that 1 and
        // it is skipped, and a later set runs action. When value is null, skip starts false and
        // the first delivery runs.
        var skip = value != null
        observe(viewLifecycleOwner) { if (skip) skip = false else action(it) }
    }

    private fun observeAddEvents(add: AddLiveData) {
        add.addNext.onEvent { onAddNext() }
        add.addQRcodeScan.onEvent {
            // The scanner is pushed onto the pager, not the flipper, so the flipper's pages are
            // still there when the scanner closes.
            ChangePageHelper.addFragment(customViewPager!!, QRCodeFragment.newInstance(customViewPager))
        }
        add.nBiotConnectMode.onEvent { nbIot = true }
        add.selectModelResult.onEvent { model ->
            if (!model.isNullOrEmpty()) {
                // A null or empty model is ignored and the model page stays on show.
                provModel = model
                // The MAC page keeps the mode it was given, so nbIot can be cleared at once;
                // onAddNext reads the mode back from page.mode.
                showNextPage(InputMacLastDigitPage(flipper!!.context, if (nbIot) MODE_NBIOT else MODE_WIFI, model, mainViewModel!!))
                nbIot = false
            }
        }
        add.updateCloudProfile.onEvent { dataSet -> updateCloudProfile(dataSet) }
        add.addWifiConnect.onEvent { onHotspotConnected() }
        add.siteSurveyAgain.onEvent { siteSurvey() }
        add.setupWifiAgain.onEvent { showSurveyList() }
        // Reached when the AP change-default step or its next login fails; the user stays on the
        // page to try again.
        add.provSetDefConfFail.onEvent {
            hideWaitingPage()
            showMessage(getString(R.string.m_setup_failed))
        }
        // Success always shows code 0; onWiFiResult has already set resultCode to 0.
        add.provSuccess.onEvent { showResult(0) }
        add.provFailShowResult.onEvent { showResult(resultCode) }
        add.closeSuccess.onEvent { MyLog.e(TAG, "AP mode closed") }
        add.back2AddPage.onEvent {
            // Returns to the first page and starts a new search to refill its list.
            back_2Page(AddDevicePage::class.java)
            m_SrvAPI.doSearch()
        }
    }

    // The bottom bar is hidden for as long as this fragment controls it.
    override fun onBottomBarUISetting(root: View, ids: IntArray) {
        root.visibility = View.GONE
    }

    override fun removeBottomBarUIChanger() {
    }

    override fun onTopBarUISetting(
        root: FrameLayout, leftButton: ImageButton,
        rightButton: ImageButton, textView: TextView
    ) {
        m_btnLeft = leftButton
        m_btnRight = rightButton
        m_txtTitle = textView
        // The activity's service must be bound by now; a null here throws.
        m_SrvAPI = (requireActivity() as MainActivity).getLifeService()!!
        // The first page is built once; coming back from the QR scanner keeps the pages.
        if (flipper!!.childCount == 0) {
            // Resets the selection type that the new AddDevicePage will write through the shared
            // AtomicInteger.
            m_nSelType.set(0)
            pageAdd = AddDevicePage(flipper!!.context, m_SrvAPI, 0, m_nSelType, mainViewModel!!)
            flipper!!.addView(pageAdd)
            // Search replies arrive as JOB_SEARCH in onLifeCallback and fill the first page's
            // list.
            m_SrvAPI.doSearch()
        }
        updateTopBar()
    }

    override fun removeTopBarUIChanger() {
    }

    override fun onLeftButtonClicked() {
        hideKeyboard()
        hideWaitingPage()
        // On the first page Back leaves the add flow, on the result page it returns to the first
        // page with a new search, and elsewhere it steps back one page.
        if (flipper!!.displayedChild == 0) {
            ChangePageHelper.showPreviousFragment(customViewPager!!)
        } else if (flipper!!.currentView is APMode_ResultPage) {
            mainViewModel!!.addLiveData.setBack2AddPage()
        } else {
            showPreviousPage()
        }
    }

    /** The right button confirms the current page. */
    override fun onRightButtonClicked() {
        // Each branch acts only when the page's confirmData accepts its input; otherwise the page
        // stays as it is.
        when (val page = flipper!!.currentView) {
            is LANLoginPage -> if (page.confirmData()) {
                // Kept for add2DB, which stores the account with the device.
                devUser = page.username
                connect(page.username, page.getPassword())
            }
            is ManuallyAddPage -> if (page.confirmData()) {
                // A device already stored makes the first page show its "added" error, and nothing
                // is sent.
                if (isStored(page.getMacAddr())) {
                    pageAdd!!.errAdded()
                    return
                }
                // Manual entry has no search record, so the MAC also serves as the DUID that
                // onLifeCallback matches.
                devDUID = page.getMacAddr()
                devMac = page.getMacAddr()
                devUser = page.getUsername()
                showWaitingPage()
                page.connect(m_SrvAPI, VENDOR)
            }
            is ChangeDefaultPage -> if (page.confirmData()) {
                showWaitingPage()
                page.setup(m_SrvAPI, VENDOR, devDUID, devMac, page.getDeviceName(), page.getPassword(), null)
            }
            is APMode_LoginPage -> if (page.confirmData()) {
                devUser = page.getUsername()
                if (devDUID == null) {
                    // The device has not answered the search on its hotspot yet.
                    showWaitingPage()
                    // onSearchResult fills devDUID from the reply and, while the overlay shows,
                    // connects with the typed account.
                    m_SrvAPI.doSearch()
                } else {
                    connect(page.getUsername(), page.getPassword())
                }
            }
            is APMode_ChangeDefaultPage -> if (page.confirmData()) {
                val data = ChangeDefaultData()
                data.setDevName(page.deviceName)
                data.setPassword(page.password)
                showWaitingPage()
                // The reply arrives as custom job CUSTOM_CHANGE_DEFAULT, and onCustomJob logs in
                // again with the new password.
                m_SrvAPI.doCustomJob(devDUID, CUSTOM_CHANGE_DEFAULT, DataMaker.create(VENDOR, devMac, "set", data))
            }
            is APMode_WiFiPasswordPage -> if (page.confirmData()) {
                setupWiFi(page.data.strSSID, page.data.nChannel, page.getPassword(), page.getGetWEPKeyIndex(), null)
            }
            // A hidden network goes on with a static address (the socket's command has none).
            is APMode_HiddenSSIDPage -> if (page.confirmData()) {
                if (nbIot) {
                    // The socket path needs no address step; setupWiFi takes the security from
                    // this page, since surveyData is null.
                    setupWiFi(page.getSSID, page.channel, page.getPassword(), page.getWEPKeyIndex, null)
                } else {
                    showNextPage(APMode_IPPage(flipper!!.context))
                }
            }
            is APMode_IPPage -> if (page.confirmData()) {
                // The hidden-network page pushed this page, so it sits just before it in the
                // flipper.
                val hidden = flipper!!.getChildAt(flipper!!.displayedChild - 1) as APMode_HiddenSSIDPage
                setupWiFi(hidden.getSSID, hidden.channel, hidden.getPassword(), hidden.getWEPKeyIndex, page)
            }
            is APMode_ResultPage -> if (resultCode == 0) {
                // Success returns to the first page; a failure reopens the network list to try
                // again.
                mainViewModel!!.addLiveData.setBack2AddPage()
            } else {
                mainViewModel!!.addLiveData.setupWifiAgain()
            }
        }
    }

    /** Whether the device is stored already: in the favourites when logged in, else in the DB. */
    private fun isStored(mac: String): Boolean =
        if (KeyStoreUtils.getInstance(requireContext()).isLogin) m_SrvAPI.isFavDevice(mac)
        else m_SrvAPI.database.any { mac.equals(it.mac, ignoreCase = true) && it.strUsername != "empty" }

    private fun connect(user: String, password: String) {
        // The reply comes back as LifeService.JOB_CONNECT for devDUID, and a successful connect
        // leads to login(page).
        showWaitingPage()
        m_SrvAPI.doConnect(devDUID, devMac, VENDOR, user, password, 5)
    }

    private fun onAddNext() {
        when (val page = flipper!!.currentView) {
            is AddDevicePage -> when (m_nSelType.get()) {
                // The selection type is written by AddDevicePage; any value other than 1, 2 or 3
                // does nothing.
                1 -> {
                    devDUID = page.seledDUID
                    devMac = page.seledMacAddr
                    showNextPage(LANLoginPage(flipper!!.context, devDUID!!, devMac!!, page.seledIPAddr ?: "", page.seledWebPort))
                }
                2 -> showNextPage(SelectModelPage(flipper!!.context, mainViewModel!!))
                3 -> showNextPage(ManuallyAddPage(flipper!!.context))
            }
            is InputMacLastDigitPage -> {
                // A null from the page means its input was not accepted, and the page stays.
                macDigits = page.onConfirmLast2Digit() ?: return
                nbIot = page.mode == MODE_NBIOT
                // Cleared so that the search on the hotspot, or the socket's description, fills
                // them for this device.
                devDUID = null
                devMac = null
                if (isOnDeviceHotspot()) {
                    mainViewModel!!.addLiveData.SetAddWifiConnect()
                } else {
                    // Ask the user to join the device's hotspot; onResume checks again.
                    waitHotspot = true
                    // The message names the MAC characters the hotspot should end with.
                    showMessage(getString(R.string.m_ap_mode_join_hotspot, macDigits))
                }
            }
        }
    }

    /** Whether the phone is on the hotspot of the device whose MAC ends with macDigits. */
    private fun isOnDeviceHotspot(): Boolean {
        val context = requireContext().applicationContext
        val conMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no Wi-Fi SSID, for example on mobile data, the phone is not on the hotspot.
        val ssid = NFT.getConnectedDevWiFiSSID(conMgr.activeNetworkInfo,
            context.getSystemService(Context.WIFI_SERVICE) as WifiManager) ?: return false
        // Example: SSID "\"Dev_3F2B\"" with macDigits "2b" loses its quotes and ends with 2B
        // ignoring case, so this is true. A null macDigits is always false.
        return macDigits != null && ssid.removeSurrounding("\"").endsWith(macDigits!!, ignoreCase = true)
    }

    private fun onHotspotConnected() {
        if (nbIot) {
            startSocketSetup()
        } else {
            // The login page is shown at once; its right button waits for the search if the device
            // has not answered yet.
            showNextPage(APMode_LoginPage(flipper!!.context))
            // The device answers the LAN search on its hotspot with its MAC.
            m_SrvAPI.doSearch()
        }
    }

    private fun siteSurvey() {
        showWaitingPage()
        if (nbIot) {
            // The socket's answer arrives in the listener's onGetApList.
            setupClient?.scanApList()
        } else {
            // The reply arrives as custom job CUSTOM_SITE_SURVEY.
            m_SrvAPI.doCustomJob(devDUID, CUSTOM_SITE_SURVEY, DataMaker.create(VENDOR, devMac, "get", SiteSurveyData()))
        }
    }

    /** Called (from any thread) with the networks the device found. */
    fun onSiteSurvey(list: List<SiteSurveyData.ClsSurveyData>) {
        surveyList = list
        // The list is stored before the post, so showSurveyList on the main thread reads the new
        // one.
        flipper!!.post {
            hideWaitingPage()
            showSurveyList()
        }
    }

    /** The networks the device sees, one more item for a hidden network, and a rescan. */
    private fun showSurveyList() {
        // Example: 3 networks give 4 items, and index 3 is the hidden-network entry, which the
        // click handler tells apart by which >= surveyList.size.
        val items = surveyList.map { it.strSSID ?: "" } + getString(R.string.m_ap_mode_hidden_ssid)
        AlertDialog.Builder(requireContext())
            .setTitle(R.string.m_ap_mode_select_wifi)
            .setItems(items.toTypedArray()) { _, which ->
                if (which < surveyList.size) {
                    val survey = surveyList[which]
                    surveyData = survey
                    if (survey.strEncryption == "NONE") {
                        // An open network is sent at once with an empty password and key index 1,
                        // with no password page.
                        setupWiFi(survey.strSSID, survey.nChannel, "", 1, null)
                    } else {
                        showNextPage(APMode_WiFiPasswordPage(flipper!!.context, survey))
                    }
                } else {
                    // Clearing it sends setupWiFi to the hidden page's settings.
                    surveyData = null
                    showNextPage(APMode_HiddenSSIDPage(flipper!!.context))
                }
            }
            .setNegativeButton(R.string.m_ap_mode_rescan) { _, _ -> mainViewModel!!.addLiveData.setSiteSurveyAgain() }
            .show()
    }

    /**
     * Sends the chosen network to the device: the listed one (surveyData) or a hidden one, with a
     * static address when ipPage is given. The device answers with its result code.
     */
    private fun setupWiFi(ssid: String?, channel: Int, password: String, wepKeyIndex: Int, ipPage: APMode_IPPage?) {
        showWaitingPage()
        val survey = surveyData
        if (nbIot) {
            // A listed network takes its security from the raw scan entry with the same SSID, or 0
            // if there is none; a hidden one takes it from the page on show.
            val security = if (survey != null) apList.firstOrNull { it.ssid == ssid }?.security ?: 0
                else (flipper!!.currentView as APMode_HiddenSSIDPage).getSecurity()
            // Progress comes back through the listener's onStartProvisioning and
            // onGetProvisioningState.
            setupClient?.startProvisioning(ssid ?: "", password, security)
            return
        }
        val data = APModeWiFiData()
        val network = data.objNetwork
        network.strSSID = ssid ?: ""
        network.nChannel = channel
        // A listed network copies its BSSID, mode, authentication and encryption from the survey;
        // a missing value becomes an empty string.
        if (survey != null) {
            network.strBSSID = survey.strBSSID ?: ""
            network.strMode = survey.strMode ?: ""
            network.strAuthenication = survey.strAuth ?: ""
            network.strEncryption = survey.strEncryption ?: ""
        } else {
            // On the LAN path a hidden network is sent from the IP page, so the page just before
            // it is the hidden page.
            val hidden = flipper!!.getChildAt(flipper!!.displayedChild - 1) as APMode_HiddenSSIDPage
            network.strAuthenication = hidden.getAuth()
            network.strEncryption = hidden.getEncry()
        }
        // Example: WEP with index 3 puts the password in strWEPKey3, and index 1 or any unlisted
        // index uses strWEPKey1. Any other encryption takes it as the WPA key.
        if (network.strEncryption == "WEP") {
            network.nWEPKeyIdx = wepKeyIndex
            when (wepKeyIndex) {
                2 -> network.strWEPKey2 = password
                3 -> network.strWEPKey3 = password
                4 -> network.strWEPKey4 = password
                else -> network.strWEPKey1 = password
            }
        } else {
            network.strWPAKey = password
        }
        if (ipPage != null) {
            // The static values come only from the IP page; without that page the address fields
            // stay as APModeWiFiData made them.
            network.nIPType = 1
            network.strStaticIP = ipPage.getIPAddr
            network.strStaticMask = ipPage.getMask()
            network.strStaticGateway = ipPage.getGateway()
            network.strStaticDNS1 = ipPage.getDNS
        }
        // The reply arrives as CUSTOM_WIFI, and onCustomJob reads the device's result from it.
        m_SrvAPI.doCustomJob(devDUID, CUSTOM_WIFI, DataMaker.create(VENDOR, devMac, "set", data))
    }

    /** Called (from any thread) with the device's result code of the Wi-Fi setup; 0 = success. */
    fun onWiFiResult(code: Int) {
        resultCode = code
        // The observers in observeAddEvents handle either event and show the result page.
        if (code == 0) {
            mainViewModel!!.addLiveData.setProvSuccess()
        } else {
            mainViewModel!!.addLiveData.setProvFailShowResult()
        }
    }

    /**
     * AP mode over the provisioning socket (V4/V6): the device is the gateway of its hotspot;
     * description → validation and key → site survey; startProvisioning follows the device's
     * progress. The listener runs on the client's thread.
     */
    private fun startSocketSetup() {
        showWaitingPage()
        val wifi = requireContext().applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val gateway = wifi.dhcpInfo?.gateway ?: 0
        val ip = (0..3).joinToString(".") { ((gateway shr (8 * it)) and 0xff).toString() }
        // A missing or non-numeric setting falls back to PROVISIONING_PORT.
        val port = Safety.setting("airbox.provisioning.port").toIntOrNull() ?: PROVISIONING_PORT
        // The client replaced is no longer heard, even while it disconnects.
        val replaced = setupClient
        val client = SocketSetupClient()
        setupClient = client
        replaced?.disconnect()
        // Each client gets its own listener, so callbacks from a replaced client can be told
        // apart.
        client.connect(ip, port, setupListener(client))
    }

    /**
     * The steps run in order: connected, description, key derivation, then scan. A failure at any
     * step ends in socketFailed.
     */
    private fun setupListener(client: SocketSetupClient) = object : SocketDeviceSetupListener {
        /** Only the client now in use is heard: one that a retry replaced ends nothing. */
        private fun heard(report: () -> Unit) { if (client === setupClient) report() }

        override fun onConnectionStateChanged(state: ConnectionState) = heard {
            // Disconnected before the device described itself: no device answers on the socket.
            if (state == ConnectionState.CONNECTED) client.getDescription() else if (devDUID == null) socketFailed()
        }

        override fun onGetDescription(deviceId: String?, e: Exception?) = heard {
            // A non-null id also marks that the device described itself, which
            // onConnectionStateChanged checks on disconnect.
            devDUID = deviceId
            if (deviceId != null) client.keyDerivation() else socketFailed()
        }

        override fun onKeyDerivation(success: Boolean, e: Exception?) = heard {
            if (success) client.scanApList() else socketFailed()
        }

        override fun onGetApList(apList: ArrayList<ApInfo>?, e: Exception?) = heard {
            if (apList == null) {
                socketFailed()
                return@heard
            }
            // Kept so that setupWiFi can look up the security of the network the user picks.
            this@AddFragment.apList = apList
            // Each entry becomes the same survey record the LAN path gives, so showSurveyList
            // serves both paths.
            onSiteSurvey(apList.map {
                DataMakeHelper.makeSiteSurveyDataFromWiFiInfo(GetSiteSurveyListCommand.WiFiInfo(ssid = it.ssid, security = it.security, band = it.band))
            })
        }

        override fun onStartProvisioning(result: CommandResult, e: Exception?) = heard {
            // Only a failed start is reported here; success waits for the provisioning state.
            if (result != CommandResult.SUCCESS) onWiFiResult(-1)
        }

        override fun onGetProvisioningState(state: ProvisioningState?, e: Exception?) = heard {
            when (state) {
                // CHECKING ends nothing; a later state report decides.
                ProvisioningState.CHECKING -> {}
                ProvisioningState.SUCCESS -> {
                    // AP mode is closed on the device before success is reported; onCloseApMode
                    // then disconnects.
                    client.closeApMode()
                    onWiFiResult(0)
                }
                else -> client.getProvisioningFailedReason()
            }
        }

        /** The device's reason is its Wi-Fi result code, as the LAN devices give it (4: wrong password, ...). */
        override fun onGetProvisioningFailedReason(reason: String?, e: Exception?) = heard {
            // A missing or non-numeric reason falls back to the value of CONNECT_TO_SERVER_FAILED.
            onWiFiResult(reason?.toIntOrNull() ?: ProvisioningState.CONNECT_TO_SERVER_FAILED.value)
        }

        override fun onCloseApMode(success: Boolean, e: Exception?) = heard {
            if (success) mainViewModel!!.addLiveData.setCloseSuccess()
            // The client is disconnected whether or not the close succeeded.
            client.disconnect()
        }
    }

    private fun socketFailed() {
        // Posted because the listener calls this on the client's thread.
        flipper!!.post {
            // Told once: a failed send also disconnects.
            if (!m_pageWaiting!!.isShown) return@post
            hideWaitingPage()
            showMessage(getString(R.string.m_unable_connect))
        }
    }

    override fun onDestroy() {
        // Ends any socket setup still open when the fragment goes away.
        setupClient?.disconnect()
        super.onDestroy()
    }

    private fun showResult(code: Int) {
        hideWaitingPage()
        val page = APMode_ResultPage(flipper!!.context)
        val model = provModel ?: ""
        // Models starting with EW or AI give the result page type 2, and any other model type 0.
        // Example: "EWxx" gives 2, while "xEW" gives 0 because indexOf must be 0.
        page.setResult(if (model.indexOf("EW") == 0 || model.indexOf("AI") == 0) 2 else 0, code)
        showNextPage(page)
    }

    private fun updateCloudProfile(dataSet: DeviceDataSet) {
        // The device is added to the service's favourites first, then the whole favourites JSON is
        // uploaded as the user's cloud profile. A null JSON skips the upload.
        m_SrvAPI.addFavDevice(dataSet)
        val json = m_SrvAPI.favJson ?: return
        Safety.Plugin_2.userApi().setProfile(json) { _, status, e ->
            if (e != null || status != RequestStatus.OK) {
                // A failed upload is only logged, and the favourite stays stored in the service.
                MyLog.e(TAG, "setProfile failed: $status")
            }
        }
    }

    /** LifeService results (connect 1, login 10, custom job 11, search 20), on the main thread. */
    override fun onLifeCallback(strDUID: String?, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int) {
        // The size is clamped to the buffer. Example: a size of 300 on a 256-byte array reads 256
        // bytes, and a negative size gives an empty string.
        val reply = if (bpData == null) null else String(bpData, 0, nDataSize.coerceIn(0, bpData.size))
        // Nothing is handled before the flipper has a page on show.
        val page = flipper?.currentView ?: return
        // Search replies are not tied to one device, so they bypass the DUID check below.
        if (nJob == JOB_SEARCH) {
            onSearchResult(page, reply)
            return
        }
        // Replies for another device, or those arriving before a device is chosen, are dropped.
        if (devDUID == null || strDUID != devDUID) return
        when (nJob) {
            // A return of 0 or -21 goes on to login; any other code shows the page's connect or
            // login error.
            LifeService.JOB_CONNECT -> if (nReturn == 0 || nReturn == -21) {
                login(page)
            } else {
                hideWaitingPage()
                when (page) {
                    is LANLoginPage -> page.errConnect()
                    is ManuallyAddPage -> page.errConnect()
                    is APMode_LoginPage -> page.errLogin()
                }
            }
            LifeService.JOB_LOGIN -> onLogin(page, reply, nReturn)
            LifeService.JOB_CUSTOM -> onCustomJob(page, nCustomID, reply, nReturn)
        }
    }

    private fun onSearchResult(page: View, reply: String?) {
        // A reply that cannot be parsed counts as no devices found.
        val list = try {
            SearchParser().parser(reply)
        } catch (e: Exception) {
            emptyList()
        }
        if (page is APMode_LoginPage && devDUID == null) {
            // On the device's hotspot: the AirBox whose MAC ends with the typed characters.
            val data = list.firstOrNull { it.getStrMAC()?.endsWith(macDigits ?: "-", ignoreCase = true) == true }
            // Example: macDigits "2b" picks the first record whose MAC ends with 2B, ignoring
            // case. A record without a MAC never matches.
            if (data != null) {
                // Upper-cased and used as the DUID too, as on the manual path.
                devMac = data.getStrMAC().uppercase()
                devDUID = devMac
                // It connects only if the user already pressed the right button and is waiting;
                // otherwise the next press connects.
                if (m_pageWaiting!!.isShown) {
                    connect(page.getUsername(), page.getPassword())
                }
            } else if (m_pageWaiting!!.isShown) {
                // No matching device while the user waits shows a connect error on the first page.
                hideWaitingPage()
                pageAdd!!.errConnect()
            }
        } else {
            // Any other page passes the results to the first page, together with the stored
            // devices.
            pageAdd?.updateSearchItems(list, m_SrvAPI.database)
        }
    }

    private fun login(page: View) {
        // The LAN and manual pages send their own login. The AP login page asks for the device's
        // AP-mode settings in the same request.
        when (page) {
            is LANLoginPage -> page.login(m_SrvAPI, VENDOR, devDUID!!, null)
            is ManuallyAddPage -> page.login(m_SrvAPI, VENDOR, page.getUsername(), page.getPassword(), null)
            is APMode_LoginPage -> m_SrvAPI.doLogin(devDUID, page.getUsername(), page.getPassword(),
                DataMaker.create(VENDOR, devMac, "get", APModeLoginData()))
        }
    }

    private fun onLogin(page: View, reply: String?, nReturn: Int) {
        // This page logs in again after the password change. Success goes on to the site survey,
        // and the overlay stays up for it.
        if (page is APMode_ChangeDefaultPage) {
            if (nReturn == 0) siteSurvey() else mainViewModel!!.addLiveData.setProvSetDefConfFail()
            return
        }
        hideWaitingPage()
        if (nReturn != 0) {
            // A return of -30 shows the page's login error; other failures show its connect error.
            when (page) {
                is LANLoginPage -> if (nReturn == -30) page.errLogin() else page.errConnect()
                is ManuallyAddPage -> if (nReturn == -30) page.errLogin() else page.errConnect()
                is APMode_LoginPage -> page.errLogin()
            }
            return
        }
        if (page is APMode_LoginPage) {
            // An unreadable reply still moves on, with empty settings.
            val data = DataMaker.parser(reply, APModeLoginData::class.java) as APModeLoginData? ?: APModeLoginData()
            val next = APMode_ChangeDefaultPage(flipper!!.context, data)
            next.setDeviceName(data.objBasic.strName)
            showNextPage(next)
            return
        }
        val data = DataMaker.parser(reply, LoginData::class.java) as LoginData?
        if (data == null || !CustomConstants.isAirBox(data.objBasic.strModel)) {
            // A reply that cannot be read, or whose model is not an AirBox, ends here with the
            // not-supported error, shown on the manual page or on the first page.
            if (page is ManuallyAddPage) page.errNotSuppot() else pageAdd!!.errNotSuppot()
            return
        }
        // Kept for the change-default reply, which stores this data.
        loginData = data
        pageAdd!!.setLoginData(data)
        val next = ChangeDefaultPage(flipper!!.context, data)
        next.setDeviceName(data.objBasic.strName)
        showNextPage(next)
    }

    private fun onCustomJob(page: View, nCustomID: Int, reply: String?, nReturn: Int) {
        when (nCustomID) {
            CUSTOM_CHANGE_DEFAULT -> if (page is ChangeDefaultPage) {
                hideWaitingPage()
                if (nReturn != 0) {
                    page.errConnect()
                    return
                }
                // Set by onLogin before ChangeDefaultPage was pushed, so it is present whenever
                // this page is on show.
                val data = loginData!!
                // A null name from the page keeps the name the device reported.
                data.objBasic.strName = page.getDeviceName() ?: data.objBasic.strName
                // add2DB saves the device with its account and the new password.
                pageAdd!!.add2DB(m_SrvAPI, data, devDUID!!, devUser, page.getPassword())
                // The new device shows in the favourites; the switch closes this page, so it waits
                // until the updateCloudProfile event posted by add2DB is handled.
                flipper!!.post { ChangePageHelper.switchTabFragment(customViewPager!!, 2) }
            } else if (page is APMode_ChangeDefaultPage) {
                if (nReturn != 0) {
                    mainViewModel!!.addLiveData.setProvSetDefConfFail()
                } else {
                    // The device has its new password: log in with it again.
                    m_SrvAPI.doLogin(devDUID, devUser, page.password, DataMaker.create(VENDOR, devMac, "get", APModeLoginData()))
                }
            }
            CUSTOM_SITE_SURVEY -> {
                // The reply from the LAN path; the socket path reports its list through
                // onGetApList instead.
                val data = DataMaker.parser(reply, SiteSurveyData::class.java) as SiteSurveyData?
                if (nReturn != 0 || data == null) {
                    hideWaitingPage()
                    showMessage(getString(R.string.m_unable_connect))
                } else {
                    // The same list handling as the socket path, so the dialog opens on the main
                    // thread.
                    onSiteSurvey(data.objNetwork.aryData)
                }
            }
            CUSTOM_WIFI -> {
                val data = DataMaker.parser(reply, APModeWiFiResultData::class.java) as APModeWiFiResultData?
                val code = if (nReturn != 0 || data == null) -1 else data.objNetwork.nResult
                // A failed job or an unreadable reply gives -1, which the result page shows.
                onWiFiResult(code)
                if (code == 0) {
                    // Set up: the device leaves AP mode and joins the network.
                    val close = APModeCloseData()
                    close.setEnable(close.AP_MODE_DISABLE)
                    // Its reply arrives as CUSTOM_CLOSE_AP and is only logged through the
                    // closeSuccess event.
                    m_SrvAPI.doCustomJob(devDUID, CUSTOM_CLOSE_AP, DataMaker.create(VENDOR, devMac, "set", close))
                }
            }
            CUSTOM_CLOSE_AP -> if (nReturn == 0) mainViewModel!!.addLiveData.setCloseSuccess()
        }
    }

    /**
     * Does nothing while already shown, so repeated calls reset no message.
     */
    fun showWaitingPage() {
        if (!m_pageWaiting!!.isShown) {
            m_pageWaiting!!.visibility = View.VISIBLE
            m_pageWaiting!!.showMsg(null)
        }
    }

    /**
     * Does nothing while hidden, which lets socketFailed and onSearchResult use isShown as a
     * pending flag.
     */
    fun hideWaitingPage() {
        if (m_pageWaiting!!.isShown) {
            m_pageWaiting!!.visibility = View.GONE
            m_pageWaiting!!.hide()
        }
    }

    fun showMessage(str: String) {
        // Posted, so callers on other threads can use it.
        flipper!!.post {
            val toast = Toast.makeText(flipper!!.context, str, Toast.LENGTH_SHORT)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.show()
        }
    }

    private fun hideKeyboard() {
        val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(flipper!!.windowToken, 0)
    }

    /** The left button steps back; the right one confirms the pages that have something to send. */
    private fun updateTopBar() {
        val page = flipper!!.currentView
        m_btnLeft?.setImageResource(R.drawable.i_back)
        m_btnLeft?.visibility = View.VISIBLE
        m_btnRight?.setImageResource(R.drawable.top_save_selector)
        // The first page, the model list and the MAC page move on through their own events, so the
        // right button is hidden there.
        m_btnRight?.visibility = if (page is AddDevicePage || page is SelectModelPage || page is InputMacLastDigitPage)
            View.GONE else View.VISIBLE
        m_txtTitle?.text = getString(R.string.m_add_device)
    }

    private fun showNextPage(v: View) {
        // Pages pushed from the socket client's thread are rerun on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            flipper!!.post { showNextPage(v) }
            return
        }
        // Pages after the current one are left from stepping back; the new page replaces them.
        while (flipper!!.childCount > flipper!!.displayedChild + 1) {
            // Example: with 5 pages and index 2 on show, pages 4 and 3 are removed, and the new
            // page becomes index 3.
            flipper!!.removeViewAt(flipper!!.childCount - 1)
        }
        flipper!!.inAnimation = m_animSlideNextIn
        flipper!!.outAnimation = m_animSlideNextOut
        flipper!!.addView(v)
        flipper!!.showNext()
        updateTopBar()
    }

    fun showPreviousPage() {
        flipper!!.inAnimation = m_animSlideBackIn
        flipper!!.outAnimation = m_animSlideBackOut
        // The page left is kept, so showNextPage replaces it on the next forward move.
        flipper!!.showPrevious()
        updateTopBar()
    }

    /** Steps back to the last page of class clsTo. */
    private fun back_2Page(clsTo: Class<*>) {
        // It walks down from the page on show to the nearest earlier page of exactly that class;
        // javaClass equality does not match subclasses. With none found it stops at index 0.
        var i = flipper!!.displayedChild
        while (i > 0 && flipper!!.getChildAt(i).javaClass != clsTo) i--
        flipper!!.inAnimation = m_animSlideBackIn
        flipper!!.outAnimation = m_animSlideBackOut
        // Jumps straight to that page; the pages above stay until showNextPage removes them.
        flipper!!.displayedChild = i
        updateTopBar()
    }

    override fun toString(): String {
        return "AddNew"
    }

    companion object {
        private const val TAG = "AddFragment"
        /**
         * Passed as the vendor with each connect, the pages' login and setup calls, and every
         * custom-job payload.
         */
        const val VENDOR = "GARMETRA"
        /**
         * Modes given to InputMacLastDigitPage; MODE_NBIOT sends the hotspot step to the
         * provisioning socket.
         */
        const val MODE_WIFI = 0
        const val MODE_NBIOT = 1

        // The port of a device's provisioning socket (setting airbox.provisioning.port overrides it)
        const val PROVISIONING_PORT = 9090

        // LifeService job of the LAN search, and the custom jobs the pages send.
        const val JOB_SEARCH = 20
        /**
         * Ids passed to doCustomJob and matched against nCustomID in onCustomJob.
         */
        const val CUSTOM_CHANGE_DEFAULT = 1
        const val CUSTOM_SITE_SURVEY = 2
        const val CUSTOM_WIFI = 3
        const val CUSTOM_CLOSE_AP = 4

        @JvmStatic
        fun newInstance(customViewPager: CustomViewPager?): AddFragment {
            val fragment = AddFragment()
            fragment.customViewPager = customViewPager
            return fragment
        }
    }
}

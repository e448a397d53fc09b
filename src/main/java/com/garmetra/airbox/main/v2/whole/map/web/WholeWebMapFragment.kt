/*
 * Shows a web-page map in a WebView and passes map, filter and button events to a presenter that
 * drives the page. The fragment must come from newInstance, which sets the presenter and stores
 * the "from" type in the arguments. onViewCreated subscribes to the shared MainViewModel, sets up
 * the WebView with a JavaScript bridge and its own WebViewClient, and hands the WebView to the
 * presenter. WholeWebClient sets isMapLoaded when the page finishes, or isMapError when the main
 * frame fails. isMapLoaded gates map updates and most tool buttons, and taps on the page come back
 * through WholeWebMapCallback.
 */
package com.garmetra.airbox.main.v2.whole.map.web

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.v2.FilterDataSet
import com.garmetra.airbox.main.v2.IUpdateFeatures
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.cloud.air.data.DeviceBean
import com.garmetra.airbox.main.v2.cloud.air.web.jsinterface.AirWebCallback
import com.garmetra.airbox.main.v2.cloud.air.web.module.AirWebClient
import com.garmetra.airbox.main.v2.cloud.air.web.module.AirWebView
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.WaitingPage
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import java.lang.ref.WeakReference

/**
 * A single instance acts as the top-bar and bottom-bar UI changer, the feature updater, the click,
 * touch and dialog-show listener, and so it receives every UI event that touches the map.
 */
class WholeWebMapFragment : Fragment(), TopBarFragment.ITopBarInterface.OnClickListener, TopBarFragment.ITopBarInterface.UIChanger, BottomBarFragment.IBottomBarInterface.UIChanger, IUpdateFeatures, View.OnClickListener, CustomDialogFragment.CustomDialogInterface.onShowListener, View.OnTouchListener {
    /**
     * Holds a time in milliseconds before which further windy-button clicks are ignored; each
     * accepted click sets it to now plus 500.
     */
    private var windyClickedTime: Long = 0
    private var idwClickedTime: Long = 0
    private var mapWebView: AirWebView? = null
    /**
     * isMapError and isMapLoaded are written by WholeWebClient and reset to false by loadWebView;
     * isMapLoaded becomes true only after a page finishes without a main-frame error.
     */
    private var isMapError = false
    private var isMapLoaded = false
    private var windIb: ImageButton? = null
    private var idwIb: ImageButton? = null
    /**
     * Set only in newInstance; every use dereferences it with !!, so a fragment built any other
     * way throws on its first presenter call.
     */
    var presenter: IWholeWebMapContract.IWholeWebMapFragmentPresenter? = null
    private var waitingPage: WaitingPage? = null
    private var mainViewModel: MainViewModel? = null
    /**
     * True on each new view and cleared after the first loaded updateMap centres the map, so the
     * view jumps to the current location once per view.
     */
    private var setLocation = true
    /**
     * Set in onPause and read in onResume to tell a return from the background apart from the
     * first resume.
     */
    private var isPause = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pm_web_map_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        MyLog.e("123", "WholeWebMapFragment onViewCreated")
        // Reset here so a recreated view centres on the current location again.
        setLocation = true
        findView(view)
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun findView(view: View) {
        mainViewModel = EdiViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        // Any non-zero value clears the device list by passing null and then redraws the map; zero
        // is ignored.
        mainViewModel!!.cleanUpMap.observe(viewLifecycleOwner, { v: Int ->
            if (v != 0) {
                presenter!!.updateDeviceList(null)
                presenter!!.updateMap()
            }
        })

        // A null list is ignored; otherwise the presenter gets the new devices and redraws.
        mainViewModel!!.updateDeviceList.observe(viewLifecycleOwner, { devices ->
            if (devices != null) {
                presenter!!.updateDeviceList(devices)
                presenter!!.updateMap()
            }
        })
        // A non-zero standard makes the presenter refresh the page for the new standard; a failure
        // there is only printed.
        mainViewModel!!.standChange.observe(viewLifecycleOwner, { standard: Int ->
            if (standard != 0) {
                try {
                    presenter!!.onStandardTypeChange()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        // Flattens the enabled filter sets into one list of strings. For example, two enabled sets
        // (odm "A", status null) and (odm "B", status "S") give [A, B, S]. Disabled sets add
        // nothing, and a null or empty list skips the presenter call entirely.
        mainViewModel!!.filterList.observe(viewLifecycleOwner, { filterDataSets: List<FilterDataSet?>? ->
            if (filterDataSets != null && filterDataSets.size > 0) {
                try {
                    val size = filterDataSets.size
                    val selectedList: MutableList<String> = ArrayList(size)
                    if (size > 0) {
                        for (set in filterDataSets) {
                            // A null entry throws here; the catch below then drops the whole
                            // update, so the presenter keeps its previous filter.
                            if (set!!.isFilterEnable) {
                                val odm = set.odm
                                val status = set.status
                                if (odm != null) {
                                    selectedList.add(odm)
                                }
                                if (status != null) {
                                    selectedList.add(status)
                                }
                            }
                        }
                    }
                    presenter!!.updateFilter(selectedList)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        mapWebView = view.findViewById(R.id.pm_map_wv)

        // JavaScript and DOM storage are turned on so the map page can run its scripts and reach
        // the bridge added below.
        mapWebView!!.settings.apply {
            javaScriptEnabled = true
            databaseEnabled = false
            domStorageEnabled = true
            setSupportZoom(true)
            javaScriptCanOpenWindowsAutomatically = true
            builtInZoomControls = true
        }

        // The page reaches the bridge as the JavaScript object "Android"; WholeWebMapCallback
        // forwards device taps from it.
        mapWebView!!.addJavascriptInterface(WholeWebMapCallback(this), "Android")

        mapWebView!!.webChromeClient = WebChromeClient()
        mapWebView!!.webViewClient = WholeWebClient(this)
        // After each gesture, onTouch re-registers the tool buttons and re-checks the windy state.
        mapWebView!!.setOnTouchListener(this)

        registerMapToolClickListener(view)

        // Forced load, so the page is requested even when the WebView already has a URL.
        loadWebView(true)
    }

    /**
     * The view is nullable because onTouch passes the fragment's getView(), which is null when no
     * view exists.
     */
    private fun registerMapToolClickListener(view: View?) {
        if (view != null) {
            view.findViewById<View>(R.id.pm_map_my_location_button).setOnClickListener(this)
            view.findViewById<View>(R.id.pm_map_info_button).setOnClickListener(this)
            windIb = view.findViewById(R.id.pm_map_windy_button)
            if (windIb != null) {
                windIb!!.setOnClickListener(this)
            }
            idwIb = view.findViewById(R.id.pm_map_idw_button)
            if (idwIb != null) {
                // The IDW button is hidden but still receives the click listener below.
                idwIb!!.visibility = View.GONE
            }
            if (idwIb != null) {
                idwIb!!.setOnClickListener(this)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A configuration change always reloads the page, even one that loaded without error.
        loadWebView(true)
    }

    override fun onResume() {
        super.onResume()
        mapWebView!!.onResume()
        // After a pause, the page is forced to reload only if the last load failed; otherwise
        // loadWebView sees the existing URL and returns without doing anything.
        if (isPause) {
            loadWebView(isMapError)
        }
        isPause = false
    }

    /**
     * With forceLoad false and a non-null URL this is a no-op. For example, returning to the app
     * after a good load passes isMapError=false, so nothing is reloaded.
     */
    private fun loadWebView(forceLoad: Boolean) {
        if (!forceLoad) {
            if (mapWebView!!.url != null) return
        }

        // Cleared before the presenter starts a new load, so an error flag left from the previous
        // attempt cannot make onPageFinished ignore the new page.
        isMapError = false
        isMapLoaded = false

        try {
            presenter!!.setWebManager(mapWebView!!)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        isPause = true
        mapWebView!!.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapWebView!!.destroy()
    }

    override fun onRightButtonClicked() {
        try {
            presenter!!.onRightButtonClicked()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLeftButtonClicked() {}
    /**
     * The top bar hides its left button, shows the "more" icon on the right and sets the app name
     * as the title; resources are read only while the fragment is attached.
     */
    override fun onTopBarUISetting(root: FrameLayout, leftButton: ImageButton, rightButton: ImageButton, textView: TextView) {
        leftButton.visibility = View.GONE
        rightButton.setImageResource(R.drawable.more_icon)
        rightButton.visibility = View.VISIBLE
        if (activity != null) {
            textView.text = resources.getString(R.string.app_name)
        }
    }

    override fun removeTopBarUIChanger() {}
    /**
     * The tab at index 1 is drawn in the pressed colour and every other tab in the default colour;
     * after that the map is refreshed.
     */
    override fun onBottomBarUISetting(root: View, ids: IntArray) {
        if (activity != null) {
            if (root.visibility != View.VISIBLE) {
                root.visibility = View.VISIBLE
            }
            for (i in ids.indices) {
                val color =
                    if (i == 1) resources.getColor(R.color.bottom_bar_pressed_color) else resources.getColor(
                        R.color.bottom_bar_default_color
                    )
                root.findViewById<View>(ids[i]).setBackgroundColor(color)
            }
        }
        MyLog.e("123", "WholeWepMap onBottomBarUISetting")
        updateMap()
    }

    override fun removeBottomBarUIChanger() {}
    override fun update() {
        updateMap()
    }

    /**
     * Calls before the page has loaded do nothing. onPageFinished calls this again, so changes
     * that arrive before the load are applied once the page is ready.
     */
    private fun updateMap() {
        MyLog.e("123", "WholeWepMap updateMap isMapLoaded=$isMapLoaded")
        if (isMapLoaded) {
            try {
                presenter!!.updateMap()
                presenter!!.checkWindy()
                // 只有進入Map時，才需將視圖移到目前的位置
                if (setLocation) {
                    presenter!!.setLocation()
                    setLocation = false
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun showMessageDialog(message: String?) {
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.pm_map_windy_button -> {
                if (!isMapLoaded) return
                // The touch listener is set again here, before the debounced windy toggle.
                mapWebView!!.setOnTouchListener(this)
                // Debounce: a click at time t is handled and pushes the window to t+500, so a
                // second click within 500 ms is ignored.
                if (windyClickedTime < System.currentTimeMillis()) {
                    windyClickedTime = System.currentTimeMillis() + 500
                    try {
                        presenter!!.switchWindy()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            R.id.pm_map_idw_button -> {
                if (!isMapLoaded) return
                if (idwClickedTime < System.currentTimeMillis()) {
                    idwClickedTime = System.currentTimeMillis() + 500
                }
                try {
                    presenter!!.switchIdw()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            R.id.pm_map_info_button -> {
                // Standard 1 uses the AQI legend layout; any other value uses the UK layout.
                val layoutId =
                    if (PM25Helper.getCurrentStandard() == 1) R.layout.pm_map_aqi_info_dialog else R.layout.pm_map_uk_info_dialog
                // The dialog carries INFO_DIALOG_TAG so that onDialogShow can fill in its rows
                // when it appears.
                DialogCreator.CustomViewType(this, layoutId, INFO_DIALOG_TAG, parentFragmentManager)
            }
            R.id.pm_map_my_location_button -> {
                if (!isMapLoaded) return
                try {
                    presenter!!.setLocation()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            else -> {}
        }
    }

    /**
     * Acts only when a gesture or one of its pointers ends. Returning false leaves the event to
     * the WebView, so panning and zooming still work.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        val action = event.actionMasked
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_UP) {
            registerMapToolClickListener(view)
            try {
                presenter!!.checkWindy()
                v.performClick()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return false
    }

    /**
     * Fills the two info rows with the windy and location icons and tips, and makes the cancel
     * button dismiss the dialog.
     */
    override fun onDialogShow(tag: String?, dialog: Dialog?) {
        if (tag == INFO_DIALOG_TAG) {
            (dialog!!.findViewById<View>(R.id.map_info_1_iv) as ImageView).setImageResource(R.drawable.pin_on_icon)
            (dialog.findViewById<View>(R.id.map_info_1_tv) as TextView).setText(R.string.pm_windy_tips)
            (dialog.findViewById<View>(R.id.map_info_2_iv) as ImageView).setImageResource(R.drawable.common_location_icon)
            (dialog.findViewById<View>(R.id.map_info_2_tv) as TextView).setText(R.string.pm_location_tips)
            val cancelBtn = dialog.findViewById<View>(R.id.pm_dialog_cancel_button)
            cancelBtn.setOnClickListener { view: View? -> dialog.dismiss() }
        }
    }

    override fun toString(): String {
        return "WholeMap Page"
    }

    /**
     * A value of 1 shows the "on" icon; any other value shows the "off" icon.
     */
    fun updateWindyButtonView(windyEnable: Int) {
        if (windyEnable == 1) {
            windIb!!.setImageResource(R.drawable.pin_on_icon)
        } else {
            windIb!!.setImageResource(R.drawable.pin_off_icon)
        }
    }

    fun updateIdwButtonView(idwEnable: Int) {
        // The IDW button is kept but hidden
        if (idwEnable == 1) {
            idwIb!!.setImageResource(R.drawable.circle_on_icon)
        } else {
            idwIb!!.setImageResource(R.drawable.circle_off_icon)
        }
    }

    /**
     * Methods added through addJavascriptInterface run on a WebView background thread, so the tap
     * is moved to the UI thread before the presenter sees it.
     */
    private class WholeWebMapCallback(reference: WholeWebMapFragment?) : AirWebCallback<WholeWebMapFragment?>(reference) {
        override fun onCallbackImp(devicesBean: DeviceBean?) {
            getInstance()!!.requireActivity().runOnUiThread {
                try {
                    getInstance()!!.presenter!!.onMapItemClick(devicesBean)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    private class WholeWebClient(reference: WholeWebMapFragment) : AirWebClient() {
        private val instance: WholeWebMapFragment? = WeakReference(reference).get()
        override fun onPageFinished(view: WebView, url: String) {
            // A main-frame error flagged in onReceivedError makes this return early, so a failed
            // page is never marked as loaded.
            if (instance!!.isMapError) return

            instance.isMapLoaded = true

            try {
                val presenter = instance.presenter!!
                presenter.checkMapType()

                //set Windy and IDW button status
                val bundle = instance.arguments
                if (bundle != null) {
                    // Bundle.getInt returns 0 when the key is missing, which equals FROM_WINDY, so
                    // missing arguments still switch windy on.
                    val from = bundle.getInt(FROM_TYPE)
                    when (from) {
                        FROM_WINDY -> presenter.switchWindy()
                        FROM_IDW -> presenter.switchIdw()
                        else -> {}
                    }
                }

                // isMapLoaded is already true here, so updateMap passes its gate and applies the
                // current devices, windy state and first-time location.
                instance.updateMap()
                presenter.onStandardTypeChange()

                instance.presenter!!.replaceMap()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            // Only failures of the main document count; failed sub-resources such as images or
            // scripts leave the map state as it is.
            if (!request.isForMainFrame) return
            // The flag is set before stopLoading, so any onPageFinished that follows for this page
            // is ignored.
            instance!!.isMapError = true
            view.stopLoading()
            instance.isMapLoaded = false
            val presenter = instance.presenter!!
            presenter.replaceMap()
        }
    }

    companion object {
        private const val FROM_TYPE = "from.type"
        const val FROM_WINDY = 0
        const val FROM_IDW = 1
        private const val INFO_DIALOG_TAG = "MAP_INFO"
        /**
         * lifeService and customViewPager go only to the model; "from" is kept in the arguments
         * and read when the page finishes loading, to decide which overlay to switch.
         */
        fun newInstance(lifeService: LifeService, customViewPager: CustomViewPager, from: Int): WholeWebMapFragment {
            val instance = WholeWebMapFragment()
            val bundle = Bundle()
            bundle.putInt(FROM_TYPE, from)
            instance.arguments = bundle
            instance.presenter = WholeWebMapFragmentPresenter(instance, WholeWebMapFragmentModel(lifeService, customViewPager))
            return instance
        }
    }
}

/*
 * Shows the history page for one device: line charts for PM2.5, PM10, temperature and humidity,
 * the latest readings, station and open-data labels, and an optional meter overlay. The
 * companion's newInstance builds the fragment with its own presenter and puts the own-device flag,
 * source page and mode into the arguments. When the top bar is set up, the fragment asks the
 * presenter for history data. The presenter then calls back into drawView, updateInformationView,
 * showErrorView and the other view methods, and most of these post their view changes through
 * historyHandler. Opening the meter page connects to the device, and pausing or resuming the
 * fragment disconnects or reconnects while that page is open.
 */
package com.garmetra.airbox.main.v2.device.history

import android.os.Bundle
import android.os.Message
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.preference.FilterData
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.data.DeviceInfoData
import com.garmetra.airbox.main.v2.device.meter.MeterPage
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.CustomScrollView
import com.garmetra.airbox.main.v2.widget.chart.HumidityChartView
import com.garmetra.airbox.main.v2.widget.chart.PM10ChartView
import com.garmetra.airbox.main.v2.widget.chart.PM25ChartView
import com.garmetra.airbox.main.v2.widget.chart.TempChartView
import com.garmetra.airbox.main.v2.widget.chart.base.BaseLineChartView
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.DisplayUtils
import com.garmetra.airbox.tools.animation.AnimationFactory
import com.garmetra.airbox.tools.animation.AnimationManager
import com.garmetra.airbox.tools.animation.BaseAnimation
import com.garmetra.airbox.tools.handler.BaseHandler
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ns.greg.library.fancy_logger.FancyLogger
import java.lang.ref.WeakReference

/**
 * The fragment takes top-bar clicks and setup, bottom-bar setup, and LifeService results, and
 * passes most of that work on to the presenter.
 */
class HistoryFragment : Fragment(), TopBarFragment.ITopBarInterface.OnClickListener,
    TopBarFragment.ITopBarInterface.UIChanger,
    BottomBarFragment.IBottomBarInterface.UIChanger, LifeService.LifeCallback {
    // View
    private var mScrollView: CustomScrollView? = null
    private var mChartViewRoot: LinearLayout? = null
    private var mRoot: FrameLayout? = null

    private var pm_history_sensor_parent: View? = null
    private var pm_history_open_data_layout: View? = null
    private var pm_history_open_data_txt: TextView? = null
    private var pm_history_sensor_status_txt: TextView? = null
    private var mErrorView: TextView? = null
    private var mPm25DataView: FrameLayout? = null
    private var mPm10DataView: FrameLayout? = null
    private var mTempDataView: FrameLayout? = null
    private var mHumiDataView: FrameLayout? = null
    private var mLocationButton: FloatingActionButton? = null
    private var mMeterButton: FloatingActionButton? = null

    /**
     * These chart views are created in code rather than inflated. drawView moves each one into its
     * matching data frame.
     */
    private var mPm25ChartView: BaseLineChartView? = null
    private var mTempChartView: BaseLineChartView? = null
    private var mHumiChartView: BaseLineChartView? = null
    private var mPm10ChartView: BaseLineChartView? = null

    private var mPM25ValueText: TextView? = null
    private var mPM25SuggestText: TextView? = null
    private var mPM10ValueText: TextView? = null
    private var mPM10SuggestText: TextView? = null
    private var mTempValueText: TextView? = null
    private var mHumiValueText: TextView? = null

    private var rightButton: ImageButton? = null

    // Object
    private var mMeterPage: MeterPage? = null
    /**
     * Shared at activity scope with other screens and assigned in findView, so reading it before
     * onViewCreated throws.
     */
    lateinit var mainViewModel: MainViewModel
        private set
    /**
     * Created in onCreate, so any post through it before that point fails because the property is
     * still uninitialised.
     */
    lateinit var historyHandler: HistoryHandler
    private var historyLiveViewModel: HistoryLiveViewModel? = null
    /**
     * Only newInstance assigns this. A fragment built any other way keeps it null, and the many
     * presenter!! calls would then throw.
     */
    var presenter: IHistoryContract.IHistoryFragmentPresenter? = null

    // Parameter
    private var isThisVisible = false
    /**
     * Lets onResume tell a return from pause apart from the first resume, so a reconnect happens
     * only after a pause.
     */
    private var isPause = false
    /**
     * Holds chart names, not a count of calls, so repeat draws count once: pm25, pm25, temp leaves
     * a size of 2.
     */
    private val drawnCharts = HashSet<String>()


    /**
     * Tracks chart draws across all three registered charts (PM2.5, temperature, humidity). Once
     * each of them has drawn, it shows the chart layout, hides the error text, shows the
     * sensor panel and fades the charts in.
     */
    private inner class CustomOnDrawListener(private val chart: String) : BaseLineChartView.IonDrawListener {
        override fun onDraw(tag: String) {
            // The tag is the chart's title, which no chart sets, so each listener names its chart.
            drawnCharts.add(chart)
            // Fires once each of the three charts has drawn, then starts tracking again.
            if (drawnCharts.size == 3) {
                // Clearing first means the next reveal again needs a fresh draw from all three
                // charts.
                drawnCharts.clear()
                mChartViewRoot!!.visibility = View.VISIBLE
                mErrorView!!.visibility = View.GONE
                pm_history_sensor_parent!!.visibility = View.VISIBLE
                // The PM10 chart has no listener, so it neither counts toward the three nor gets
                // this fade-in.
                setAnimationForChartView(AnimationFactory.orderFadeInAnimation())
            }
        }

        // One animation instance is passed to all three chart views.
        private fun setAnimationForChartView(baseAnimation: BaseAnimation) {
            AnimationManager.with(mPm25ChartView, baseAnimation)
                .onAnimate()
            AnimationManager.with(mTempChartView, baseAnimation)
                .onAnimate()
            AnimationManager.with(mHumiChartView, baseAnimation)
                .onAnimate()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        FancyLogger.e(TAG, "onCreate", 3)
        super.onCreate(savedInstanceState)
        // Built before any view exists, so presenter callbacks that post to it work from creation
        // onward.
        historyHandler = HistoryHandler(this)
    }

    override fun onResume() {
        FancyLogger.e(TAG, "onResume", 3)
        super.onResume()
        // On the first resume isPause is still false, so nothing reconnects here. addMeterPage
        // makes the first connection itself.
        if (isPause) {
            if (mMeterPage != null) {
                presenter!!.connectToDevice()
            }
        }
        isPause = false
    }

    override fun onPause() {
        FancyLogger.e(TAG, "onPause", 3)
        super.onPause()
        isThisVisible = false
        isPause = true
        // Disconnects only while the meter page is open. onResume reconnects under the same
        // condition.
        if (mMeterPage != null) {
            presenter!!.disconnect2Device()
        }
    }

    override fun onDestroy() {
        FancyLogger.e(TAG, "onDestroy", 3)
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pm_history_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(view)
    }

    open fun findView(view: View) {
        // The main model is activity-scoped, while the history model below is scoped to this
        // fragment, so the meter page's live values last only as long as this fragment.
        mainViewModel = EdiViewModelProviders.of(requireActivity())
            .get(MainViewModel::class.java)
        historyLiveViewModel = EdiViewModelProviders.of(this).get(
            HistoryLiveViewModel::class.java
        )
        historyLiveViewModel!!.initValue()
        // Any non-zero value closes the meter page, and 0 is ignored.
        historyLiveViewModel!!.meterBack.observe(viewLifecycleOwner) { liveValue ->
            if (liveValue != 0) {
                removeMeterPage()
            }
        }

        // Closes the meter page first, then lets the presenter handle the location action.
        historyLiveViewModel!!.meterGoLocation.observe(viewLifecycleOwner) { liveValue ->
            if (liveValue != 0) {
                removeMeterPage()
                presenter!!.onLocationButtonClicked()
            }
        }

        // Each non-empty value starts a new background thread that asks the presenter to refresh
        // the device name. Null or empty values do nothing.
        mainViewModel.updateDevice.observe(viewLifecycleOwner) { string ->
            Thread {
                if (string != null && string.isNotEmpty()) {
                    presenter!!.updateDeviceName()
                }
            }.start()
        }
        mScrollView = view.findViewById(R.id.pm_history_scroll_view)
        mRoot = view.findViewById(R.id.pm_history_frag_lay_content)
        mChartViewRoot = view.findViewById(R.id.pm_history_chart_layout)
        mErrorView = view.findViewById(R.id.history_error_msg)
        mPm25DataView = view.findViewById(R.id.history_pm25_data_view)
        mPm10DataView = view.findViewById(R.id.history_pm10_data_view)
        mTempDataView = view.findViewById(R.id.history_temp_data_view)
        mHumiDataView = view.findViewById(R.id.history_humidity_data_view)
        pm_history_sensor_parent = view.findViewById(R.id.pm_history_sensor_parent)
        pm_history_open_data_layout = view.findViewById(R.id.pm_history_open_data_layout)
        pm_history_sensor_status_txt = view.findViewById(R.id.pm_history_sensor_status_txt)
        pm_history_open_data_txt = view.findViewById(R.id.pm_history_open_data_txt)
        mLocationButton = view.findViewById(R.id.pm_current_location_button)
        mMeterButton = view.findViewById(R.id.pm_meter_button)
        mPM25ValueText = view.findViewById(R.id.pm_history_pm25_value_text)
        mPM25SuggestText = view.findViewById(R.id.pm_history_pm25_suggest)
        mPM10ValueText = view.findViewById(R.id.pm_history_pm10_value_text)
        mPM10SuggestText = view.findViewById(R.id.pm_history_pm10_suggest)
        mTempValueText = view.findViewById(R.id.pm_history_pm_temp_text)
        mHumiValueText = view.findViewById(R.id.pm_history_pm_humi_text)

        // Built with the application context, and added to a parent only later in drawView.
        mPm25ChartView = PM25ChartView(AirBoxApplication.airBoxApplicationContext)
        mPm10ChartView = PM10ChartView(AirBoxApplication.airBoxApplicationContext)
        mTempChartView = TempChartView(AirBoxApplication.airBoxApplicationContext)
        mHumiChartView = HumidityChartView(AirBoxApplication.airBoxApplicationContext)

        // Clears names left from an earlier view so they don't count toward the three the new
        // listeners need.
        drawnCharts.clear()
        mPm25ChartView?.setOnDrawListener(CustomOnDrawListener("pm25"))
        mTempChartView?.setOnDrawListener(CustomOnDrawListener("temp"))
        mHumiChartView?.setOnDrawListener(CustomOnDrawListener("humi"))

        val mOnClickListener: View.OnClickListener = CustomOnClickListener(this)
        // set button listener
        if (isOwnDevice) {
            mMeterButton?.visibility = View.VISIBLE
            mMeterButton?.setOnClickListener(mOnClickListener)
            if (presenter!!.isTSCDevice) {
                mMeterButton?.visibility = View.GONE
            }
        } else {
            mMeterButton?.visibility = View.GONE
        }
        // The meter and location buttons share one listener, and onClick tells them apart by
        // comparing the clicked view.
        mLocationButton?.setOnClickListener(mOnClickListener)
        // Does nothing when there is no presenter.
        this.updateStatus()
    }

    /**
     * Maps adfStatus to a label: 1 gives the house-station title, 2 or 4 give the faulty title,
     * and any other value gives the normal label. For example, 3 shows the normal label.
     */
    private fun updateStatus() {
        if (presenter != null) {
            var stationStatus: String?
            stationStatus = if (presenter!!.adfStatus == 1) {
                getString(R.string.pm_house_station_title)
            } else if (presenter!!.adfStatus == 2) {
                getString(R.string.pm_faulty_station_title)
            } else if (presenter!!.adfStatus == 4) {
                getString(R.string.pm_faulty_station_title)
            } else {
                getString(R.string.normal)
            }
            pm_history_sensor_status_txt!!.text = stationStatus
            var openDataStatus: String
            // The presenter must supply a non-null ODM here, or this line throws.
            val deviceDataSetODM = presenter!!.deviceDataSetODM!!
            // The open-data row appears only for ODM values FilterData accepts. The three listed
            // ODM strings get their own labels, and any other accepted value gets the generic
            // station label.
            if (FilterData.FilterCondition.ODMisLassType(deviceDataSetODM)) {
                pm_history_open_data_layout!!.visibility = View.VISIBLE
                openDataStatus = when (deviceDataSetODM) {
                    "taiwan.tciot.most" -> getString(R.string.smart_airquality_station)
                    "taiwan.tciot.epa" -> getString(R.string.smart_airquality_station_microsensor)
                    "taiwan.tciot.chinan" -> getString(R.string.local_airquality_sensor)
                    else -> getString(R.string.lass_station)
                }
                pm_history_open_data_txt!!.text = openDataStatus
            } else {
                pm_history_open_data_layout!!.visibility = View.GONE
            }
        }
    }

    open fun showMessageDialog(message: String?) {
        // Hides any wait indicator before the dialog opens so the two don't show together.
        mainViewModel.setWaitHide()
        DialogCreator.MessageType(
            null,
            R.string.pm_connect_title,
            message,
            R.string.m_ok,
            parentFragmentManager
        )
    }

    override fun onRightButtonClicked() {
        // Cleared before the presenter runs, so wait messages requested while it handles the click
        // are not shown.
        isThisVisible = false
        presenter!!.onRightButtonClicked(currentMode)
    }

    override fun onLeftButtonClicked() {
        presenter!!.onLeftButtonClicked()
    }

    override fun onTopBarUISetting(
        rootView: FrameLayout,
        leftButton: ImageButton,
        rightButton: ImageButton,
        textView: TextView
    ) {
        // Kept so updateTopBarButtonView can change this button's icon later. It must be set
        // before initTopBarButtonView runs below.
        this.rightButton = rightButton
        isThisVisible = true
        // History is requested each time the top bar is set up for this page, so every return to
        // the page fetches it again.
        presenter!!.historyData()
        leftButton.setImageResource(R.drawable.pm_left_button_back)
        leftButton.visibility = View.VISIBLE
        // The icon depends on whether the device is added and on the mode from the arguments.
        initTopBarButtonView(presenter!!.isDeviceAdded, currentMode)
        rightButton.visibility = View.VISIBLE
        textView.text = presenter!!.deviceName
    }

    override fun removeTopBarUIChanger() {
        isThisVisible = false
    }

    override fun onBottomBarUISetting(root: View, ids: IntArray) {
        // Hides the whole bottom bar while this page shows.
        root.visibility = View.GONE
    }

    /** Device results from LifeService, handed to the presenter (main thread). */
    override fun onLifeCallback(strDUID: String?, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int) {
        // Results that arrive before a presenter is set are dropped.
        presenter?.onLifeCallback(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn)
    }

    override fun toString(): String {
        return "History"
    }

    /**
     * All three getters read arguments set by newInstance. arguments!! throws if those were never
     * set.
     */
    val fromPage: Int
        get() = arguments!!.getInt("from")
    private val currentMode: Int
        get() = arguments!!.getInt("mode")
    private val isOwnDevice: Boolean
        get() = arguments!!.getBoolean("isown")

    // Show PM history error view and hide chart view.
    fun showErrorView() {
        // The view changes are posted to historyHandler rather than made on the caller's thread.
        historyHandler.post {
            mChartViewRoot!!.visibility = View.GONE
            mErrorView!!.visibility = View.VISIBLE
            pm_history_sensor_parent!!.visibility = View.GONE
        }
    }

    fun showWaitingPage(message: String?) {
        // The wait message shows only while the page is marked visible and the message is
        // non-null.
        if (isThisVisible && requireActivity() != null && message != null) {
            mainViewModel.showWaitMessage(message)
        }
    }

    /**
     * Each PM value is turned into a level, and that level sets both the text color and the
     * suggestion text. Temperature and humidity are shown as plain numbers.
     */
    fun updateInformationView(deviceDataSet: DeviceDataSet?) {
        if (requireActivity() != null && deviceDataSet != null) {
            val pm25Level = PM25Helper.pm25ValueTolLevel(deviceDataSet.devicePM25)
            mPM25ValueText!!.text = deviceDataSet.devicePM25.toString()
            mPM25ValueText!!.setTextColor(PM25Helper.getPMTextColor(pm25Level))
            mPM25SuggestText!!.text = PM25Helper.getSuggestPM25LevelText(pm25Level)
            mPM25SuggestText!!.setTextColor(PM25Helper.getPMTextColor(pm25Level))

            val pm10Level = PM25Helper.pm10ValueTolLevel(deviceDataSet.devicePM10)
            mPM10ValueText!!.text = deviceDataSet.devicePM10.toString()
            mPM10ValueText!!.setTextColor(PM25Helper.getPMTextColor(pm10Level))
            mPM10SuggestText!!.text = PM25Helper.getSuggestPM25LevelText(pm10Level)
            mPM10SuggestText!!.setTextColor(PM25Helper.getPMTextColor(pm10Level))

            mTempValueText!!.text = deviceDataSet.deviceTemperature.toString()
            mHumiValueText!!.text = deviceDataSet.deviceHumidity.toString()
        }
    }

    // Set the right button icon for the given icon type.
    open fun updateTopBarButtonView(type: Int) {
        // Runs on the UI thread. requireActivity throws if the fragment is detached.
        requireActivity().runOnUiThread {
            // A type outside the three icon constants leaves the icon unchanged.
            when (type) {
                UNADDED_ICON -> {
                    rightButton!!.setImageResource(R.drawable.pm_right_button_add)
                }
                ADDED_ICON -> {
                    rightButton!!.setImageResource(R.drawable.pm_right_button_remove)
                }
                SETTING_ICON -> {
                    rightButton!!.setImageResource(R.drawable.pm_right_button_setting)
                }
            }
        }
    }

    fun showToast() {
        historyHandler.post {
            val toast = Toast.makeText(
                AirBoxApplication.airBoxApplicationContext,
                AirBoxApplication.airBoxApplicationContext.getString(R.string.pm_add_to_favorites),
                Toast.LENGTH_SHORT
            )
            // The toast sits at the top, offset 150dp downward after conversion to pixels for the
            // current display.
            toast.setGravity(
                Gravity.TOP,
                0,
                DisplayUtils.convertDpToPixel(
                    150f,
                    AirBoxApplication.airBoxApplicationContext
                )
            )
            toast.show()
        }
    }

    /**
     * An added device in EDIT_MODE gets the setting icon. An added device in any other mode gets
     * ADDED_ICON, which shows the remove drawable. A device that isn't added gets the add icon
     * whatever the mode.
     */
    private fun initTopBarButtonView(isDeviceAdded: Boolean, mode: Int) {
        if (isDeviceAdded) {
            if (mode == EDIT_MODE) {
                updateTopBarButtonView(SETTING_ICON)
            } else {
                updateTopBarButtonView(ADDED_ICON)
            }
        } else {
            updateTopBarButtonView(UNADDED_ICON)
        }
    }

    open fun drawView(historyDataSet: HistoryDataSet?) {
        // Each branch detaches the frame's children before addView. Android refuses to add a view
        // that already has a parent, and the same chart view is added again on every redraw.
        historyHandler.post {
            // Data types: 0 = PM2.5, 1 = PM10, 2 = temperature, 3 = humidity
            when (historyDataSet?.type) {
                0 -> {
                    mPm25DataView!!.removeAllViews()
                    mPm25DataView!!.addView(mPm25ChartView)
                    mPm25DataView!!.visibility = View.VISIBLE
                    // Parameters are set after the chart is attached. Types 0, 2 and 3 feed the
                    // listener that reveals the chart layout.
                    mPm25ChartView!!.setParameters(historyDataSet)
                }
                1 -> {
                    mPm10DataView!!.removeAllViews()
                    mPm10DataView!!.addView(mPm10ChartView)
                    mPm10DataView!!.visibility = View.VISIBLE
                    mPm10ChartView!!.setParameters(historyDataSet)
                }
                2 -> {
                    mTempDataView!!.removeAllViews()
                    mTempDataView!!.addView(mTempChartView)
                    mTempDataView!!.visibility = View.VISIBLE
                    mTempChartView!!.setParameters(historyDataSet)
                }
                3 -> {
                    mHumiDataView!!.removeAllViews()
                    mHumiDataView!!.addView(mHumiChartView)
                    mHumiDataView!!.visibility = View.VISIBLE
                    mHumiChartView!!.setParameters(historyDataSet)
                }
                else -> {
                }
            }
        }
    }

    open fun updateStatusView(deviceInfoData: DeviceInfoData?, deviceName: String?) {
        // Updates are dropped when the meter page is closed or the info is null.
        historyHandler.post {
            if (mMeterPage != null) {
                if (deviceInfoData != null) {
                    mMeterPage!!.updateView(deviceInfoData, deviceName)
                }
            }
        }
    }

    /**
     * Add the [MeterPage] view.
     */
    private fun addMeterPage() {
        // Scrolling stays disabled while the overlay is shown, and removeMeterPage turns it back
        // on.
        mScrollView!!.setScrollEnabled(false)
        if (activity != null) {
            // The page goes on top of the root frame. The presenter is told it was added before
            // the connection starts.
            mMeterPage = MeterPage(activity, historyLiveViewModel)
            mRoot!!.addView(mMeterPage)
            presenter!!.meterPageAdded()
            presenter!!.connectToDevice()
        }
    }

    /**
     * Does nothing if no page is open. Setting the page to null afterward makes the next
     * meter-button click add a new page.
     */
    open fun removeMeterPage() {
        if (mMeterPage != null) {
            mScrollView!!.setScrollEnabled(true)
            presenter!!.shutDownAirBoxRemoter()
            mRoot!!.removeView(mMeterPage)
            mMeterPage = null
        }
    }

    override fun removeBottomBarUIChanger() {}

    /**
     * A Custom [View.OnClickListener] class.
     */
    private class CustomOnClickListener(reference: HistoryFragment) : View.OnClickListener {
        private val instance: HistoryFragment?

        init {
            val weakReference = WeakReference(reference)
            instance = weakReference.get()
        }

        /**
         * The meter button toggles the overlay: with no page it adds one, otherwise it removes it.
         */
        override fun onClick(v: View) {
            if (v == instance!!.mMeterButton) {
                if (instance.mMeterPage == null) {
                    instance.addMeterPage()
                } else {
                    instance.removeMeterPage()
                }
            } else if (v == instance.mLocationButton) {
                instance.presenter!!.onLocationButtonClicked()
            }
        }
    }

    /**
     * Adds no message handling of its own. The fragment uses it only through post.
     */
    class HistoryHandler(reference: HistoryFragment?) : BaseHandler<HistoryFragment?>(reference) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    companion object {
        private const val TAG = "HistoryFragment"

        // The right button can show add, remove and setting icons.
        const val UNADDED_ICON = 0
        const val ADDED_ICON = 1
        const val SETTING_ICON = 2

        /**
         * The "mode" argument holds one of these. EDIT_MODE with an added device selects the
         * setting icon.
         */
        const val NORMAL_MODE = 0
        const val EDIT_MODE = 1

        // Page the fragment was opened from.
        const val FROM_WHOLE_LIST = 0
        const val FROM_FAV_LIST = 1

        // Each fragment gets its own presenter.
        fun newInstance(
            fromPage: Int,
            mode: Int,
            deviceDataSet: DeviceDataSet,
            lifeAPI: LifeService?,
            customViewPager: CustomViewPager?
        ): HistoryFragment {
            // lifeAPI and customViewPager must be non-null, or the !! below throws.
            val fragment = HistoryFragment()
            // Both the model and the "isown" flag are built from the clone rather than the
            // deviceDataSet passed in.
            val tempDeviceDataSet = deviceDataSet.clone() as DeviceDataSet
            val model = HistoryFragmentModel(tempDeviceDataSet, lifeAPI!!, customViewPager!!)
            fragment.presenter = HistoryFragmentPresenter(fragment, model)
            val args = Bundle()
            // These keys must match the ones read by isOwnDevice, fromPage and currentMode.
            args.putBoolean("isown", tempDeviceDataSet.isOwnDevice)
            args.putInt("from", fromPage)
            args.putInt("mode", mode)
            fragment.arguments = args
            return fragment
        }
    }
}

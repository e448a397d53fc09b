/*
 * Shows one air-quality device's current readings and its history charts on a single screen, and
 * reacts to top bar, dialog and device-service callbacks. Creation goes through newInstance, which
 * attaches a presenter. The lifecycle methods use that presenter to connect when the top bar is
 * set up and on each return from pause, and to disconnect on every pause. Current readings come
 * either from the DeviceDataSet snapshot at view creation or later as DeviceInfoData, and both
 * paths fill the same text views and then build a worst-level summary across PM2.5, CO2, HCHO and
 * TVOC. History arrives per sensor type through drawView, which places a prebuilt chart into its
 * frame; tapping a reading row opens an info dialog that onDialogShow fills by its tag.
 */
package com.garmetra.airbox.main.v2.device.hitsory_v2

import android.app.Dialog
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.v2.AirQualityInfoAdapter
import com.garmetra.airbox.main.v2.AirQualityInfoDataSet
import com.garmetra.airbox.main.v2.DefaultInfoAdapter
import com.garmetra.airbox.main.v2.InfoDataSet
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.dataset.CustomConstants
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.data.DeviceInfoData
import com.garmetra.airbox.main.v2.device.hitsory_v2.data.CO2QualityData
import com.garmetra.airbox.main.v2.device.hitsory_v2.data.HCHOQualityData
import com.garmetra.airbox.main.v2.device.hitsory_v2.data.PM10QualityData
import com.garmetra.airbox.main.v2.device.hitsory_v2.data.PM25QualityData
import com.garmetra.airbox.main.v2.device.hitsory_v2.data.TVOCQualityData
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.utils.TimeUtils
import com.garmetra.airbox.main.v2.widget.chart.CO2ChartView
import com.garmetra.airbox.main.v2.widget.chart.HCHOChartView
import com.garmetra.airbox.main.v2.widget.chart.HumidityChartView
import com.garmetra.airbox.main.v2.widget.chart.PM10ChartView
import com.garmetra.airbox.main.v2.widget.chart.PM25ChartView
import com.garmetra.airbox.main.v2.widget.chart.TVOCChartView
import com.garmetra.airbox.main.v2.widget.chart.TempChartView
import com.garmetra.airbox.main.v2.widget.chart.base.BaseLineChartView
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.animation.AnimationFactory
import com.garmetra.airbox.tools.animation.AnimationManager
import com.garmetra.airbox.tools.animation.BaseAnimation
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import com.garmetra.airbox.tools.handler.BaseHandler

import java.lang.ref.WeakReference
import java.util.PriorityQueue

/**
 * Acts as its own listener for custom dialogs, the top bar and the bottom bar, and as the
 * LifeService callback, so all of those events land on this one instance and most are forwarded to
 * the presenter.
 */
class HistoryV2Fragment : Fragment(),
        CustomDialogFragment.CustomDialogInterface.onShowListener,
        CustomDialogFragment.CustomDialogInterface.onClickListener,
        CustomDialogFragment.CustomDialogInterface.onDismissListener,
        TopBarFragment.ITopBarInterface.OnClickListener,
        BottomBarFragment.IBottomBarInterface.UIChanger,
        TopBarFragment.ITopBarInterface.UIChanger, LifeService.LifeCallback {
    /**
     * Assigned by newInstance right after construction. onResume, onPause, findView and the top
     * bar callbacks dereference it with !!, so a fragment built any other way must set it before
     * its view is created.
     */
    var presenter: IHistoryV2Contract.IHistoryV2FragmentPresenter? = null
    /**
     * Empty containers from the layout; drawView swaps the matching chart view into one of these
     * seven frames and makes it visible.
     */
    private var pm10DataView: FrameLayout? = null
    private var pm25DataView: FrameLayout? = null
    private var humiDataView: FrameLayout? = null
    private var tempDataView: FrameLayout? = null
    private var co2DataView: FrameLayout? = null
    private var hchoDataView: FrameLayout? = null
    private var tvocDataView: FrameLayout? = null

    /**
     * Set in findView, so hideWaitingPage and showMessageDialog only work once the view has been
     * created.
     */
    private var mainViewModel: MainViewModel? = null

    /**
     * Created in onCreate. drawView and updateStatusViewFromDeviceInfoData post their UI work to
     * it, so both need onCreate to have run first.
     */
    private var customHandler: CustomHandler? = null
    /**
     * Built lazily on the first summary and then reused for every later priority queue.
     */
    private var comparator: CustomComparator? = null

    /**
     * Built in code in findChartView rather than found in the layout, and kept across updates;
     * drawView re-parents the same instance on each call.
     */
    private var pm10ChartView: PM10ChartView? = null
    private var pm25ChartView: PM25ChartView? = null
    private var tempChartView: TempChartView? = null
    private var humiChartView: HumidityChartView? = null
    private var co2ChartView: CO2ChartView? = null
    private var hchoChartView: HCHOChartView? = null
    private var tvocChartView: TVOCChartView? = null

    /**
     * Summary header: background, face/level image and status sentence. They are set from the
     * PM2.5 level first and then overwritten with the worst level across four pollutants.
     */
    private var airQualityRootView: RelativeLayout? = null
    private var airQualityLevelImage: ImageView? = null
    private var airQualityStatusText: TextView? = null


    /**
     * Each *LayRoot row is clickable. CustomOnClickListener matches the clicked view against these
     * fields by identity to pick which info dialog to open.
     */
    private var pm25LayRoot : LinearLayout? = null
    private var pm25ValueText: TextView? = null
    private var pm25QualityText: TextView? = null

    private var pm10LayRoot : LinearLayout? = null
    private var pm10ValueText: TextView? = null
    private var pm10QualityText: TextView? = null

    /**
     * Temperature and humidity have only a value text: there is no quality label, no colouring and
     * no click handler.
     */
    private var tempValueText: TextView? = null
    private var humiValueText: TextView? = null

    private var co2LayRoot : LinearLayout? = null
    private var co2ValueText: TextView? = null
    private var co2QualityText: TextView? = null

    private var hchoLayRoot : LinearLayout? = null
    private var hchoValueText: TextView? = null
    private var hchoQualityText: TextView? = null

    private var tvocLayRoot : LinearLayout? = null
    private var tvocValueText: TextView? = null
    private var tvocQualityText: TextView? = null

    /**
     * Shows the time of the last refresh, taken from TimeUtils when the view is filled rather than
     * from the device data.
     */
    private var timeValueText: TextView? = null

    /**
     * False until the first onPause, so the first onResume does not connect; the first connection
     * comes from onTopBarUISetting instead.
     */
    private var isPause = false
    /**
     * Stops showMessageDialog from stacking dialogs. It is set when a message dialog is shown and
     * cleared in onDialogDismiss.
     */
    private var dialogShowing:Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The handler exists before any view, so posts from presenter callbacks made between
        // onCreate and onViewCreated would still run, but they would find the view fields null.
        customHandler = CustomHandler(this)
    }


    override fun onResume() {
        super.onResume()
        // Only a resume that follows a pause reconnects; the matching disconnect is in onPause.
        if(isPause){
            presenter!!.connect2Device()
        }
        isPause = false
    }

    override fun onPause() {
        super.onPause()
        isPause = true
        // Disconnects on every pause, which leaves isPause set so the next onResume reconnects.
        presenter!!.disconnect2Device()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.pm_history_v2_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        findView(view)
    }

    fun findView(view: View) {
        // The view model is requested with the hosting activity as owner, so it is the same
        // instance other parts of that activity get for MainViewModel.
        this.mainViewModel = EdiViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)

        // All view lookups must finish before the status update below, which dereferences these
        // fields with !!.
        findAirQualityView(view)
        findInformationView(view)
        findChartView(view)

        // Fills the screen at once from the presenter's DeviceDataSet; a null data set leaves the
        // layout's default texts in place until live data arrives.
        updateStatusViewFromDeviceDataSet(presenter!!.getDeviceDataSet())
    }

    private fun findAirQualityView(view: View) {
        this.airQualityRootView = view.findViewById(R.id.pm_history_v2_air_quality_layout)
        this.airQualityLevelImage = view.findViewById(R.id.pm_history_v2_current_pm25_img)
        this.airQualityStatusText = view.findViewById(R.id.pm_history_v2_current_air_quality_txt)
        this.timeValueText = view.findViewById(R.id.pm_history_v2_current_time_value_txt)
    }

    private fun findInformationView(view: View) {
        this.pm25LayRoot = view.findViewById<LinearLayout>(R.id.pm_history_v2_pm25_lay_root)
        this.pm25ValueText = view.findViewById(R.id.pm_history_v2_current_pm25_txt)
        this.pm25QualityText = view.findViewById(R.id.pm_history_v2_current_pm25_quality_txt)

        this.pm10LayRoot = view.findViewById<LinearLayout>(R.id.pm_history_v2_pm10_lay_root)
        this.pm10ValueText = view.findViewById(R.id.pm_history_v2_current_pm10_txt)
        this.pm10QualityText = view.findViewById(R.id.pm_history_v2_current_pm10_quality_txt)

        this.tempValueText = view.findViewById(R.id.pm_history_v2_current_temp_txt)
        this.humiValueText = view.findViewById(R.id.pm_history_v2_current_humi_txt)

        this.co2LayRoot = view.findViewById<LinearLayout>(R.id.pm_history_v2_co2_lay_root)

        this.co2ValueText = view.findViewById(R.id.pm_history_v2_current_co2_txt)
        this.co2QualityText = view.findViewById(R.id.pm_history_v2_current_co2_quality_txt)

        this.hchoLayRoot = view.findViewById<LinearLayout>(R.id.pm_history_v2_hcho_lay_root)

        this.hchoValueText = view.findViewById(R.id.pm_history_v2_current_hcho_txt)
        this.hchoQualityText = view.findViewById(R.id.pm_history_v2_current_hcho_quality_txt)

        this.tvocLayRoot = view.findViewById<LinearLayout>(R.id.pm_history_v2_tvoc_lay_root)
        this.tvocValueText = view.findViewById(R.id.pm_history_v2_current_tvoc_txt)
        this.tvocQualityText = view.findViewById(R.id.pm_history_v2_current_tvoc_quality_txt)


        // One listener instance serves all five rows and tells them apart by comparing the clicked
        // view. Temperature and humidity rows get no listener.
        val customOnClickListener = CustomOnClickListener(this)

        this.pm25LayRoot?.setOnClickListener(customOnClickListener)
        this.pm10LayRoot?.setOnClickListener(customOnClickListener)
        this.co2LayRoot?.setOnClickListener(customOnClickListener)
        this.hchoLayRoot?.setOnClickListener(customOnClickListener)
        this.tvocLayRoot?.setOnClickListener(customOnClickListener)

    }

    private fun findChartView(view: View) {
        this.pm25DataView = view.findViewById(R.id.history_v2_pm25_data_view)
        this.pm10DataView = view.findViewById(R.id.history_v2_pm10_data_view)
        this.tempDataView = view.findViewById(R.id.history_v2_temp_data_view)
        this.humiDataView = view.findViewById(R.id.history_v2_humidity_data_view)
        this.co2DataView = view.findViewById(R.id.history_v2_co2_data_view)
        this.hchoDataView = view.findViewById(R.id.history_v2_hcho_data_view)
        this.tvocDataView = view.findViewById(R.id.history_v2_tvoc_data_view)

        // Charts are created with the application context, not the activity, and are attached to
        // their frames only when drawView runs.
        this.pm25ChartView = PM25ChartView(AirBoxApplication.getAirBoxApplicationContext())
        this.pm10ChartView = PM10ChartView(AirBoxApplication.getAirBoxApplicationContext())
        this.tempChartView = TempChartView(AirBoxApplication.getAirBoxApplicationContext())
        this.humiChartView = HumidityChartView(AirBoxApplication.getAirBoxApplicationContext())
        this.co2ChartView = CO2ChartView(AirBoxApplication.getAirBoxApplicationContext())
        this.hchoChartView = HCHOChartView(AirBoxApplication.getAirBoxApplicationContext())
        this.tvocChartView = TVOCChartView(AirBoxApplication.getAirBoxApplicationContext())

        // One shared listener so draws of all charts are counted together.
        val customOnDrawListener = CustomOnDrawListener(this)
        this.pm25ChartView!!.setOnDrawListener(customOnDrawListener)
        this.pm10ChartView!!.setOnDrawListener(customOnDrawListener)
        this.tempChartView!!.setOnDrawListener(customOnDrawListener)
        this.humiChartView!!.setOnDrawListener(customOnDrawListener)
        this.co2ChartView!!.setOnDrawListener(customOnDrawListener)
        this.hchoChartView!!.setOnDrawListener(customOnDrawListener)
        this.tvocChartView!!.setOnDrawListener(customOnDrawListener)
    }

    /**
     * The waiting page is hidden even when a dialog is already up and this message is dropped.
     * dialogShowing stays true until onDialogDismiss gets a non-null tag.
     */
    fun showMessageDialog(message: String?) {
        hideWaitingPage()

        if(!dialogShowing) {
            dialogShowing = true
            DialogCreator.MessageType(this,
                    R.string.pm_connect_title,
                    message,
                    R.string.m_ok,
                    parentFragmentManager)
        }
    }

    /**
     * Nothing is registered with the bottom bar, so there is nothing to remove.
     */
    override fun removeBottomBarUIChanger() {

    }

    override fun onLeftButtonClicked() {
        presenter!!.onLeftButtonClicked()
    }

    override fun onRightButtonClicked() {
        presenter!!.onRightButtonClicked()
    }

    override fun removeTopBarUIChanger() {

    }

    /**
     * Called by the top bar when it lays out this page. This is where the first device connection
     * starts, before the buttons are set. Both button images use fixed integer resource values,
     * and the title comes from the presenter's device name.
     */
    override fun onTopBarUISetting(
            root: FrameLayout,
            leftButton: ImageButton,
            rightButton: ImageButton,
            textView: TextView
    ) {
        presenter!!.connect2Device()

        leftButton.setImageResource(2131230880)
        leftButton.visibility = View.VISIBLE

        rightButton.setImageResource(2131231067)
        rightButton.visibility = View.VISIBLE

        textView.text = presenter!!.getDeviceName()
    }

    override fun onBottomBarUISetting(
            root: View,
            ids: IntArray
    ) {
        // This page hides the bottom bar entirely, and ids is not read.
        root.visibility = View.GONE
    }


    /**
     * Synchronous variant used at view creation. A null data set returns at once and leaves every
     * view untouched. Each pollutant value is wrapped in its QualityData type, which supplies the
     * display text, status label, label colour and level used below.
     */
    private fun updateStatusViewFromDeviceDataSet(deviceDataSet: DeviceDataSet?) {
        deviceDataSet ?: return

        val pm25QualityData = PM25QualityData(deviceDataSet.devicePM25)
        val pm10QualityData = PM10QualityData(deviceDataSet.devicePM10)
        // CO2 and TVOC are whole numbers, passed as the Float those constructors take.
        val co2QualityData = CO2QualityData(deviceDataSet.deviceCO2.toInt().toFloat())
        // HCHO skips the toInt step, so its fractional part reaches HCHOQualityData unchanged.
        val hchoQualityData = HCHOQualityData(deviceDataSet.deviceHCHO.toFloat())
        val tvocQualityData = TVOCQualityData(deviceDataSet.deviceTVOC.toInt().toFloat())

        // The background and face image set from the PM2.5 level here are replaced at the end by
        // updateQualityTextView, which uses the worst of the four levels.
        val pm25Status = PM25Helper.pm25ValueTolLevel(pm25QualityData.value!!)
        airQualityRootView!!.background =
                AirBoxApplication.getAirBoxApplicationContext().resources.getDrawable(
                        PM25Helper.getSuggestAirQualityBackground(pm25Status)
                )

        val faceImage = PM25Helper.getFaceImage(pm25Status)
        airQualityLevelImage!!.setImageResource(faceImage)

        this.timeValueText!!.text = TimeUtils.getCurrentTime(true)

        // Temperature and humidity are shown with toString, with no rounding or unit added here.
        this.tempValueText!!.text = deviceDataSet.deviceTemperature.toString()
        this.humiValueText!!.text = deviceDataSet.deviceHumidity.toString()


        this.pm25ValueText!!.text = pm25QualityData.displayValueImp
        this.pm25ValueText!!.setTextColor(PM25Helper.getPMTextColor(pm25Status))
        this.pm25QualityText!!.text = pm25QualityData.qualityStatus
        this.pm25QualityText!!.setTextColor(pm25QualityData.qualityTextColor)

        this.pm10ValueText!!.text = pm10QualityData.displayValueImp
        // The PM10 value colour comes from PM25Helper's PM10 level table applied to the raw
        // devicePM10, while the label colour comes from PM10QualityData.
        this.pm10ValueText!!.setTextColor(PM25Helper.getPMTextColor(PM25Helper.pm10ValueTolLevel(deviceDataSet.devicePM10)))
        this.pm10QualityText!!.text = pm10QualityData.qualityStatus
        this.pm10QualityText!!.setTextColor(pm10QualityData.qualityTextColor)

        // CO2, HCHO and TVOC value texts keep their layout colour; only their quality labels are
        // coloured.
        this.co2ValueText!!.text = co2QualityData.displayValueImp
        this.co2QualityText!!.text = co2QualityData.qualityStatus
        this.co2QualityText!!.setTextColor(co2QualityData.qualityTextColor)

        hchoValueText!!.text = hchoQualityData.displayValueImp
        hchoQualityText!!.text = hchoQualityData.qualityStatus
        hchoQualityText!!.setTextColor(hchoQualityData.qualityTextColor)

        tvocValueText!!.text = tvocQualityData.displayValueImp
        tvocQualityText!!.text = tvocQualityData.qualityStatus
        tvocQualityText!!.setTextColor(tvocQualityData.qualityTextColor)

        // PM10 is not passed here, so it never affects the summary sentence, image or background.
        updateQualityTextView(
                pm25QualityData,
                co2QualityData,
                hchoQualityData,
                tvocQualityData
        )
    }

    /**
     * Live-data variant. The body is posted to customHandler, so callers on any thread get their
     * view changes run on the handler's looper. data, its statusData and pM25Value must be
     * non-null, or the posted block throws at the first !!.
     */
    fun updateStatusViewFromDeviceInfoData(
            data: DeviceInfoData?,
            deviceName: String?
    ){
        customHandler!!.post{
            val pm25QualityData =
                    PM25QualityData(data?.statusData?.pM25Value!!)
            val pm10QualityData =
                    PM10QualityData(data!!.statusData.pM10Value?.toFloatOrNull()?.toInt() ?: 0)
            val coQualityData = CO2QualityData(data?.statusData!!.co2.toInt().toFloat())
            val co2QualityData = CO2QualityData(data!!.statusData!!.co2!!.toInt().toFloat())
            val hchoQualityData = HCHOQualityData(data!!.statusData!!.hcho.toFloat())
            val tvocQualityData = TVOCQualityData(data!!.statusData!!.tvoc.toInt().toFloat())

            val pm25Status = PM25Helper.pm25ValueTolLevel(pm25QualityData.value!!)
            airQualityRootView!!.background =
                    AirBoxApplication.getAirBoxApplicationContext().resources.getDrawable(
                            PM25Helper.getSuggestAirQualityBackground(pm25Status)
                    )

            val faceImage = PM25Helper.getFaceImage(pm25Status)
            airQualityLevelImage!!.setImageResource(faceImage)

            this.timeValueText!!.text = TimeUtils.getCurrentTime(true)

            // Temperature is assigned as it comes from statusData, while moisture goes through
            // toString.
            this.tempValueText!!.text = data?.statusData?.temperature
            this.humiValueText!!.text = data?.statusData?.moisture.toString()

            this.pm25ValueText!!.text = pm25QualityData.displayValueImp
            this.pm25ValueText!!.setTextColor(PM25Helper.getPMTextColor(pm25Status))
            this.pm25QualityText!!.text = pm25QualityData.qualityStatus
            this.pm25QualityText!!.setTextColor(pm25QualityData.qualityTextColor)

            this.pm10ValueText!!.text = pm10QualityData.displayValueImp
            // The PM10 level here is taken from the parsed value held by pm10QualityData, since
            // the raw field is text.
            this.pm10ValueText!!.setTextColor(PM25Helper.getPMTextColor(PM25Helper.pm10ValueTolLevel(pm10QualityData.value!!.toInt())))
            this.pm10QualityText!!.text = pm10QualityData.qualityStatus
            this.pm10QualityText!!.setTextColor(pm10QualityData.qualityTextColor)

            this.co2ValueText!!.text = co2QualityData.displayValueImp
            this.co2QualityText!!.text = co2QualityData.qualityStatus
            this.co2QualityText!!.setTextColor(co2QualityData.qualityTextColor)

            hchoValueText!!.text = hchoQualityData.displayValueImp
            hchoQualityText!!.text = hchoQualityData.qualityStatus
            hchoQualityText!!.setTextColor(hchoQualityData.qualityTextColor)

            tvocValueText!!.text = tvocQualityData.displayValueImp
            tvocQualityText!!.text = tvocQualityData.qualityStatus
            tvocQualityText!!.setTextColor(tvocQualityData.qualityTextColor)

            // Same worst-level summary as the DeviceDataSet path, again without PM10.
            updateQualityTextView(
                    pm25QualityData,
                    co2QualityData,
                    hchoQualityData,
                    tvocQualityData
            )
        }
    }

    /**
     * Finds the highest quality level among four pollutants and writes a sentence naming every
     * pollutant at that level. For levels 1, 2, 0 and 2 (PM2.5, CO2, HCHO, TVOC) the maximum is 2,
     * so the text is the CO2 title, ", ", the TVOC title, the concentration string and the status
     * for level 2. If all four are 0, a single fixed string is shown instead.
     */
    private fun updateQualityTextView(
            pm25QualityData: PM25QualityData,
            co2QualityData: CO2QualityData,
            hchoQualityData: HCHOQualityData,
            tvocQualityData: TVOCQualityData
    ) {
        // Kept in a field so repeated updates reuse one comparator instance.
        if (comparator == null)
            comparator = CustomComparator()

        // Capacity 4 matches the four offers below. With the descending comparator, the head is
        // the largest level.
        val qualityLevelQueue = PriorityQueue<Int>(
                4,
                comparator
        )
        qualityLevelQueue.offer(pm25QualityData.qualityLevel)
        qualityLevelQueue.offer(co2QualityData.qualityLevel)
        qualityLevelQueue.offer(hchoQualityData.qualityLevel)
        qualityLevelQueue.offer(tvocQualityData.qualityLevel)

        // peek is never null here because four values were just offered, so the later !! on
        // maxQualityLevel holds.
        val maxQualityLevel: Int? = qualityLevelQueue.peek()

        if (maxQualityLevel == 0) {
            airQualityStatusText!!.text = getString(R.string.pm_quality_level_one_string)
        } else {
            // true means no title has been written yet. Each match sets it to false so later
            // titles get a ", " before them: PM2.5 only gives "A", PM2.5 and HCHO give "A, C".
            var addComma = true
            val strBuilder = StringBuilder()

            if (pm25QualityData.qualityLevel == maxQualityLevel) {
                strBuilder.append(pm25QualityData.qualityTitleImp)
                addComma = false
            }
            if (co2QualityData.qualityLevel == maxQualityLevel) {
                if (!addComma) strBuilder.append(", ")
                strBuilder.append(co2QualityData.qualityTitleImp)
                addComma = false
            }
            if (hchoQualityData.qualityLevel == maxQualityLevel) {
                if (!addComma) strBuilder.append(", ")
                strBuilder.append(hchoQualityData.qualityTitleImp)
                addComma = false
            }
            if (tvocQualityData.qualityLevel == maxQualityLevel) {
                if (!addComma) strBuilder.append(", ")
                strBuilder.append(tvocQualityData.qualityTitleImp)
            }
            // The concentration string follows the last title directly, then one space, then the
            // status word for the level.
            strBuilder.append(AirBoxApplication.getAirBoxApplicationContext().getString(R.string.pm_quality_concentration) + " ")
            strBuilder.append(PM25Helper.getStatusString(maxQualityLevel!!))

            airQualityStatusText!!.text = strBuilder.toString()
        }

        // Image and background now follow the worst level, replacing the PM2.5-only values the
        // caller set.
        airQualityLevelImage!!.setImageResource(PM25Helper.getSuggestAirQualityLevelImage(maxQualityLevel!!))
        airQualityRootView!!.background =
                AirBoxApplication.getAirBoxApplicationContext().resources.getDrawable(
                        PM25Helper.getSuggestAirQualityBackground(maxQualityLevel)
                )
    }

    /**
     * Routes one history data set to its chart by type: 0 PM2.5, 1 PM10, 2 temperature, 3
     * humidity, 4 CO2, 5 HCHO, 6 TVOC. A null data set or any other type does nothing. The work is
     * posted to customHandler, so this may be called off the main thread.
     */
    fun drawView(historyDataSet: HistoryV2DataSet?) {
        customHandler!!.post {
            when (historyDataSet?.type) {
                0 -> {
                    // A view can have only one parent. Clearing the frame first detaches the chart
                    // from an earlier call, so addView does not fail with the view already having
                    // a parent.
                    this.pm25DataView!!.removeAllViews()
                    this.pm25DataView!!.addView(this.pm25ChartView)
                    this.pm25DataView!!.visibility = View.VISIBLE
                    // Data is handed over after the chart is attached and visible; drawing it
                    // later reports to the shared CustomOnDrawListener.
                    this.pm25ChartView!!.setParameters(historyDataSet)
                }
                1 -> {
                    this.pm10DataView!!.removeAllViews()
                    this.pm10DataView!!.addView(this.pm10ChartView)
                    this.pm10DataView!!.visibility = View.VISIBLE
                    this.pm10ChartView!!.setParameters(historyDataSet)
                }
                2 -> {
                    this.tempDataView!!.removeAllViews()
                    this.tempDataView!!.addView(this.tempChartView)
                    this.tempDataView!!.visibility = View.VISIBLE
                    this.tempChartView!!.setParameters(historyDataSet)
                }
                3 -> {
                    this.humiDataView!!.removeAllViews()
                    this.humiDataView!!.addView(this.humiChartView)
                    this.humiDataView!!.visibility = View.VISIBLE
                    this.humiChartView!!.setParameters(historyDataSet)
                }
                4 -> {
                    this.co2DataView!!.removeAllViews()
                    this.co2DataView!!.addView(this.co2ChartView)
                    this.co2DataView!!.visibility = View.VISIBLE
                    this.co2ChartView!!.setParameters(historyDataSet)
                }
                5 -> {
                    this.hchoDataView!!.removeAllViews()
                    this.hchoDataView!!.addView(this.hchoChartView)
                    this.hchoDataView!!.visibility = View.VISIBLE
                    this.hchoChartView!!.setParameters(historyDataSet)
                }
                6 -> {
                    this.tvocDataView!!.removeAllViews()
                    this.tvocDataView!!.addView(this.tvocChartView)
                    this.tvocDataView!!.visibility = View.VISIBLE
                    this.tvocChartView!!.setParameters(historyDataSet)
                }
            }
        }
    }

    fun hideWaitingPage() {
        // Needs findView to have set mainViewModel; calling this before the view exists throws.
        this.mainViewModel!!.setWaitHide()
    }

    /**
     * Fills an info dialog once it is shown. The tag is the companion constant chosen in
     * CustomOnClickListener; unknown tags, including the message dialog's, are ignored. For known
     * tags the dialog must be non-null.
     */
    override fun onDialogShow(tag: String?, dialog: Dialog?) {
        when (tag) {
            PM25_INFO -> {
                initPM25InfoView(dialog!!)
            }
            PM10_INFO -> {
                initPM10InfoView(dialog!!)
            }
            CO2_INFO -> {
                initCO2InfoView(dialog!!)
            }
            HCHO_INFO -> {
                initHCHOInfoView(dialog!!)
            }
            TVOC_INFO -> {
                initTVOCInfoView(dialog!!)
            }
        }
    }

    /**
     * No dialog button actions are handled here; info dialogs close through their own cancel
     * button.
     */
    override fun onDialogButtonClick(
            tag: String?,
            dialog: Dialog?,
            which: Int
    ) {

    }


    /**
     * Five rows: a default-built first entry, then four entries whose arguments go to
     * DefaultInfoAdapter together with the TW_PM25_LEVEL_VALUE table. Only that table differs from
     * the PM10 dialog.
     */
    private fun initPM25InfoView(dialog: Dialog) {
        val dataSets = ArrayList<InfoDataSet>()
        dataSets.add(InfoDataSet())
        dataSets.add(InfoDataSet(1, 3, intArrayOf(1, 2, 3)))
        dataSets.add(InfoDataSet(1, 6, intArrayOf(4, 5, 6)))
        dataSets.add(InfoDataSet(1, 9, intArrayOf(7, 8, 9)))
        dataSets.add(InfoDataSet(1, 10, intArrayOf(10)))

        // The cancel button in the shared dialog layout simply dismisses the dialog.
        dialog
                .findViewById<ImageButton>(R.id.pm_air_quality_dialog_cancel_button)
                .setOnClickListener { dialog.dismiss() }

        val infoAdapter = DefaultInfoAdapter(
                AirBoxApplication.getAirBoxApplicationContext(),
                dataSets,
                CustomConstants.TW_PM25_LEVEL_VALUE
        )
        // The list uses a vertical LinearLayoutManager; setHasFixedSize is allowed because the row
        // count never changes after setup.
        dialog
                .findViewById<RecyclerView>(R.id.pm_air_quality_info_recycle_list)
                .apply {
                    this.setHasFixedSize(true)
                    this.layoutManager = LinearLayoutManager(AirBoxApplication.getAirBoxApplicationContext())
                    this.adapter = infoAdapter
                }
    }

    /**
     * Same rows as the PM2.5 dialog, shown against the TW_PM10_LEVEL_VALUE table.
     */
    private fun initPM10InfoView(dialog: Dialog) {
        val dataSets = ArrayList<InfoDataSet>()
        dataSets.add(InfoDataSet())
        dataSets.add(InfoDataSet(1, 3, intArrayOf(1, 2, 3)))
        dataSets.add(InfoDataSet(1, 6, intArrayOf(4, 5, 6)))
        dataSets.add(InfoDataSet(1, 9, intArrayOf(7, 8, 9)))
        dataSets.add(InfoDataSet(1, 10, intArrayOf(10)))

        dialog
                .findViewById<ImageButton>(R.id.pm_air_quality_dialog_cancel_button)
                .setOnClickListener { dialog.dismiss() }

        val infoAdapter = DefaultInfoAdapter(
                AirBoxApplication.getAirBoxApplicationContext(),
                dataSets,
                CustomConstants.TW_PM10_LEVEL_VALUE
        )

        dialog
                .findViewById<RecyclerView>(R.id.pm_air_quality_info_recycle_list)
                .apply {
                    this.setHasFixedSize(true)
                    this.layoutManager = LinearLayoutManager(AirBoxApplication.getAirBoxApplicationContext())
                    this.adapter = infoAdapter
                }
    }

    /**
     * A title row with label and unit, then four rows pairing a number with one of
     * CO2QualityData's range constants, in level order. The HCHO and TVOC dialogs follow the same
     * pattern.
     */
    private fun initCO2InfoView(dialog: Dialog) {
        val dataSets = ArrayList<AirQualityInfoDataSet>()
        dataSets.add(
                AirQualityInfoDataSet(
                        "CO2 Level",
                        "ppm"
                )
        )
        dataSets.add(
                AirQualityInfoDataSet(
                        3,
                        CO2QualityData.LEVEL_ONE_RANGE
                )
        )
        dataSets.add(
                AirQualityInfoDataSet(
                        6,
                        CO2QualityData.LEVEL_TWO_RANGE
                )
        )
        dataSets.add(
                AirQualityInfoDataSet(
                        9,
                        CO2QualityData.LEVEL_THREE_RANGE
                )
        )
        dataSets.add(
                AirQualityInfoDataSet(
                        10,
                        CO2QualityData.LEVEL_FOUR_RANGE
                )
        )

        dialog
                .findViewById<ImageButton>(R.id.pm_air_quality_dialog_cancel_button)
                .setOnClickListener { dialog.dismiss() }

        val infoAdapter = AirQualityInfoAdapter(
                AirBoxApplication.getAirBoxApplicationContext(),
                dataSets
        )
        dialog
                .findViewById<RecyclerView>(R.id.pm_air_quality_info_recycle_list)
                .apply {
                    this.setHasFixedSize(true)
                    this.layoutManager = LinearLayoutManager(AirBoxApplication.getAirBoxApplicationContext())
                    this.adapter = infoAdapter
                }
    }

    /**
     * Same layout as the CO2 dialog, using HCHOQualityData ranges and ppm.
     */
    private fun initHCHOInfoView(dialog: Dialog) {
        val dataSets = ArrayList<AirQualityInfoDataSet>()
        dataSets.add(
                AirQualityInfoDataSet(
                        "HCHO Level",
                        "ppm"
                )
        )
        dataSets.add(
                AirQualityInfoDataSet(
                        3,
                        HCHOQualityData.LEVEL_ONE_RANGE
                )
        )
        dataSets.add(
                AirQualityInfoDataSet(
                        6,
                        HCHOQualityData.LEVEL_TWO_RANGE
                )
        )
        dataSets.add(
                AirQualityInfoDataSet(
                        9,
                        HCHOQualityData.LEVEL_THREE_RANGE
                )
        )
        dataSets.add(
                AirQualityInfoDataSet(
                        10,
                        HCHOQualityData.LEVEL_FOUR_RANGE
                )
        )

        dialog
                .findViewById<ImageButton>(R.id.pm_air_quality_dialog_cancel_button)
                .setOnClickListener { dialog.dismiss() }

        val infoAdapter = AirQualityInfoAdapter(
                AirBoxApplication.getAirBoxApplicationContext(),
                dataSets
        )
        dialog
                .findViewById<RecyclerView>(R.id.pm_air_quality_info_recycle_list)
                .apply {
                    this.setHasFixedSize(true)
                    this.layoutManager = LinearLayoutManager(AirBoxApplication.getAirBoxApplicationContext())
                    this.adapter = infoAdapter
                }
    }

    /**
     * Same layout as the CO2 dialog, using TVOCQualityData ranges and ppb as the unit.
     */
    private fun initTVOCInfoView(dialog: Dialog) {
        val dataSets = ArrayList<AirQualityInfoDataSet>()
        dataSets.add(
                AirQualityInfoDataSet(
                        "TVOC Level",
                        "ppb"
                )
        )
        dataSets.add(
                AirQualityInfoDataSet(
                        3,
                        TVOCQualityData.LEVEL_ONE_RANGE
                )
        )
        dataSets.add(
                AirQualityInfoDataSet(
                        6,
                        TVOCQualityData.LEVEL_TWO_RANGE
                )
        )
        dataSets.add(
                AirQualityInfoDataSet(
                        9,
                        TVOCQualityData.LEVEL_THREE_RANGE
                )
        )
        dataSets.add(
                AirQualityInfoDataSet(
                        10,
                        TVOCQualityData.LEVEL_FOUR_RANGE
                )
        )

        dialog
                .findViewById<ImageButton>(R.id.pm_air_quality_dialog_cancel_button)
                .setOnClickListener { dialog.dismiss() }

        val infoAdapter = AirQualityInfoAdapter(
                AirBoxApplication.getAirBoxApplicationContext(),
                dataSets
        )
        dialog
                .findViewById<RecyclerView>(R.id.pm_air_quality_info_recycle_list)
                .apply {
                    this.setHasFixedSize(true)
                    this.layoutManager = LinearLayoutManager(AirBoxApplication.getAirBoxApplicationContext())
                    this.adapter = infoAdapter
                }
    }

    /**
     * Any non-null tag clears the flag, so closing an info dialog also lets the next message
     * dialog show.
     */
    override fun onDialogDismiss(tag: String?) {
        if(tag != null){
            dialogShowing = false
        }
    }

    // Descending order, so the queue head is the highest quality level.
    private class CustomComparator : Comparator<Int> {
        /**
         * Reverses natural order: compare(1, 3) is -1 times -1, which is 1, so 3 sorts before 1.
         */
        override fun compare(lhs: Int, rhs: Int): Int {
            return lhs.compareTo(rhs) * (-1)
        }

        override fun equals(other: Any?): Boolean {
            return false
        }
    }

    /**
     * Adds no message handling of its own; the fragment only uses it through post to run UI
     * updates.
     */
    private class CustomHandler constructor(
            reference: HistoryV2Fragment?
    ) : BaseHandler<HistoryV2Fragment>(reference) {

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    private class CustomOnClickListener constructor(historyV2Fragment: HistoryV2Fragment) : View.OnClickListener {

        private lateinit var instance: HistoryV2Fragment

        init {
            instance = WeakReference(historyV2Fragment).get()!!
        }

        /**
         * Each matched row opens the same dialog layout; only the tag differs, and onDialogShow
         * uses that tag to fill the dialog. A view that matches none of the rows does nothing.
         */
        override fun onClick(v: View) {
            when(v) {
                this.instance.pm25LayRoot -> {
                    val compositor = DialogCreator.createOptions(this.instance)
                    compositor.setLayout(R.layout.pm_air_quality_info_dialog)
                    compositor.create(this.instance.parentFragmentManager, HistoryV2Fragment.PM25_INFO)
                }
                this.instance.pm10LayRoot -> {
                    val compositor = DialogCreator.createOptions(this.instance)
                    compositor.setLayout(R.layout.pm_air_quality_info_dialog)
                    compositor.create(this.instance.parentFragmentManager, HistoryV2Fragment.PM10_INFO)
                }
                this.instance.co2LayRoot -> {
                    val compositor = DialogCreator.createOptions(this.instance)
                    compositor.setLayout(R.layout.pm_air_quality_info_dialog)
                    compositor.create(this.instance.parentFragmentManager, HistoryV2Fragment.CO2_INFO)
                }
                this.instance.hchoLayRoot -> {
                    val compositor = DialogCreator.createOptions(this.instance)
                    compositor.setLayout(R.layout.pm_air_quality_info_dialog)
                    compositor.create(this.instance.parentFragmentManager, HistoryV2Fragment.HCHO_INFO)
                }
                this.instance.tvocLayRoot -> {
                    val compositor = DialogCreator.createOptions(this.instance)
                    compositor.setLayout(R.layout.pm_air_quality_info_dialog)
                    compositor.create(this.instance.parentFragmentManager, HistoryV2Fragment.TVOC_INFO)
                }
            }
        }
    }

    /**
     * One instance is shared by all seven charts, so the list below counts draws across every
     * chart.
     */
    private class CustomOnDrawListener constructor(
            historyV2Fragment: HistoryV2Fragment
    ) : BaseLineChartView.IonDrawListener {

        private val charts: ArrayList<String> = ArrayList()
        private val instance = WeakReference(historyV2Fragment).get()

        // Starts the chart animation once at least three charts have drawn.
        override fun onDraw(tag: String) {
            // The list keeps duplicates, so redraws of one chart count too. With 2 entries 2/3 is
            // 0 and nothing animates; with 3 it is 1. Every later draw passes again because the
            // list only grows.
            this.charts.add(tag)
            if (this.charts.size / 3>0) {
                setAnimationForChartView(AnimationFactory.orderFadeInAnimation())
            }
        }

        /**
         * Runs the same animation object on all seven charts in order, including charts not yet
         * placed in a frame by drawView.
         */
        private fun setAnimationForChartView(baseAnimation: BaseAnimation?) {
            AnimationManager
                    .with(this.instance!!.pm25ChartView, baseAnimation)
                    .onAnimate()
            AnimationManager
                    .with(this.instance.pm10ChartView, baseAnimation)
                    .onAnimate()
            AnimationManager
                    .with(this.instance.tempChartView, baseAnimation)
                    .onAnimate()
            AnimationManager
                    .with(this.instance.humiChartView, baseAnimation)
                    .onAnimate()
            AnimationManager
                    .with(this.instance.co2ChartView, baseAnimation)
                    .onAnimate()
            AnimationManager
                    .with(this.instance.hchoChartView, baseAnimation)
                    .onAnimate()
            AnimationManager
                    .with(this.instance.tvocChartView, baseAnimation)
                    .onAnimate()
        }

    }

    /** Device results from LifeService, handed to the presenter (main thread). */
    override fun onLifeCallback(strDUID: String?, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int) {
        // A null DUID reaches the presenter as an empty string. If no presenter is set, the
        // callback is dropped.
        presenter?.onLifeCallback(strDUID ?: "", nJob, nCustomID, bpData, nDataSize, nReturn)
    }

    companion object {
        /**
         * These tags name each info dialog when it is created and are matched again in
         * onDialogShow.
         */
        private const val PM25_INFO = "PM2.5"
        private const val PM10_INFO = "PM10"
        private const val CO2_INFO = "CO2"
        private const val HCHO_INFO = "HCHO"
        private const val TVOC_INFO = "TVOC"

        /**
         * This is the only place presenter is set, and the lifecycle methods depend on it. The
         * model receives deviceDataSet.clone() instead of the caller's instance. lifeAPI and
         * customViewPager are declared nullable but must be non-null, or this throws.
         */
        @JvmStatic
        fun newInstance(
                deviceDataSet: DeviceDataSet,
                lifeAPI: LifeService?,
                customViewPager: CustomViewPager?
        ): HistoryV2Fragment {
            val fragment = HistoryV2Fragment()
            fragment.presenter = HistoryV2FragmentPresenter(
                    fragment,
                    HistoryV2FragmentModel(
                            deviceDataSet.clone() as DeviceDataSet,
                            lifeAPI!!,
                            customViewPager!!
                    )
            )
            return fragment
        }
    }
}

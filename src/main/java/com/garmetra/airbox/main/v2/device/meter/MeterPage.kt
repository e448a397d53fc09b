/*
 * Shows one device's current readings as a CoordinatorLayout page: construction inflates the
 * layout, wires the history and location buttons and adds a MeterChart to the meter root frame.
 * updateView writes temperature, humidity, time and device name at once, derives a level from the
 * PM2.5 value and hands both to showMeterInfo. showMeterInfo animates the level image and the two
 * texts and swaps in the new values only when each animation ends. Button clicks are forwarded to
 * HistoryLiveViewModel, so the page itself holds no reading state beyond the last level.
 */
package com.garmetra.airbox.main.v2.device.meter

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.view.View.OnClickListener
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.Animation.AnimationListener
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ImageView.ScaleType
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout

import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.device.data.DeviceInfoData
import com.garmetra.airbox.main.v2.device.history.HistoryLiveViewModel
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.utils.TimeUtils
import com.garmetra.airbox.main.v2.widget.MeterChart
import com.garmetra.airbox.tools.Arith
import com.google.android.material.floatingactionbutton.FloatingActionButton

import java.util.Locale

/**
 * A null context throws here because of the !!. historyLiveViewModel may be null, but onClick
 * dereferences it with !!, so it must be set before either button is tapped.
 */
class MeterPage(context: Context?, var historyLiveViewModel: HistoryLiveViewModel?) : CoordinatorLayout(context!!), OnClickListener {
    private var mMeterRoot: FrameLayout? = null

    private var mBlurBackground: ImageView? = null
    private var mTimeText: TextView? = null
    private var mDeviceNameText: TextView? = null
    private var mTempText: TextView? = null
    private var mHumText: TextView? = null
    private var mPMText: TextView? = null
    private var mPMLevelImage: ImageView? = null
    private var mPMLevelText: TextView? = null
    private var mHistoryButton: FloatingActionButton? = null
    private var mMeterChart: MeterChart? = null
    private var mLocationButton: FloatingActionButton? = null
    /**
     * Holds the last level computed by updateView. showMeterInfo receives the same value through a
     * parameter that shadows this field.
     */
    private var currentLevel: Int = 0
    private var blurBitmap: Bitmap? = null

    init {
        init()
    }

    fun init() {
        findView()
    }

    fun findView() {
        val inflater = LayoutInflater.from(context)
        // Passing true attaches the inflated children directly to this layout, which is why the
        // findViewById calls below can find them on this view.
        inflater.inflate(R.layout.pm_new_meter_page, this, true)
        mBlurBackground = findViewById(R.id.pm_meter_blur_background)
        mMeterRoot = findViewById(R.id.pm_meter_root)
        mTimeText = findViewById(R.id.pm_meter_current_time_value_txt)
        mDeviceNameText = findViewById(R.id.pm_meter_device_txt)
        mPMText = findViewById(R.id.pm_meter_current_txt)
        mPMLevelImage = findViewById(R.id.pm_meter_level_image)
        mPMLevelText = findViewById(R.id.pm_meter_level_txt)
        mTempText = findViewById(R.id.pm_meter_temp_value_txt)
        mHumText = findViewById(R.id.pm_weather_humid_value_txt)
        mHistoryButton = findViewById(R.id.pm_history_button)
        mLocationButton = findViewById(R.id.pm_meter_current_location_button)

        mHistoryButton?.setOnClickListener(this)
        mLocationButton?.setOnClickListener(this)
        // The chart is built in code and added as the root frame's last child, so it draws above
        // the frame's layout-defined children.
        mMeterChart = MeterChart(context)
        mMeterRoot?.addView(mMeterChart)

        if (blurBitmap != null) {
            mBlurBackground?.scaleType = ScaleType.CENTER_CROP
            mBlurBackground?.setImageBitmap(blurBitmap)
        }
    }

    private fun showMeterInfo(nPMCurrentValue:Int, currentLevel:Int) {
        if (mPMLevelImage != null) {
            // The image fades from opaque to invisible over 300 ms and only then gets the new
            // image. fillAfter is not set, so the view returns to full opacity afterwards and the
            // new image shows at once.
            val setLevelImage = AlphaAnimation(1.0f, 0.0f)
            setLevelImage.duration = 300L
            setLevelImage.setAnimationListener(object : AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }
                override fun onAnimationEnd(animation: Animation) {
                    mPMLevelImage!!.setImageResource(PM25Helper.getLevelImage(currentLevel))
                }
                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            mPMLevelImage!!.startAnimation(setLevelImage)
        }

        // the same fade animation is shared by both text groups
        val alphaAni = AlphaAnimation(1.0f, 0.3f)

        run {
            val group = AnimationSet(true)

            // The text slides down by two thirds of its height using integer math; a 60 px view
            // moves 40 px. Before layout the height is 0, so the text only fades.
            val topMarginAni = TranslateAnimation(0f, 0f, 0f,
                (mPMLevelText!!.height * 2 / 3).toFloat())
            alphaAni.duration = 300L
            topMarginAni.duration = 300L
            group.addAnimation(alphaAni)
            group.addAnimation(topMarginAni)


            group.setAnimationListener(object : AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }
                override fun onAnimationEnd(animation: Animation) {
                    // The old level text stays visible for the whole 300 ms and is replaced only
                    // when the fade and slide finish.
                    mPMLevelText!!.text = currentLevel.toString()
                }
                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            mPMLevelText!!.startAnimation(group)
        }

        run {
            val group = AnimationSet(true)

            val topMarginAni = TranslateAnimation(0f, 0f, 0f,
                (mPMText!!.height * 2 / 3).toFloat())
            alphaAni.duration = 300L
            topMarginAni.duration = 300L
            group.addAnimation(alphaAni)
            group.addAnimation(topMarginAni)

            group.setAnimationListener(object : AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    // The chart, the number and its colour all change together at the end of the
                    // animation, so the chart lags the updateView call by about 300 ms.
                    mMeterChart!!.setValue(nPMCurrentValue)
                    mPMText!!.text = nPMCurrentValue.toString()
                    mPMText!!.setTextColor(PM25Helper.getPMTextColor(currentLevel))
                }

                override fun onAnimationRepeat(animation: Animation) {
                }
            })
            mPMText!!.startAnimation(group)
        }
    }

    /**
     * Every view is read with !!, so findView must already have run, which the init block ensures.
     */
    fun updateView(deviceInfoData: DeviceInfoData, deviceName:String?) {
        val tmpTemp = deviceInfoData.statusData.temperature
        // A null or non-numeric temperature falls back to 0.0 rather than failing.
        mTempText!!.text = String.format(java.util.Locale.US,"%s",Arith.decimalFormat(1, tmpTemp?.toDoubleOrNull() ?: 0.0, true))
        mHumText!!.text = String.format(java.util.Locale.US,"%s",deviceInfoData.statusData.moisture)
        mTimeText!!.text = TimeUtils.getCurrentTime(true)
        mDeviceNameText!!.text = deviceName
        currentLevel = PM25Helper.pm25ValueTolLevel(deviceInfoData.statusData.pM25Value)

        //設定pm文字與level圖示
        showMeterInfo(deviceInfoData.statusData.pM25Value, currentLevel)
    }

    override fun onClick(v: View) {
        // Views are compared by reference with the two stored buttons; clicks on any other view
        // are ignored.
        if (v == mHistoryButton) {
            historyLiveViewModel!!.toMeterBack()
        } else if(v == mLocationButton) {
            historyLiveViewModel!!.meterGoLocation()
        }
    }
}

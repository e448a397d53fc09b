/*
 * Shows one device's live readings: temperature, humidity, update time, device name, PM2.5 value
 * and its level, with a meter chart. The fragment is built through newInstance, which attaches a
 * presenter over a model. Screen events, top-bar clicks and LifeService results are forwarded to
 * that presenter, and readings come back through updateStatusView. Those updates are posted to a
 * handler and animated into place. The device connection follows visibility: it opens when the top
 * bar is set up for this page, closes on pause, and reopens on resume only if the page is still
 * the visible one.
 */
package com.garmetra.airbox.main.v2.device.meter

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment.IBottomBarInterface.UIChanger as BottomUIChanger
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.data.DeviceInfoData
import com.garmetra.airbox.main.v2.topbar.TopBarFragment.ITopBarInterface.OnClickListener
import com.garmetra.airbox.main.v2.topbar.TopBarFragment.ITopBarInterface.UIChanger as TopUIChanger
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.utils.TimeUtils
import com.garmetra.airbox.main.v2.widget.MeterChart
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.handler.BaseHandler

class MeterFragment : Fragment(), OnClickListener, TopUIChanger, BottomUIChanger, LifeService.LifeCallback {
    /**
     * Set by newInstance; most callbacks dereference it with !!, so a fragment made any other way
     * throws on its first lifecycle call.
     */
    var presenter: IMeterContract.IMeterPresenter? = null

    private var meterFragmentHandler: MeterFragmentHandler? = null

    private var mTimeText: TextView? = null
    private var mFWText:TextView? = null
    private var mDeviceNameText: TextView? = null
    private var mMeterRoot: FrameLayout? = null
    private var mMeterChart: MeterChart? = null
    private var mPMText: TextView? = null
    private var mPMLevelText: TextView? = null
    private var mPMLevelImage: ImageView? = null

    private var mTempText: TextView? = null
    private var mHumText: TextView? = null

    /**
     * Holds the level from the latest update; showMeterInfo takes it as a parameter of the same
     * name, which hides this field there.
     */
    private var currentLevel = 0

    /**
     * With isThisVisible below, decides in onResume whether to reconnect.
     */
    private var isPause = false
    private var isThisVisible = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses the looper of the thread running onCreate, which for fragment lifecycle calls is
        // the main thread, so posted updates touch views on that thread; updateStatusView before
        // onCreate would throw.
        meterFragmentHandler = MeterFragmentHandler(this, Looper.myLooper())
    }

    override fun onResume() {
        super.onResume()
        // On the first resume isPause is still false, so nothing connects here; the first
        // connection comes from onTopBarUISetting.
        if (isPause && isThisVisible) {
            presenter!!.connect2Device()
        }
        isPause = false
    }

    override fun onPause() {
        super.onPause()
        isPause = true
        // Disconnects on every pause, whether or not this page is visible.
        presenter!!.disconnect2Device()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pm_new_meter_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(view)
    }

    fun findView(view: View) {
        mMeterRoot = view.findViewById(R.id.pm_meter_root)
        mTimeText = view.findViewById(R.id.pm_meter_current_time_value_txt)
        mFWText = view.findViewById(R.id.pm_meter_fw_value_txt)
        mDeviceNameText = view.findViewById(R.id.pm_meter_device_txt)
        mPMText = view.findViewById(R.id.pm_meter_current_txt)
        mPMLevelImage = view.findViewById(R.id.pm_meter_level_image)
        mPMLevelText = view.findViewById(R.id.pm_meter_level_txt)
        mTempText = view.findViewById(R.id.pm_meter_temp_value_txt)
        mHumText = view.findViewById(R.id.pm_weather_humid_value_txt)

        // The chart is built in code and added to the root frame instead of coming from the
        // layout.
        mMeterChart = MeterChart(context)
        mMeterRoot?.addView(mMeterChart)

        // Runs after every view reference is filled, so the presenter can push data into the views
        // straight away.
        presenter!!.initData()
    }

    fun showMessageDialog(message: String?) {
        DialogCreator.MessageType(null, R.string.pm_connect_title, message, R.string.m_ok, parentFragmentManager)
    }

    fun updateStatusView(deviceInfoData: DeviceInfoData?, deviceName: String?) {
        // The view writes run later on the handler's looper, not on the caller's thread, so this
        // method can be called from a background callback.
        meterFragmentHandler!!.post {
            mTempText!!.text = deviceInfoData!!.statusData.temperature
            // Moisture is an Int and is turned to text; temperature is assigned as is.
            mHumText!!.text = Integer.toString(deviceInfoData.statusData.moisture)
            mTimeText!!.text = TimeUtils.getCurrentTime(true)
            mDeviceNameText!!.text = deviceName
            // Stores the level in the field and passes the same value on, so the level image,
            // level text and PM text colour all use one level.
            currentLevel = PM25Helper.pm25ValueTolLevel(deviceInfoData.statusData.pM25Value)
            showMeterInfo(deviceInfoData.statusData.pM25Value, currentLevel)
        }
    }
    /**
     * Same as the overload above, except the time text shows the supplied time instead of the
     * current time.
     */
    fun updateStatusView(deviceInfoData: DeviceInfoData?, deviceName: String?, lastUpdatedTime: String?) {
        meterFragmentHandler!!.post {
            mTempText!!.text = deviceInfoData!!.statusData.temperature
            mHumText!!.text = Integer.toString(deviceInfoData.statusData.moisture)
            mTimeText!!.text = lastUpdatedTime
            mDeviceNameText!!.text = deviceName
            currentLevel = PM25Helper.pm25ValueTolLevel(deviceInfoData.statusData.pM25Value)
            showMeterInfo(deviceInfoData.statusData.pM25Value, currentLevel)
        }
    }

    // Fades and slides out the current values, then shows the new ones when each animation ends.
    private fun showMeterInfo(pm25Value: Int, currentLevel: Int) {

        // Only the image is null-checked; the two text views below are dereferenced with !!, so
        // they must exist in the layout.
        if (mPMLevelImage != null) {
            val imageAlpha = AlphaAnimation(1f, 0f)
            imageAlpha.duration = 300
            imageAlpha.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                }

                override fun onAnimationRepeat(animation: Animation) {
                }

                override fun onAnimationEnd(animation: Animation) {
                    mPMLevelImage!!.setImageResource(PM25Helper.getLevelImage(currentLevel))
                }
            })
            mPMLevelImage!!.startAnimation(imageAlpha)
        }

        val textAnimationSet = AnimationSet(true)
        // Slides down by two thirds of the view's current height, with integer division before the
        // float conversion; a 60 px tall view moves 60*2/3 = 40 px. A view not yet laid out has
        // height 0 and does not move.
        val levelTranslateAnimation = TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, (mPMLevelText!!.height * 2 / 3).toFloat())
        val textAlpha = AlphaAnimation(1f, 0.3f)
        textAlpha.duration = 300
        levelTranslateAnimation.duration = 300
        textAnimationSet.addAnimation(textAlpha)
        textAnimationSet.addAnimation(levelTranslateAnimation)
        textAnimationSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // fillAfter is not set, so the view returns to its original place and full opacity
                // when the set ends, and the new text appears there.
                mPMLevelText!!.text = Integer.toString(currentLevel)
            }
        })
        mPMLevelText!!.startAnimation(textAnimationSet)

        val pmAnimationSet = AnimationSet(true)
        val pmTranslateAnimation = TranslateAnimation(Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f, Animation.ABSOLUTE, 0f,
                Animation.ABSOLUTE, (mPMText!!.height * 2 / 3).toFloat())
        textAlpha.duration = 300
        pmTranslateAnimation.duration = 300
        pmAnimationSet.addAnimation(textAlpha)
        pmAnimationSet.addAnimation(pmTranslateAnimation)
        pmAnimationSet.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationRepeat(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // Chart, number and colour change together only after the fade and slide finish,
                // so the old value stays visible while it animates out.
                mMeterChart!!.setValue(pm25Value)
                mPMText!!.text = Integer.toString(pm25Value)
                mPMText!!.setTextColor(PM25Helper.getPMTextColor(currentLevel))
            }
        })
        mPMText!!.startAnimation(pmAnimationSet)
    }

    override fun onRightButtonClicked() {
        presenter!!.onRightButtonClicked()
    }

    override fun onLeftButtonClicked() {
        presenter!!.onLeftButtonClicked()
    }

    /**
     * The top bar calls this when this page takes it over, which marks the page visible and opens
     * the device connection before the buttons and title are set.
     */
    override fun onTopBarUISetting(root: FrameLayout, leftButton: ImageButton, rightButton: ImageButton, textView: TextView) {
        isThisVisible = true
        presenter!!.connect2Device()
        leftButton.setImageResource(R.drawable.icon_back)
        leftButton.visibility = View.VISIBLE
        rightButton.setImageResource(R.drawable.icon_settings)
        rightButton.visibility = View.VISIBLE
        textView.text = presenter!!.getDeviceName()
    }

    /**
     * Clearing the flag stops a later onResume from reconnecting while another page holds the top
     * bar.
     */
    override fun removeTopBarUIChanger() {
        isThisVisible = false
        presenter!!.shutDownAirBoxRemoter()
    }

    override fun onBottomBarUISetting(root: View, ids: IntArray) {
        // Hides the bottom bar completely while this page is shown.
        root.visibility = View.GONE
    }

    override fun removeBottomBarUIChanger() {}

    /** Device results from LifeService, handed to the presenter (main thread). */
    override fun onLifeCallback(strDUID: String?, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int) {
        // A null device id is passed on as an empty string, and the call is skipped if no
        // presenter is set.
        presenter?.onLifeCallback(strDUID ?: "", nJob, nCustomID, bpData, nDataSize, nReturn)
    }

    override fun toString(): String {
        // Returns a fixed label instead of the default class name and hash.
        return "DeviceInfo"
    }


    /**
     * Adds nothing to BaseHandler; it only ties the handler to this fragment and the looper
     * captured in onCreate.
     */
    private class MeterFragmentHandler(fragment: MeterFragment?, looper: Looper?)
        : BaseHandler<MeterFragment>(fragment, looper)


    companion object {
        fun newInstance(dataSet: DeviceDataSet?, lifeService: LifeService?,
                        customViewPager: CustomViewPager?): MeterFragment {

            val fragment = MeterFragment()
            // Each argument is forced with !!, so a null argument throws here, before the fragment
            // is returned.
            val model = MeterFragmentModel(dataSet!!, lifeService!!, customViewPager!!)
            fragment.presenter = MeterFragmentPresenter(fragment, model)
            return fragment
        }
    }
}

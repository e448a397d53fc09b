/*
 * Shows the push settings page and sends every change to its presenter. Once the view exists, the
 * switch taps are bound and the presenter is asked for data. The presenter answers through
 * updatePushSettingView for the two switches and updatePushListView for the device rows. Each
 * device row changes its own database record and saves it through updatePushSetting.
 */
package com.garmetra.airbox.main.v2.push

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.topbar.TopBarFragment.ITopBarInterface
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.Arith

/**
 * Push settings: the push and pollution switches, and per device of the DB its push switch with
 * the temperature bounds sent to the air cloud.
 */
class PushFragment : Fragment(), ITopBarInterface.OnClickListener, ITopBarInterface.UIChanger {

    /**
     * Set by newInstance; every call goes through ?., so without a presenter taps do nothing.
     */
    var presenter: IPushContract.IPushFragmentPresenter? = null

    private var pushSwitch: ImageButton? = null
    private var pollutionSwitch: ImageButton? = null
    private var deviceList: LinearLayout? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pm_push_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pushSwitch = view.findViewById(R.id.pm_push_switch)
        pollutionSwitch = view.findViewById(R.id.pm_push_pollution_switch)
        deviceList = view.findViewById(R.id.pm_push_device_list)
        pushSwitch?.setOnClickListener { presenter?.onPushSwitchClicked() }
        pollutionSwitch?.setOnClickListener { presenter?.onPollutionSwitchClicked() }
        // Asks for the page data once the views exist, passing whether push is enabled now.
        presenter?.getUpdateViewData(PM25Helper.checkPushEnable())
    }

    fun updatePushSettingView(pushData: PushData?) {
        if (pushData == null) return
        // Throws if called before onViewCreated has found the switches.
        Arith.setCheckBox(pushSwitch!!, pushData.isPushEnable)
        Arith.setCheckBox(pollutionSwitch!!, pushData.isPollutionEnable)
    }

    fun updatePushListView(list: List<DeviceDataSet>) {
        // The list is rebuilt from scratch on each call; devices without a database record get no
        // row.
        deviceList!!.removeAllViews()
        for (dataSet in list) {
            val data = dataSet.dataBaseData ?: continue
            val row = layoutInflater.inflate(R.layout.pm_push_list_content, deviceList, false)
            val tDown = row.findViewById<EditText>(R.id.pm_push_t_down)
            val tUp = row.findViewById<EditText>(R.id.pm_push_t_up)
            val switch = row.findViewById<ImageButton>(R.id.pm_push_device_switch)
            // Falls back to the device ID when the device has no name.
            row.findViewById<TextView>(R.id.pm_push_device_name).text = dataSet.deviceName ?: dataSet.deviceID
            tDown.setText(data.temperatureMin)
            tUp.setText(data.temperatureMax)
            Arith.setCheckBox(switch, data.nPushRegister)
            // The bounds typed in are saved with the switch, and again on the keyboard's done key.
            val save = {
                data.temperatureMin = tDown.text.toString()
                data.temperatureMax = tUp.text.toString()
                presenter?.updatePushSetting(data)
            }
            switch.setOnClickListener {
                // Toggles 1 to 0 and any other value to 1; for example, 0 or 2 both become 1.
                data.nPushRegister = if (data.nPushRegister == 1) 0 else 1
                Arith.setCheckBox(switch, data.nPushRegister)
                // Saves after the toggle, so the bounds as typed are stored along with the switch.
                save()
            }
            // Saves on any editor action, whatever its action ID. Returning false leaves the
            // action unconsumed, so the keyboard's default handling still runs.
            val onDone = TextView.OnEditorActionListener { _, _, _ -> save(); false }
            tDown.setOnEditorActionListener(onDone)
            tUp.setOnEditorActionListener(onDone)
            deviceList!!.addView(row)
        }
    }

    override fun onLeftButtonClicked() {
        // A failure while going back is printed instead of thrown.
        try {
            presenter?.onLeftButtonClicked()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRightButtonClicked() {}

    override fun onTopBarUISetting(root: FrameLayout, leftButton: ImageButton, rightButton: ImageButton, textView: TextView) {
        // resources needs an attached fragment, so the title is set only when an activity is
        // present.
        if (activity != null) textView.text = resources.getString(R.string.pm_push_title)
    }

    override fun removeTopBarUIChanger() {}

    companion object {
        fun newInstance(lifeAPI: LifeService, customViewPager: CustomViewPager): PushFragment {
            val fragment = PushFragment()
            // The presenter gets this fragment and a model built from the service and the pager.
            fragment.presenter = PushFragmentPresenter(fragment, PushFragmentModel(lifeAPI, customViewPager))
            return fragment
        }
    }
}

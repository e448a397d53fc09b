/*
 * Shows one device's settings page and hands everything to its presenter. Once the view exists,
 * onViewCreated finds the firmware label, binds the five setting rows to onClick and takes the
 * activity's shared view model. The top bar then calls onTopBarUISetting, which marks the page
 * visible, fills the title and asks for the firmware version. The presenter answers through
 * updateFWView, updateTitle, the waiting-page methods and showMessageDialog. LifeService results
 * pass straight to the presenter.
 */
package com.garmetra.airbox.main.v2.device.setting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator

/**
 * Settings of one device: rename, firmware version, location, remove from favourites, delete.
 * The presenter is set by newInstance; the firmware version is asked for when the page is shown.
 */
class SettingFragment : Fragment(), TopBarFragment.ITopBarInterface.OnClickListener,
    TopBarFragment.ITopBarInterface.UIChanger, BottomBarFragment.IBottomBarInterface.UIChanger, View.OnClickListener,
    LifeService.LifeCallback {
    /**
     * Calls use !!, so a fragment not built by newInstance throws on the first tap or top-bar
     * setup.
     */
    var presenter: ISettingContract.ISettingFragmentPresenter? = null
    private var mainViewModel: MainViewModel? = null
    private var fwText: TextView? = null
    private var titleText: TextView? = null
    /**
     * True from onTopBarUISetting until removeTopBarUIChanger, meaning this page currently owns
     * the top bar.
     */
    private var isThisVisible = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pm_setting_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the waiting overlay and the device query are shared with the
        // other pages.
        mainViewModel = EdiViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        fwText = view.findViewById(R.id.pm_setting_fw_txt)
        // All five rows share this fragment as listener; onClick tells them apart by view ID.
        for (id in intArrayOf(R.id.pm_setting_name_lay, R.id.pm_setting_fw_lay, R.id.pm_setting_location_lay,
                R.id.pm_setting_remove_favorite_lay, R.id.pm_setting_delete_lay)) {
            view.findViewById<View>(id).setOnClickListener(this)
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.pm_setting_name_lay -> presenter!!.nameSettingClicked()
            R.id.pm_setting_fw_lay -> presenter!!.fwVersionClicked()
            R.id.pm_setting_location_lay -> presenter!!.locationSettingClicked()
            R.id.pm_setting_remove_favorite_lay -> presenter!!.removeFavoriteClicked()
            R.id.pm_setting_delete_lay -> presenter!!.removeDeviceClicked()
        }
    }

    fun getMainViewModel(): MainViewModel? = mainViewModel

    fun showWaitingPage(msg: String) {
        // The waiting message appears only while this page is visible. Hiding is never gated, so
        // an overlay shown earlier can always be removed.
        if (isThisVisible) mainViewModel?.showWaitMessage(msg)
    }

    fun hideWaitingPage() {
        mainViewModel?.setWaitHide()
    }

    fun showMessageDialog(msg: String?) {
        // parentFragmentManager throws when the fragment is not attached, so the dialog is skipped
        // then.
        if (activity != null) {
            DialogCreator.MessageType(null, R.string.pm_connect_title, msg, R.string.m_ok, parentFragmentManager)
        }
    }

    fun updateFWView(version: String) {
        // Posting moves the text change onto the label's UI thread; before onViewCreated the label
        // is null and the version is dropped.
        fwText?.post { fwText?.text = version }
    }

    fun updateTitle(name: String?) {
        // The title view is known only after onTopBarUISetting; before that, the name is dropped.
        titleText?.post { titleText?.text = name }
    }

    override fun onLeftButtonClicked() {
        presenter!!.onLeftButtonClicked()
    }

    override fun onRightButtonClicked() {}

    override fun onTopBarUISetting(root: FrameLayout, leftButton: ImageButton, rightButton: ImageButton, textView: TextView) {
        // Set first, so waiting messages the firmware request below triggers are shown.
        isThisVisible = true
        titleText = textView
        leftButton.setImageResource(R.drawable.icon_back)
        leftButton.visibility = View.VISIBLE
        rightButton.visibility = View.GONE
        textView.text = presenter!!.getDeviceName()
        // Runs every time the page regains the top bar, so the version is queried again on each
        // return.
        presenter!!.getFWVersion()
    }

    override fun removeTopBarUIChanger() {
        isThisVisible = false
    }

    override fun onBottomBarUISetting(root: View, ids: IntArray) {
        // This page has no bottom bar, so the shared one is hidden while it is shown.
        root.visibility = View.GONE
    }

    override fun removeBottomBarUIChanger() {}

    /** Device results from LifeService, handed to the presenter (main thread). */
    override fun onLifeCallback(strDUID: String?, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int) {
        presenter?.onLifeCallback(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn)
    }

    override fun toString(): String {
        return "DeviceSetting"
    }

    companion object {
        /**
         * Each argument is forced non-null, so a null throws NullPointerException here. The
         * presenter gets this fragment and a model built from the three values.
         */
        fun newInstance(dataSet: DeviceDataSet?, lifeAPI: LifeService?, customViewPager: CustomViewPager?): SettingFragment {
            val fragment = SettingFragment()
            fragment.presenter = SettingFragmentPresenter(fragment, SettingFragmentModel(dataSet!!, lifeAPI!!, customViewPager!!))
            return fragment
        }
    }
}

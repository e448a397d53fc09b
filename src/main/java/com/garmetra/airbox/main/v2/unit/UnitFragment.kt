/*
 * Shows two image check boxes for choosing the PM unit and sends their clicks to the presenter
 * that newInstance attaches. findView gets the view model from the activity and binds the boxes.
 * It then asks the presenter for the stored unit, and the presenter calls updateCheckBoxView back.
 * Each box and its surrounding root view share one listener, so a tap on either area counts. For
 * the top bar, a left button click goes to the presenter and the title is set to the app name.
 */
package com.garmetra.airbox.main.v2.unit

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
import com.garmetra.airbox.main.v2.topbar.TopBarFragment.ITopBarInterface
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import java.lang.ref.WeakReference

class UnitFragment : Fragment(),
        ITopBarInterface.OnClickListener, ITopBarInterface.UIChanger {


    private var pm25CheckBox: ImageButton? = null
    private var pm10CheckBox: ImageButton? = null
    /**
     * Set in findView from the activity-scoped provider; the presenter's click handlers call
     * queryDeviceImmediately and unitChange on it with !!, so they rely on onViewCreated having
     * run.
     */
    var mainViewModel: MainViewModel? = null
        private set

    /**
     * Assigned only by newInstance; with a fragment built any other way it stays null, and
     * findView's !! throws, which the catch there prints.
     */
    var presenter: IUnitContract.IUnitFragmentPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pm_unit_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(view)
    }

    /**
     * The boxes are bound before currentUnitSetting is called, because that call ends in
     * updateCheckBoxView, which sets images on both boxes with !!.
     */
    fun findView(view: View) {
        val it = requireActivity()
        mainViewModel = EdiViewModelProviders.of(it).get(MainViewModel::class.java)

        pm25CheckBox = view.findViewById(R.id.pm_25_check_box)
        pm10CheckBox = view.findViewById(R.id.pm_10_check_box)
        // One listener serves all four views and tells them apart: by reference for the boxes and
        // by id for the root views.
        val customClickListener = CustomClickListener(this)
        view.findViewById<View>(R.id.pm_25_check_box_root).setOnClickListener(customClickListener)
        pm25CheckBox?.setOnClickListener(customClickListener)
        view.findViewById<View>(R.id.pm_10_check_box_root).setOnClickListener(customClickListener)
        pm10CheckBox?.setOnClickListener(customClickListener)
        try {
            presenter!!.currentUnitSetting()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Raw drawable resource ids for the unselected/selected check box images
    fun updateCheckBoxView(unit: Int) {
        // The box for the chosen unit (0 is PM2.5, 1 is PM10) always gets the same image id, and
        // the other box gets the other id. Any other value leaves both images unchanged.
        when (unit) {
            1 -> {
                notifyCheckView(2131231060, 2131231061)
            }
            0 -> {
                notifyCheckView(2131231061, 2131231060)
            }
        }
    }

    /**
     * resId1 goes to the PM2.5 box and resId2 to the PM10 box.
     */
    private fun notifyCheckView(resId1: Int, resId2: Int) {
        pm25CheckBox!!.setImageResource(resId1)
        pm10CheckBox!!.setImageResource(resId2)
    }

    override fun onRightButtonClicked() {

    }

    override fun onLeftButtonClicked() {
        try {
            if (presenter!=null) {
                // The presenter pages back through ChangePageHelper on the view pager held by the
                // model.
                presenter?.onLeftButtonClicked()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun removeTopBarUIChanger() {

    }

    override fun onTopBarUISetting(root: FrameLayout, leftButton: ImageButton, rightButton: ImageButton, textView: TextView) {
        // The title is set only when getActivity returns non-null.
        getActivity()?.run {
            textView.text = this@UnitFragment.resources.getString(R.string.app_name)
        }
    }

    fun showMessageDialog(message: String?) {
    }

    private class CustomClickListener(reference: UnitFragment) : View.OnClickListener {
        private val instance: UnitFragment?

        init {
            val setting = WeakReference(reference)
            instance = setting.get()
        }

        override fun onClick(v: View) {
            // Checked in order: a match on the PM2.5 box or its root wins, then PM10, and any
            // other view does nothing. Presenter exceptions are printed, not rethrown.
            if (v == instance!!.pm25CheckBox || v.id == R.id.pm_25_check_box_root) {
                try {
                    instance.presenter?.onPM25CheckBoxClicked()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else if (v == instance.pm10CheckBox || v.id == R.id.pm_10_check_box_root) {
                try {
                    instance.presenter?.onPM10CheckBoxClicked()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    companion object {

        /**
         * Wires the presenter and model before returning; the model keeps the view pager so the
         * left top bar button can show the previous page.
         */
        fun newInstance(customViewPager: CustomViewPager): UnitFragment {
            val fragment = UnitFragment()
            fragment.presenter = UnitFragmentPresenter(fragment, UnitFragmentModel(customViewPager))
            return fragment
        }
    }
}

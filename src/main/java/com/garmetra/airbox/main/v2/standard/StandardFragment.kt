/*
 * Shows the PM2.5 standard picker. Two check images, each with its surrounding row, forward clicks
 * to a presenter, and the presenter calls back updateStandardView to show which standard is
 * checked. The presenter must be set before the view is created, as newInstance does; otherwise
 * every forwarded call throws and the exception is only printed. The main view model is fetched
 * from the activity when the view is built, so the presenter can signal a standard change.
 */
package com.garmetra.airbox.main.v2.standard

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
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager

class StandardFragment : Fragment(), TopBarFragment.ITopBarInterface.OnClickListener, TopBarFragment.ITopBarInterface.UIChanger, View.OnClickListener {
    private var presenter: IStandardContract.IStandardFragmentPresenter? = null
    fun setPresenter(presenter: IStandardContract.IStandardFragmentPresenter?) {
        this.presenter = presenter
    }

    /**
     * Throws instead of returning null, so the callers' !! never fires; each caller wraps the call
     * in a try block that prints and swallows the exception.
     */
    fun getPresenter(): IStandardContract.IStandardFragmentPresenter? {

        // require not null
        if (null == presenter) throw NullPointerException("No presenter.")
        return presenter
    }

    var mainViewModel: MainViewModel? = null
        private set
    private var pm25DefaultCheckBox: ImageButton? = null
    private var pm25AqiCheckBox: ImageButton? = null
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pm_standard_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(view)
    }

    fun findView(view: View) {
        mainViewModel = EdiViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        pm25DefaultCheckBox = view.findViewById(R.id.pm25_default_check_box_iv)
        pm25AqiCheckBox = view.findViewById(R.id.pm25_aqi_check_box_iv)
        pm25DefaultCheckBox?.setOnClickListener(this)
        pm25AqiCheckBox?.setOnClickListener(this)
        view.findViewById<View>(R.id.pm25_default_rt).setOnClickListener(this)
        view.findViewById<View>(R.id.pm25_aqi_rt).setOnClickListener(this)
        // The initial checked state is requested only after both check images are found, since the
        // presenter's callback sets their images.
        try {
            getPresenter()!!.getCurrentStandard()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLeftButtonClicked() {
        try {
            getPresenter()!!.onLeftButtonClicked()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onRightButtonClicked() {}

    override fun onTopBarUISetting(root: FrameLayout, leftButton: ImageButton, rightButton: ImageButton, textView: TextView) {
        // The title is set only while attached, since reading resources needs a host context.
        if (null != activity) {
            textView.text = resources.getString(R.string.app_name)
        }
    }

    override fun removeTopBarUIChanger() {}

    fun updateStandardView(standard: Int) {
        // Standard 0 checks the default image and 1 the AQI image; any other value falls back to
        // the default.
        when (standard) {
            0 -> notifyCheckView(R.drawable.check_on, R.drawable.check_off)
            1 -> notifyCheckView(R.drawable.check_off, R.drawable.check_on)
            else -> notifyCheckView(R.drawable.check_on, R.drawable.check_off)
        }
    }

    private fun notifyCheckView(resId1: Int, resId2: Int) {
        // Both views must have been found by findView first, or these assertions throw.
        pm25DefaultCheckBox!!.setImageResource(resId1)
        pm25AqiCheckBox!!.setImageResource(resId2)
    }

    fun showMessageDialog(message: String?) {}
    override fun onClick(v: View) {
        when (v.id) {
            // The check image and its row both trigger the same presenter call.
            R.id.pm25_default_check_box_iv, R.id.pm25_default_rt -> try {
                getPresenter()!!.onPM25DefaultClicked()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            R.id.pm25_aqi_check_box_iv, R.id.pm25_aqi_rt -> try {
                getPresenter()!!.onPM25AqiClicked()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Wires the fragment, presenter and model together, with the model holding the view pager
         * used for going back.
         */
        fun newInstance(customViewPager: CustomViewPager): StandardFragment {
            val standardFragment = StandardFragment()
            standardFragment.setPresenter(StandardFragmentPresenter(standardFragment, StandardFragmentModel(customViewPager)))
            return standardFragment
        }
    }
}

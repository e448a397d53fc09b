/*
 * Hosts a QR scanner as a child fragment, keeps the text of the last decoded code, and lets the
 * user hand that text to the add-device flow. onViewCreated either reuses the CaptureFragment
 * already attached to qr_capture_root or adds a new one. In both cases it attaches a fresh
 * listener: a successful decode updates qrText and shows it as a toast, and a failed decode clears
 * it. The add button writes qrText into the activity's shared MainViewModel and pages back through
 * customViewPager, which newInstance must supply.
 */
package com.garmetra.airbox.main.v2.addnew

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.ns.greg.library.qr_codec.AnalysisListener
import com.ns.greg.library.qr_codec.capture.CaptureFragment

class QRCodeFragment : Fragment(), TopBarFragment.ITopBarInterface.OnClickListener,
    TopBarFragment.ITopBarInterface.UIChanger, View.OnClickListener {
    /**
     * Set only by newInstance. onClick and onLeftButtonClicked dereference it with !!, so both
     * paths need it to be non-null.
     */
    private var customViewPager: CustomViewPager? = null
    // The text of the last QR code the scanner decoded.
    private var qrText: String? = null


    companion object {
        fun newInstance(customViewPager: CustomViewPager?): QRCodeFragment {
            val args = QRCodeFragment()
            args.customViewPager = customViewPager
            return args
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pm_qr_code_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Looking up an attached scanner first stops a recreated view from adding a second
        // CaptureFragment into the same container.
        val existing = childFragmentManager.findFragmentById(R.id.qr_capture_root) as? CaptureFragment
        val scannerFragment = existing ?: CaptureFragment.newInstance(1, R.color.m_airbox_blue)
        // The listener is set on a reused scanner as well, so its callbacks update this instance's
        // qrText.
        scannerFragment.setAnalysisListener(object : AnalysisListener {
            override fun onSuccess(text: String?, bitmap: Bitmap?) {
                // A repeat of the same code is ignored, so scanning one code twice in a row gives
                // one toast. A failure in between resets qrText, so the next identical scan shows
                // the toast again.
                if (text != null && text != qrText) {
                    qrText = text
                    showText()
                }
            }

            override fun onFailure() {
                // With qrText null, the add button does nothing until the next successful decode.
                qrText = null
            }
        })
        // The transaction is committed only for a newly created scanner; a reused one is already
        // attached.
        if (existing == null) {
            val transaction = childFragmentManager.beginTransaction()
            transaction.add(R.id.qr_capture_root, scannerFragment)
            transaction.commit()
        }

        view.findViewById<View>(R.id.qr_add_device).setOnClickListener(this)
        view.findViewById<View>(R.id.qr_decode).setOnClickListener(this)


    }

    override fun onResume() {
        super.onResume()

    }

    override fun onClick(v: View) {
        when (v.id) {
            // The scanned model goes to the add flow, which goes on with it as if it were picked
            // from the model list.
            R.id.qr_add_device -> qrText?.let {
                // This branch runs only after a decode has succeeded; a null qrText makes the tap
                // a no-op.
                EdiViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
                    .addLiveData.setSelectModel(it)
                ChangePageHelper.showPreviousFragment(customViewPager!!)
            }
            R.id.qr_decode -> showText()
        }
    }

    private fun showText() {
        // If nothing has been decoded yet, the toast shows the m_qr_code string instead.
        Toast.makeText(requireContext(), qrText ?: getString(R.string.m_qr_code), Toast.LENGTH_SHORT).show()
    }

    override fun removeTopBarUIChanger() {
    }

    override fun onTopBarUISetting(
        root: FrameLayout, leftButton: ImageButton,
        rightButton: ImageButton, textView: TextView
    ) {
        // The right button is hidden, which fits the empty onRightButtonClicked.
        rightButton.visibility = View.GONE
        textView.text = "QR Code Scanner"

    }

    override fun onLeftButtonClicked() {
        ChangePageHelper.showPreviousFragment(customViewPager!!)
    }

    override fun onRightButtonClicked() {

    }
}

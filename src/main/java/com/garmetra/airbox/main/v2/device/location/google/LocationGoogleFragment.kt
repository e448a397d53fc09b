/*
 * Shows a Google map on which the user confirms a device's location by dragging one marker within
 * a fixed area, then saves it through a presenter. onCreateView builds the MapView and asks for
 * the map asynchronously. onMapReady sets up the map with gestures off and asks the presenter for
 * the current location. updateMarker places the marker and moveToCurrentPoint zooms to it, then
 * renderRadar draws the circle and the bounds that onMarkerDragEnd enforces. Saving goes through
 * checkAccuracy's dialog: a button press sets the fuzzy flag, and the dialog's dismissal then
 * sends the marker position to the presenter.
 */
package com.garmetra.airbox.main.v2.device.location.google

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.dataset.map.google.CustomMarkerInfoAdapter
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.MapUtils
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.ns.greg.library.fancy_logger.FancyLogger

/**
 * Acts as the view for the presenter made in newInstance; map, marker-drag, top-bar, dialog and
 * LifeService events all arrive here.
 */
class LocationGoogleFragment : Fragment(), OnMapReadyCallback,
    GoogleMap.OnMarkerDragListener, GoogleMap.OnMapLoadedCallback, TopBarFragment.ITopBarInterface.OnClickListener,
    TopBarFragment.ITopBarInterface.UIChanger, CustomDialogFragment.CustomDialogInterface.onClickListener,
    CustomDialogFragment.CustomDialogInterface.onDismissListener, LifeService.LifeCallback {
    private var googleMapView: MapView? = null
    private var googleMap: GoogleMap? = null
    private var mainViewModel: MainViewModel? = null
    /**
     * The draggable marker; moveToCurrentPoint and the accuracy dismissal read it with !!, so
     * updateMarker must have run with a ready map first.
     */
    private var mCurrentMarker: Marker? = null
    /**
     * Set true by onTopBarUISetting and false by removeTopBarUIChanger and onPause; only
     * showWaitingPage reads it.
     */
    private var isThisVisible = false
    /**
     * Last circle drawn, kept so renderRadar can remove it and leave just one on the map.
     */
    private var circleBounds: Circle? = null
    /**
     * Rectangle around the circle, null until the first renderRadar; onMarkerDragEnd reads it with
     * !!.
     */
    private var limitBounds: LatLngBounds? = null
    /**
     * Reset by each checkAccuracy and set only by an accuracy button, so closing that dialog any
     * other way submits nothing.
     */
    private var clickedSetting = false
    /**
     * Set only by newInstance; when it is null, onMapReady skips asking for the location.
     */
    var presenter: ILocationGoogleContract.ILocationFragmentPresenter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        FancyLogger.e(TAG, "onCreateView", 3)
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val root = inflater.inflate(R.layout.pm_google_map_fragment, container, false)
        initMapView(savedInstanceState, root)
        return root
    }

    private fun initMapView(savedInstanceState: Bundle?, root: View) {
        googleMapView = root.findViewById(R.id.google_mapview)
        // MapView must receive the host lifecycle calls; onStart, onResume, onPause, onStop,
        // onSaveInstanceState, onDestroy and onLowMemory below pass them on.
        googleMapView?.onCreate(savedInstanceState)
        // onMapReady runs later; until then googleMap is null, and updateMarker and
        // moveToCurrentPoint do nothing.
        googleMapView?.getMapAsync(this)
        try {
            // A failure here is only printed, so the view is still returned.
            MapsInitializer.initialize(AirBoxApplication.getAirBoxApplicationContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(view)
    }

    override fun onStart() {
        super.onStart()
        googleMapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        googleMapView?.onResume()
    }

    override fun onStop() {
        super.onStop()
        googleMapView?.onStop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        googleMapView?.onSaveInstanceState(outState)
    }

    override fun onPause() {
        super.onPause()
        googleMapView?.onPause()
        // Clearing this on pause stops showWaitingPage from posting messages while the fragment is
        // in the background.
        isThisVisible = false
    }

    override fun onDestroy() {
        super.onDestroy()
        googleMapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        googleMapView?.onLowMemory()
    }

    fun findView(view: View) {
        // Obtained for the hosting activity, not for this fragment, so the activity's other
        // screens can reach the same MainViewModel.
        mainViewModel = EdiViewModelProviders.of(requireActivity()).get(
            MainViewModel::class.java
        )
    }

    fun showMessageDialog(requestValueString: String?) {
        // parentFragmentManager throws when the fragment is detached, so the dialog is skipped
        // then.
        if (activity != null) {
            DialogCreator.MessageType(
                null,
                R.string.dialog_set_device_location_title,
                requestValueString,
                R.string.m_ok,
                parentFragmentManager
            )
        }
    }

    fun showWaitingPage(message: String) {
        // Gated by the top-bar flag, whereas hideWaitingPage checks Fragment.isVisible, so showing
        // and hiding depend on different conditions.
        if (isThisVisible) mainViewModel!!.showWaitMessage(
            message
        )
    }

    fun hideWaitingPage() {
        if (isVisible) mainViewModel!!.setWaitHide()
    }

    fun moveToCurrentPoint() {
        if (googleMap != null) {
            // zoom to the current marker, then draw the allowed area around it
            val current = mCurrentMarker!!.position
            googleMap!!.animateCamera(
                CameraUpdateFactory.newLatLngZoom(current, 15f + 0.5f),
                500,
                object : GoogleMap.CancelableCallback {
                    override fun onFinish() {
                        renderRadar(current)
                    }

                    override fun onCancel() {}
                })
        }
    }

    fun locationUpdated() {
        // Passing this as listener routes the dialog's button and dismiss events to
        // onDialogButtonClick and onDialogDismiss.
        DialogCreator.MessageType(
            this,
            R.string.dialog_set_device_location_title,
            R.string.dialog_message_set_location_done,
            R.string.m_ok,
            parentFragmentManager
        )
        // Asks for fresh device data after the new location is confirmed.
        mainViewModel!!.queryDeviceImmediately()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        FancyLogger.e(TAG, "onMapReady", 3)
        this.googleMap = googleMap
        googleMap.setOnMarkerDragListener(this)
        googleMap.setOnMapLoadedCallback(this)
        googleMap.setInfoWindowAdapter(
            CustomMarkerInfoAdapter(
                requireActivity().layoutInflater
            )
        )
        val ui = googleMap.uiSettings
        ui.isCompassEnabled = false
        ui.isMapToolbarEnabled = false
        // With all gestures off, the camera moves only through moveToCurrentPoint.
        ui.setAllGesturesEnabled(false)
        if (presenter != null) presenter!!.getCurrentLocation()
    }

    override fun onMapLoaded() {
        FancyLogger.e(TAG, "onMapLoaded", 3)
    }

    fun updateMarker(dataSet: LatLng?, deviceName: String?) {
        if (googleMap != null && dataSet != null && deviceName != null) {
            // Each call adds a new marker object and points mCurrentMarker at it.
            mCurrentMarker =
                googleMap!!.addMarker(makeMarkerOptions(dataSet, deviceName, true))
            moveToCurrentPoint()
        }
    }

    private fun renderRadar(latLng: LatLng) {
        // Removing the old circle first keeps at most one radar circle on the map.
        if (circleBounds != null) circleBounds!!.remove()
        circleBounds = googleMap!!.addCircle(
            CircleOptions()
                .center(latLng)
                .radius(MOVE_RADIUS.toDouble())
                .strokeColor(resources.getColor(R.color.m_airbox_blue))
                .fillColor(resources.getColor(R.color.m_airbox_blue_40))
        )
        // Bounds come from the same centre and radius, so the drag limit matches the drawn
        // circle's extent.
        limitBounds = MapUtils.getGoogleBoundsByRadius(latLng, MOVE_RADIUS)
    }

    private fun makeMarkerOptions(
        latLng: LatLng,
        title: String?,
        isDraggable: Boolean
    ): MarkerOptions {
        return MarkerOptions()
            .position(latLng)
            .title(title)
            .draggable(isDraggable)
    }

    override fun onMarkerDragStart(marker: Marker) {
        marker.hideInfoWindow()
    }

    override fun onMarkerDrag(marker: Marker) {}
    override fun onMarkerDragEnd(marker: Marker) {
        val position = marker.position
        // The check uses the MapUtils rectangle, not the circle, so containment follows the box's
        // edges.
        if (limitBounds!!.contains(position)) {
            marker.showInfoWindow()
        } else {
            // Out-of-range drops snap back to the box centre, which is the point renderRadar was
            // given; for example, a marker dragged well past 500 m east returns to the original
            // spot.
            marker.position = limitBounds!!.center
        }
    }

    override fun onRightButtonClicked() {
        // Saving needs both a presenter and a placed marker; otherwise the save button does
        // nothing.
        if (presenter != null && mCurrentMarker != null) {
            checkAccuracy()
        }
    }

    override fun onLeftButtonClicked() {
        presenter!!.onLeftButtonClicked()
    }

    override fun onTopBarUISetting(
        frameLayout: FrameLayout,
        leftButton: ImageButton,
        rightButton: ImageButton,
        title: TextView
    ) {
        // The top bar now belongs to this screen, which enables showWaitingPage.
        isThisVisible = true
        leftButton.setImageResource(R.drawable.top_arrow_left_selector)
        rightButton.setImageResource(R.drawable.top_save_selector)
        rightButton.visibility = View.VISIBLE
        if (activity != null) title.text = getString(R.string.dialog_set_device_location_title)
    }

    override fun removeTopBarUIChanger() {
        isThisVisible = false
    }

    override fun onDialogButtonClick(tag: String?, dialog: Dialog?, which: Int) {
        when (which) {
            // The negative button carries the inaccurate-location label and sends 1; the positive,
            // accurate label sends 0.
            DialogInterface.BUTTON_NEGATIVE -> if (tag == ACCURACY_TAG) {
                clickedSetting = true
                // a choice was made, so dismissing the dialog submits the marker position
                presenter!!.setFuzzyEnabled(1)
                // cancel() dismisses the dialog, so onDialogDismiss runs next with clickedSetting
                // already true.
                dialog!!.cancel()
            }
            DialogInterface.BUTTON_POSITIVE -> if (tag == ACCURACY_TAG) {
                clickedSetting = true
                // a choice was made, so dismissing the dialog submits the marker position
                presenter!!.setFuzzyEnabled(0)
                dialog!!.cancel()
            } else if (tag == MESSAGE_ONLY_TAG) {
                presenter!!.onLeftButtonClicked()
                dialog!!.cancel()
            }
        }
    }

    override fun onDialogDismiss(tag: String?) {
        // The accuracy dialog submits the marker position only after a button press; a
        // message-only dialog instead re-centres the map and redraws the circle.
        if (tag == ACCURACY_TAG) {
            if (clickedSetting) {
                presenter!!.onRightButtonClicked(mCurrentMarker!!.position)
            }
        } else if (tag == MESSAGE_ONLY_TAG) {
            moveToCurrentPoint()
        }
    }

    private fun checkAccuracy() {
        // Cleared before each dialog so a flag left from an earlier dialog cannot trigger a save.
        clickedSetting = false
        val mOptions = DialogCreator.createOptions(this)
        mOptions.setTitle(R.string.dialog_choose_location_title)
        mOptions.setMessage(R.string.pm_choose_location_map_tips)
        mOptions.setNegativeLabel(R.string.pm_inaccuracy_location)
        mOptions.setPositiveLabel(R.string.pm_accuracy_location)
        mOptions.create(parentFragmentManager, ACCURACY_TAG)
    }

    companion object {
        private const val TAG = "WholeMapFragment"
        /**
         * Tags compared in onDialogButtonClick and onDialogDismiss to tell the dialogs apart.
         */
        private const val ACCURACY_TAG = "accuracy2.yesno"
        private const val MESSAGE_ONLY_TAG = "onlyMessage"

        fun newInstance(
            deviceDataSet: DeviceDataSet,
            lifeService: LifeService,
            customViewPager: CustomViewPager
        ): LocationGoogleFragment {
            val fragment = LocationGoogleFragment()
            // The presenter gets both the fragment and a model holding the device data, service
            // and pager, linking view and model.
            fragment.presenter = LocationGoogleFragmentPresenter(
                fragment,
                LocationGoogleFragmentModel(deviceDataSet, lifeService, customViewPager)
            )
            return fragment
        }

        /**
         * Metres, used for both the drawn circle and the drag bounds.
         */
        private const val MOVE_RADIUS = 500
    }

    /** Device results from LifeService, handed to the presenter (main thread). */
    override fun onLifeCallback(strDUID: String?, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int) {
        // A null DUID is passed on as an empty string, so the presenter always receives a non-null
        // ID.
        presenter?.onLifeCallback(strDUID ?: "", nJob, nCustomID, bpData, nDataSize, nReturn)
    }

    override fun toString(): String {
        // Fixed label for this fragment, independent of TAG.
        return "LocationMap"
    }

 }

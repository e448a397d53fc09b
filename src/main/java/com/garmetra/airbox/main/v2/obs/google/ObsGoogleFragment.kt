/*
 * Shows one air-quality station as a marker on a Google map inside a pager page, with a small
 * custom button overlay. newInstance attaches a presenter built over a model holding the pager and
 * data set. onViewCreated runs findView, which adds the overlay, initializes Maps and requests the
 * map asynchronously. When onMapReady fires, it asks the presenter for the current map item, draws
 * its marker and animates the camera to it. The fields googleMap, currentMarker and isMapLoaded
 * are set by map callbacks and read by the overlay's location button, and top and bottom bar
 * callbacks adjust the shared bars for this page.
 */
package com.garmetra.airbox.main.v2.obs.google

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.dataset.map.google.CustomMarkerInfoAdapter
import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.utils.MapIconUtils
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.ns.greg.library.fancy_logger.FancyLogger

import java.lang.ref.WeakReference

class ObsGoogleFragment : SupportMapFragment(), OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnMapClickListener,
        TopBarFragment.ITopBarInterface.OnClickListener, TopBarFragment.ITopBarInterface.UIChanger,
        BottomBarFragment.IBottomBarInterface.UIChanger {

    private var googleMap: GoogleMap? = null
    private var currentMarker: Marker? = null
    private var isMapLoaded: Boolean = false

    var presenter: IObsGoogleContract.IObsFragmentPresenter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Passes null rather than the incoming bundle, so the map fragment is created without any
        // saved state.
        super.onCreate(null)
    }

    override fun onResume() {
        super.onResume()
        FancyLogger.e(TAG, "onResume", 3)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        FancyLogger.e(TAG, "onCreateView", 3)
        // Also ignores the saved bundle, for the same reason as onCreate.
        return super.onCreateView(inflater, container, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(view)
    }

    fun findView(view: View) {
        // The map's built-in controls live in the parent of the view with id 1
        val mapView = view.findViewById<View>(Integer.parseInt("1"))?.let { it.parent as RelativeLayout }
        // If the controls container is not found, no overlay is added, but map setup below still
        // runs.
        if (mapView != null) {
            // Inflated with no root; addView then gives it the RelativeLayout's default params,
            // which is why the cast below succeeds.
            val toolsView = LayoutInflater.from(context).inflate(R.layout.pm_custom_map_tools, null)
            val buttonLayout = toolsView as LinearLayout
            mapView.addView(buttonLayout)
            val parms = buttonLayout.layoutParams as RelativeLayout.LayoutParams
            // Pins the overlay to the top-right corner of the map controls container.
            parms.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
            parms.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
            buttonLayout.layoutParams = parms
            val listener = CustomMapButtonClickListener(this)
            // Only the my-location button gets a listener; the info, windy and IDW buttons from
            // the same layout are hidden.
            val mapLocationImg = view.findViewById<View>(R.id.pm_map_my_location_button)
            mapLocationImg.setOnClickListener(listener)
            val informationButton = view.findViewById<View>(R.id.pm_map_info_button)
            informationButton.visibility = View.GONE
            val windyButton = mapView.findViewById<View>(R.id.pm_map_windy_button)
            windyButton.visibility = View.GONE

            val idwMapButton = mapView.findViewById<View>(R.id.pm_map_idw_button)
            idwMapButton.visibility = View.GONE
        }


        // A failed Maps initialization is only printed, and the map is still requested afterwards.
        try {
            MapsInitializer.initialize(AirBoxApplication.airBoxApplicationContext)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        getMapAsync(this)
        // The Play services status is checked after the map request, and it is only logged, so
        // nothing here stops setup when services are missing.
        val intStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AirBoxApplication.airBoxApplicationContext)
        when (intStatus) {
            ConnectionResult.SUCCESS -> {
            }
            ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> FancyLogger.e(TAG, "Service version update required", 1)
            ConnectionResult.SERVICE_DISABLED -> FancyLogger.e(TAG, "Service disable", 1)
            else -> FancyLogger.e(TAG, "Service unavailable", 1)
        }
    }

    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        // Registers this fragment for taps and for the load-finished signal that sets isMapLoaded.
        googleMap!!.setOnMapClickListener(this)
        googleMap!!.setOnMapLoadedCallback(this)
        // Enabling the location layer throws SecurityException without location permission; the
        // error is printed and setup continues.
        try {
            googleMap!!.isMyLocationEnabled = true
        } catch (e: SecurityException) {
            e.printStackTrace()
        }

        // Needs an attached activity, because getActivity() is asserted non-null.
        googleMap!!.setInfoWindowAdapter(CustomMarkerInfoAdapter(getActivity()!!.layoutInflater))

        val uiSettings = googleMap!!.uiSettings
        // The built-in location button and toolbar are turned off, since the overlay supplies its
        // own location button.
        uiSettings.isMyLocationButtonEnabled = false
        uiSettings.isCompassEnabled = false
        uiSettings.isMapToolbarEnabled = false
        uiSettings.isRotateGesturesEnabled = false
        uiSettings.isTiltGesturesEnabled = false

        var item: GoogleMapItem? = null

        // A null presenter or a failing lookup is caught here, so item stays null and no marker is
        // drawn.
        try {
            item = presenter!!.currentMapItem
        } catch (e: Exception) {
            e.printStackTrace()
        }

        if (googleMap != null && item != null) {
            val pm: Int
            var level: Int
            // Unit setting 0 selects PM2.5, and any other value selects PM10. The chosen reading
            // goes through toInt once, and that same Int is used both for the level lookup and as
            // the icon's label text.
            if (PM25Helper.getCurrentUnitSetting() == 0) {
                pm = item!!.pm25.toInt()
                level = PM25Helper.pm25ValueTolLevel(pm)
            } else {
                pm = item!!.pm10.toInt()
                level = PM25Helper.pm10ValueTolLevel(pm)
            }

            // -1 is passed to the icon builder when the ADF check is off; otherwise the item's ADF
            // status is used.
            var adf = -1
            if (PM25Helper.checkAdf()) {
                adf = item!!.adfStatus
            }
            currentMarker = googleMap!!.addMarker(makeMarkerOptions(item!!.position, item!!.getTheName()!!, MapIconUtils.createGoogleMapItemIcon(AirBoxApplication.airBoxApplicationContext, item!!.odm, level, item!!.status!!, adf).makeIcon(pm.toString())))
            if (currentMarker != null) {
                // Opens the station's info window right away, using CustomMarkerInfoAdapter.
                currentMarker!!.showInfoWindow()
            }

            moveToCurrentPoint()
        }
    }

    private fun makeMarkerOptions(position: LatLng, title: String, icon: Bitmap): MarkerOptions {

        val options = MarkerOptions()
                .position(position)
                .title(title)
                .icon(BitmapDescriptorFactory.fromBitmap(icon))
                .draggable(false)
        return options
    }

    private fun moveToCurrentPoint() {
        // Flies to the marker at zoom 17 over 500 ms.
        googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(currentMarker!!.position, 17f), 500, null)
    }

    override fun onMapLoaded() {
        // Gates the overlay's location button until the map has finished loading.
        isMapLoaded = true
    }

    override fun onMapClick(latLng: LatLng) {
        // Reopens the station's info window after a tap elsewhere on the map.
        currentMarker?.showInfoWindow()
    }

    override fun onLeftButtonClicked() {
        try {
            // Back navigation is delegated to the presenter; if the presenter is missing, the
            // error is only printed.
            presenter!!.onLeftButtonClicked()
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    override fun onRightButtonClicked() {}

    override fun removeTopBarUIChanger() {}

    override fun removeBottomBarUIChanger() {}

    override fun onTopBarUISetting(rootView: FrameLayout, leftBtn: ImageButton, rightBtn: ImageButton, titleTxt: TextView) {
        val app = AirBoxApplication.airBoxApplicationContext
        // This page hides the top bar's right button and shows the app name as its title.
        rightBtn.visibility = View.GONE
        titleTxt.text = app.getString(R.string.app_name)
    }

    override fun onBottomBarUISetting(rootView: View, icons: IntArray) {
        // This page hides the bottom bar entirely.
        rootView.visibility = View.GONE
    }

    fun showMessageDialog(data: String?) {

    }

    override fun toString(): String {
        return "ObserverMap"
    }

    /**
     * Handles the overlay's my-location button. It re-centres on the station marker only after the
     * map has loaded and a marker exists; otherwise a click does nothing.
     */
    private class CustomMapButtonClickListener internal constructor(customMapViewInstance: ObsGoogleFragment) : View.OnClickListener {
        private val instance: ObsGoogleFragment? = WeakReference(customMapViewInstance).get()

        override fun onClick(view: View) {
            when (view.id) {
                R.id.pm_map_my_location_button -> {
                    val ins = instance

                    if (ins!!.isMapLoaded && ins.currentMarker != null) {
                        ins.googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(ins.currentMarker!!.position, 17f), 500, null)
                    }
                }
            }
        }
    }

    companion object {

        private val TAG = "HistoryFragment"

        /**
         * Wires the presenter and model before the fragment is shown, because onMapReady and the
         * left button both read from the presenter.
         */
        fun newInstance(customViewPager: CustomViewPager, dataSet: DeviceDataSet?): ObsGoogleFragment {
            val obsGoogleFragment = ObsGoogleFragment()
            obsGoogleFragment.presenter = ObsGoogleFragmentPresenter(obsGoogleFragment, ObsGoogleFragmentModel(customViewPager, dataSet))
            return obsGoogleFragment
        }
    }
}

/*
 * Shows the favorite devices as clustered markers on a Google Map, using a presenter that
 * newInstance wires up. findView attaches LiveData observers from MainViewModel, adds a tool bar
 * and a waiting page over the map, and asks for the map. onMapReady then sets up the map and a
 * ClusterManager and starts a background CreateMapItemsFromModel task. Results from that task and
 * from other GreenHook work come back as BaseRun objects to FavoriteMapObserver, which switches on
 * the command number and redraws the items through clearMap and the drawMapItems overloads. The
 * map callbacks, the button listener and the observer all share flags such as isMapLoaded, isMoved
 * and createTask, and drawing needs mClusterManager, which exists only once onMapReady has run.
 */
package com.garmetra.airbox.main.v2.favorite.map.google

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.v2.IUpdateFeatures
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.dataset.map.google.CustomMarkerInfoAdapter
import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.garmetra.airbox.main.v2.handle.GreenHook
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.WaitingPage
import com.garmetra.airbox.main.v2.widget.map.google.GoogleClusterRenderer
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import com.garmetra.airbox.tools.handler.BaseHandler
import com.garmetra.airbox.tools.location.LocationHandler
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.algo.GridBasedAlgorithm
import com.ns.greg.library.fancy_logger.FancyLogger
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.BaseThreadTask
import com.ns.greg.library.fasthook.functions.BaseRun
import com.ns.greg.library.fasthook.functions.EasyRun0
import com.ns.greg.library.fasthook.functions.EasyRun1
import com.ns.greg.library.fasthook.functions.EasyRun2
import com.ns.greg.library.fasthook.observer.BaseObserver

import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The fragment itself is the listener for the map callbacks, the camera idle callback and the
 * cluster item clicks that onMapReady installs.
 */
class FavoriteGoogleMapFragment: SupportMapFragment(),
        OnMapReadyCallback, GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnCameraIdleListener, ClusterManager.OnClusterItemClickListener<GoogleMapItem>,
        ClusterManager.OnClusterClickListener<GoogleMapItem>,
        TopBarFragment.ITopBarInterface.OnClickListener,
        TopBarFragment.ITopBarInterface.UIChanger,
        BottomBarFragment.IBottomBarInterface.UIChanger
        , CustomDialogFragment.CustomDialogInterface.onShowListener, IUpdateFeatures {

    companion object{

        private const val TAG = "FavoriteMapFragment"

        /**
         * Tag passed to DialogCreator for the info dialog. onDialogShow matches the same string to
         * fill that dialog in.
         */
        private const val MAP_INFO = "map.info"

        /**
         * This is the only place shown that sets presenter. A fragment made with the plain
         * constructor keeps presenter null, and the presenter!! calls below would then throw.
         */
        fun newInstance(lifeService: LifeService, customViewPager: CustomViewPager): FavoriteGoogleMapFragment{

            val fragment = FavoriteGoogleMapFragment()

            fragment.presenter = FavoriteGoogleMapFragmentPresenter(fragment, FavoriteGoogleMapFragmentModel(lifeService, customViewPager))

            return fragment

        }

    }

    // Every use dereferences it with !!. All of them except the one in
    // CreateMapItemsFromModel.runImp sit inside try blocks that print the failure and carry on.
    var presenter: IFavoriteGoogleMapContract.IFavoriteMapFragmentPresenter? = null

    // Non-null while a CreateMapItemsFromModel build is running. createMapItemsFromModel starts a
    // new build only when it is null, and the observer clears it for command 8 in both onCompleted
    // and onError.
    private var createTask: BaseThreadTask? = null

    // Created in onMapReady and null before that. clearMap and updateMap check for null, while the
    // drawing methods use !! inside try blocks.
    private var mClusterManager: ClusterManager<GoogleMapItem>? = null

    private var googleMap: GoogleMap? = null

    // When non-null, its map item is added next to the favorites. This happens in the background
    // build, but only for a device that is not an own device, and in command 9 results.
    private var currentRecommendationDevice: DeviceDataSet? = null

    // Set by onMapLoaded and never cleared in this class. It gates both tool buttons and the local
    // recommendation update.
    private var isMapLoaded = false

    // Makes the first jump to the current location in onMapReady happen at most once. onMapLoaded
    // also sets it when GPS is off.
    private var isMoved = false

    // True between onTopBarUISetting and removeTopBarUIChanger.
    private var isThisVisible = false

    // Raised by refreshMapItems. Lowered by every observer result or error for commands 8, 9 and
    // 10, and by hideWaitingPage.
    private val atomicQuerying = AtomicBoolean()

    // A single instance, so the same object can be added to GreenHook and later removed from it.
    private val favoriteMapObserver = FavoriteMapObserver(this)

    // Created in onCreate. The waiting page methods post through it with !!, so they must not run
    // before onCreate.
    private var favoriteMapHandler: FavoriteMapHandler? = null

    private var mainViewModel: MainViewModel? = null

    // Recreated with each new map view in findView. The previous instance is detached from its old
    // parent first.
    private var waitingPage: WaitingPage? = null

    private fun registerObserver() {

        GreenHook.getInstance().addObserver(favoriteMapObserver)

    }

    private fun unregisterObserver() {

        GreenHook.getInstance().removeObserver(favoriteMapObserver)

    }


    override fun onCreate(savedInstanceState: Bundle?) {

        FancyLogger.e(TAG, "onCreate", 3)
        super.onCreate(savedInstanceState)

        favoriteMapHandler = FavoriteMapHandler(this)

    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {

        FancyLogger.e(TAG, "onViewStateRestored : $savedInstanceState", 3)

        super.onViewStateRestored(savedInstanceState)

        // The observer is attached once the view state is restored, so GreenHook results can reach
        // the map from then until onDestroy.
        registerObserver()

    }

    override fun onResume() {

        FancyLogger.e(TAG, "onResume", 3)

        super.onResume()

    }

    override fun onPause() {

        FancyLogger.e(TAG, "onPause", 3)

        super.onPause()

    }

    override fun onDestroy() {

        MyLog.e("123", "FavoriteGoogleMapFragment onDestroy---->")

        super.onDestroy()

        // Removing the observer stops later GreenHook results from reaching this fragment.
        unregisterObserver()
    }

    override fun onLowMemory() {

        super.onLowMemory()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return super.onCreateView(inflater, container, savedInstanceState)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        findView(view)

    }

    // The LiveData observers use viewLifecycleOwner, so they stop with the view. The tools and
    // waiting page are added only when the map view with id 1 is found. getMapAsync runs in every
    // case.
    fun findView(view: View){

        var rl: RelativeLayout? = null

        // The map view (id 1) sits inside a RelativeLayout that hosts the custom tools
        if (view.findViewById<View>(1) != null) {

            val mapView = view.findViewById<View>(1).parent

            rl = mapView as RelativeLayout

        }

        mainViewModel = EdiViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)

        mainViewModel!!.updateRecommendation.observe(viewLifecycleOwner) { device1: DeviceDataSet? ->


            try {

                // The presenter receives the device even before the map has loaded. The local
                // update runs only once isMapLoaded is true.
                presenter!!.updateRecommendationDevice(device1)

                if (isMapLoaded) {

                    updateRecommendationDevice()

                }

            } catch (e: Exception) {

                e.printStackTrace()

            }

        }

        // A null value passes the != 0 test, so null and every non-zero unit trigger updateMap and
        // only 0 is ignored. For example, 2 rebuilds the items and 0 does not.
        mainViewModel!!.unitChange.observe(viewLifecycleOwner){ co2unit: Int? ->

            if (co2unit != 0) {

                updateMap()

            }

        }

        // Same rule as unitChange: any value except 0, null included, clears the map and rebuilds
        // its items.
        mainViewModel!!.standChange.observe(viewLifecycleOwner){stand: Int? ->

            if (stand != 0) {

                updateMap()

            }

        }

        mainViewModel!!.filterList.observe(viewLifecycleOwner){filterList ->

            if (filterList != null) {

                filterList.size

            }

        }

        // The map is cleared before the null check, so a null list still empties the map. A
        // non-null list is handed to the presenter.
        mainViewModel!!.updateFavoriteMap.observe(viewLifecycleOwner){deviceList: List<DeviceDataSet>? ->

            try {

                clearMap()

                if (deviceList != null) {

                    presenter!!.updateDeviceFromCloud(deviceList)

                }

            } catch (e: Exception) {

                e.printStackTrace()

            }

        }

        if (rl != null) {

            // Inflated with the container for its layout params but not attached, so it can be
            // added explicitly and then pinned to the top right corner.
            val view = LayoutInflater.from(context).inflate(R.layout.pm_custom_map_tools, rl, false)
            val moreSetting = view as LinearLayout
            rl.addView(moreSetting)

            val layoutParams = moreSetting.layoutParams as RelativeLayout.LayoutParams
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
            moreSetting.layoutParams = layoutParams

            val customMapButtonClickListener = CustomMapButtonClickListener(this)

            // Both visible tool buttons share one listener, which switches on the view id.
            rl.findViewById<View>(R.id.pm_map_info_button).setOnClickListener(customMapButtonClickListener)
            rl.findViewById<View>(R.id.pm_map_my_location_button).setOnClickListener(customMapButtonClickListener)

            rl.findViewById<View>(R.id.pm_map_windy_button).visibility = View.GONE

            rl.findViewById<View>(R.id.pm_map_idw_button).visibility = View.GONE


            // waitingPage outlives the view, so a previous one must leave its old parent before a
            // new one replaces it.
            waitingPage?.let {

                if (it.parent != null) {

                    (it.parent as ViewGroup).removeView(waitingPage)
                }

            }

            waitingPage = WaitingPage(context)
            waitingPage!!.visibility = View.GONE
            // Added last and at full size, so while visible it is drawn over both the map and the
            // tools.
            rl.addView(waitingPage, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))

        }




        try {
            // Failures are only printed, and getMapAsync still runs below.
            MapsInitializer.initialize(AirBoxApplication.getAirBoxApplicationContext())
        } catch (e: Exception) {
            e.printStackTrace()
        }

        getMapAsync(this)

        // The Play services status is only logged. Nothing else in this method reads the result.
        val status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(AirBoxApplication.getAirBoxApplicationContext())

        if (status != ConnectionResult.SUCCESS) {

            when (status) {

                ConnectionResult.SERVICE_DISABLED -> {

                    FancyLogger.e(TAG, "Service disable", 3)

                }

                ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> {

                    FancyLogger.e(TAG, "Service version update required", 3)

                }

                else -> {

                    FancyLogger.e(TAG, "Service unavailable", 3)

                }

            }

        }


    }

    // Stores the map, applies the raw style, installs the callbacks and the cluster manager, then
    // starts the first item build. createMapItemsFromModel comes last because the background task
    // adds items to mClusterManager.
    override fun onMapReady(googleMap: GoogleMap) {

        FancyLogger.e(TAG, "onMapReady", 3)

        this.googleMap = googleMap

        this.googleMap!!.setMapStyle(MapStyleOptions.loadRawResourceStyle(context, R.raw.map_style))

        this.googleMap!!.setOnMapLoadedCallback(this)

        this.googleMap!!.setOnCameraIdleListener(this)

        try {

            // Throws SecurityException without location permission. Catching it lets the rest of
            // the setup continue with the my-location layer left off.
            googleMap.isMyLocationEnabled = true

        } catch (e: SecurityException) {

            e.printStackTrace()

        }

        // If no location is known, the camera stays at the map's default position.
        val location = LocationHandler.getInstance()!!.location

        location?.let {

            if (!isMoved) {

                isMoved = true

                // Example: a location of 25.03, 121.56 moves the camera straight to that point at
                // zoom 10.5, with no animation.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(it.latitude, it.longitude), 10.5f))

            }

        }

        val layoutInflater = this.requireActivity().layoutInflater

        val customMarkerInfoAdapter = CustomMarkerInfoAdapter(layoutInflater)

        googleMap.setInfoWindowAdapter(customMarkerInfoAdapter)

        val uiSettings = googleMap.uiSettings

        // The built-in location button is off. pm_map_my_location_button animates the camera
        // instead.
        uiSettings.isMyLocationButtonEnabled = false

        uiSettings.isCompassEnabled = false

        uiSettings.isMapToolbarEnabled = false

        uiSettings.isRotateGesturesEnabled = false

        uiSettings.isTiltGesturesEnabled = false

        // The renderer and the grid algorithm are set before any item is added, so the first build
        // already uses them.
        mClusterManager = ClusterManager(AirBoxApplication.getAirBoxApplicationContext(), googleMap)

        mClusterManager!!.renderer = GoogleClusterRenderer(AirBoxApplication.getAirBoxApplicationContext(),
                this.googleMap, mClusterManager)

        mClusterManager!!.algorithm = GridBasedAlgorithm()

        // Sending marker and info window clicks to the cluster manager is what lets
        // onClusterItemClick fire for taps on single markers.
        googleMap.setOnMarkerClickListener(mClusterManager)

        googleMap.setOnInfoWindowClickListener(mClusterManager)

        mClusterManager!!.setOnClusterItemClickListener(this)

        createMapItemsFromModel()

    }

    // Runs once the map has rendered. From here on, the info and my-location buttons respond.
    override fun onMapLoaded() {

        isMapLoaded = true

        FancyLogger.e(TAG, "onMapLoaded", 3)

        val locationHandler = LocationHandler.getInstance()!!

        if (!locationHandler.isGpsEnabled) {

            // Without GPS, the first camera jump is treated as already done.
            isMoved = true

        }

    }

    // Called with the tag of the dialog being shown. Only MAP_INFO is handled, and for that tag
    // dialog must be non-null or the !! throws.
    override fun onDialogShow(tag: String?, dialog: Dialog?) {

        when (tag) {

            MAP_INFO -> {

                dialog!!.let {

                    val icon = it.findViewById<ImageView>(R.id.map_info_1_iv)
                    icon.setImageResource(2131231042)

                    val info = it.findViewById<TextView>(R.id.map_info_1_tv)
                    info.setText(R.string.pm_location_tips)

                    // Only the first info row stays visible, with its icon and text replaced by
                    // the location tips.
                    it.findViewById<View>(R.id.map_info_2_root).visibility = View.GONE

                    it.findViewById<View>(R.id.pm_info_3_root).visibility = View.GONE

                    // The cancel button closes the dialog.
                    it.findViewById<View>(R.id.pm_dialog_cancel_button).setOnClickListener {

                        dialog.dismiss()

                    }

                }

            }

        }

    }

    fun showMessageDialog(message: String?){

    }

    // Receives BaseRun results from GreenHook and applies them to the fragment by command number.
    // data must be non-null. Command types that are not Int, or numbers not listed, are ignored.
    private class FavoriteMapObserver internal constructor(instance: FavoriteGoogleMapFragment): BaseObserver<BaseRun?> {

        private val instance = WeakReference(instance).get()

        override fun onCompleted(data: BaseRun?) {

            val commandType = data!!.commandType

            if (commandType is Int) {

                when (commandType) {

                    // Device list received from the cloud
                    13 -> {

                        // result1 holds the device list. A null list leaves the map untouched.
                        val cloudResponse = (data as EasyRun1<*, List<DeviceDataSet>?>).result1

                        if (cloudResponse != null) {

                            try {

                                // Clearing first means the presenter's update starts from an empty
                                // map.
                                instance!!.clearMap()

                                instance!!.presenter!!.updateDeviceFromCloud(cloudResponse)

                            } catch (e: Exception) {

                                e.printStackTrace()

                            }

                        }

                    }

                    // Map items created from the model
                    8 -> {

                        // The background task only added items, and this cluster() call makes them
                        // appear. Clearing createTask lets the next createMapItemsFromModel start
                        // a new build.
                        instance!!.mClusterManager!!.cluster()

                        instance!!.atomicQuerying.set(false)

                        instance!!.createTask = null

                    }

                    // Items to remove and items to add
                    9 -> {

                        instance!!.atomicQuerying.set(false)

                        // result1 holds the items to remove and result2 the items to add. Both
                        // must be non-null, or the !! below throws.
                        val easyRun = data as EasyRun2<*, List<GoogleMapItem?>?, MutableList<GoogleMapItem?>?>

                        val removes: List<GoogleMapItem?>? = easyRun.result1

                        val addItems: MutableList<GoogleMapItem?>? = easyRun.result2

                        instance!!.currentRecommendationDevice?.let {

                            // The recommendation device is appended to the add list whenever it is
                            // set.
                            addItems!!.add(DataMakeHelper.makeGoogleMapItemFromDeviceDataSet(it))

                        }

                        instance!!.drawMapItems(removes!!, addItems!!)

                    }

                    // Favorite map items rebuilt
                    10 -> {

                        instance!!.atomicQuerying.set(false)

                        val easyRun = data as EasyRun2<*, List<GoogleMapItem?>?, List<GoogleMapItem?>?>

                        val removes: List<GoogleMapItem?> = easyRun.result1!!

                        val addItems: List<GoogleMapItem?>? = easyRun.result2

                        MyLog.e("123", "BUILD_FAVORITE_MAP_ITEMS")

                        // Uses the single-list overload, so the map ends up showing exactly
                        // addItems. The waiting page is then hidden.
                        instance!!.drawMapItems(addItems!!)

                        instance!!.hideWaitingPage()

                    }

                }

            }

        }

        /**
         * The failure side of onCompleted. The same commands lower atomicQuerying. Command 8 also
         * frees createTask, so a failed build does not block later ones, and command 10 hides the
         * waiting page.
         */
        override fun onError(data: BaseRun?) {

            val commandType = data!!.commandType

            if (commandType is Int) {

                when (commandType) {

                    8 -> {

                        instance!!.atomicQuerying.set(false)

                        instance!!.createTask = null

                    }

                    9 -> instance!!.atomicQuerying.set(false)

                    10 -> {

                        instance!!.atomicQuerying.set(false)

                        instance!!.hideWaitingPage()

                    }

                }

            }

        }

    }

    // Handles the two tool buttons added in findView. Both do nothing until isMapLoaded is true.
    private class CustomMapButtonClickListener internal constructor(instance: FavoriteGoogleMapFragment): View.OnClickListener {

        private val instance = WeakReference(instance).get()

        override fun onClick(view: View) {

            when (view.id) {

                R.id.pm_map_info_button -> {

                    if (instance!!.isMapLoaded) {

                        // A getCurrentStandard() of 1 picks the AQI layout. Any other value, for
                        // example 0 or 2, picks the UK layout.
                        val layout = when (PM25Helper.getCurrentStandard()) {

                            1 -> R.layout.pm_map_aqi_info_dialog

                            else ->  R.layout.pm_map_uk_info_dialog

                        }

                        // The MAP_INFO tag makes onDialogShow fill in the dialog when it appears.
                        DialogCreator.CustomViewType(instance!!, layout, MAP_INFO, instance!!.parentFragmentManager)

                    }

                }

                R.id.pm_map_my_location_button -> {

                    if (instance!!.isMapLoaded) {

                        val location = LocationHandler.getInstance()!!.location

                        if (location != null) {

                            FancyLogger.e(TAG, "Favorite moveMapCamera location={" + location.latitude + "," + location.longitude + "}", 1)

                            // Animates over 500 ms to zoom 10.5, the same zoom as the first camera
                            // move. With no known location, nothing happens.
                            instance!!.googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 10.5f), 500, null)

                        }

                    }

                }

            }

        }

    }

    // ClusterManager changes reach the screen only after cluster(), so the items are cleared and
    // then re-clustered. A null manager is skipped, and exceptions are printed, not thrown.
    fun clearMap(){

        try {

            mClusterManager?.let {

                it.clearItems()

                it.cluster()

            }

        } catch (e: Exception) {

            e.printStackTrace()

        }

    }

    // clearItems runs after the removals, so the final content is exactly addItems whatever
    // removes holds. Example: 2 removes and 5 adds leave 5 items. Two empty lists leave an empty
    // map and skip the second cluster().
    fun drawMapItems(removes: List<GoogleMapItem?>, addItems: List<GoogleMapItem?>){

        try {

            for (googleMapItem in removes) {

                mClusterManager!!.removeItem(googleMapItem)

            }
            mClusterManager!!.clearItems()
            mClusterManager!!.cluster()
            for (googleMapItem in addItems) {

                mClusterManager!!.addItem(googleMapItem)

            }
            if (removes.isNotEmpty() || addItems.isNotEmpty()) {

                mClusterManager!!.cluster()

            }

        } catch (e: Exception) {

            e.printStackTrace()

        }

    }

    // Replaces every item with addItems. An empty list leaves the map blank after the first
    // cluster(). A list of three adds the three items and clusters again.
    fun drawMapItems(addItems: List<GoogleMapItem?>){

        try {

            mClusterManager!!.clearItems()
            mClusterManager!!.cluster()
            for (googleMapItem in addItems) {

                mClusterManager!!.addItem(googleMapItem)

            }
            if (addItems.isNotEmpty()) {

                mClusterManager!!.cluster()

            }

        } catch (e: Exception) {

            e.printStackTrace()

        }

    }

    // Does nothing before mClusterManager exists. The rebuild is skipped while a build task is
    // still running.
    private fun updateMap(){

        if (mClusterManager == null) return

        // Clearing and clustering first removes the old markers from the screen before the
        // background build adds the new ones.
        mClusterManager!!.clearItems()
        mClusterManager!!.cluster()

        createMapItemsFromModel()

    }

    // atomicQuerying is raised before the presenter call and lowered here only if the call throws.
    // Otherwise it stays set until an observer result or hideWaitingPage clears it.
    private fun refreshMapItems(){

        atomicQuerying.set(true)

        try {

            presenter!!.refreshMapItems()

        } catch (e: Exception) {

            atomicQuerying.set(false)
        }

    }


    override fun onCameraIdle() {

        // Forwarding this lets the cluster manager re-cluster after the zoom changes.
        mClusterManager?.onCameraIdle()

    }

    private fun updateRecommendationDevice() {

    }

    override fun update() {



    }

    // At most one build task runs at a time. While createTask is non-null, further calls are
    // dropped until the observer clears it for command 8.
    private fun createMapItemsFromModel(){

        if (createTask == null) {

            createTask = GreenHook.getInstance().addTask(CreateMapItemsFromModel(this)).start()

        }

    }

    // Returning true marks the cluster click as handled.
    override fun onClusterClick(cluster: Cluster<GoogleMapItem>): Boolean {

        FancyLogger.e(FavoriteGoogleMapFragment::class.java.simpleName, "onClusterClick --->", 1)

        return true

    }

    // The marker's tag string is passed to the presenter as the mac. A missing marker or tag
    // throws inside the try, and the failure is only printed. Returning true marks the click as
    // handled, so the map's default marker behaviour does not run.
    override fun onClusterItemClick(googleMapItem: GoogleMapItem): Boolean {

        try {

            val cr = mClusterManager!!.renderer as GoogleClusterRenderer

            val mMarker = cr.getMarker(googleMapItem)

            val mac: String? = mMarker.tag.toString()

            presenter!!.onMapItemClicked(googleMapItem, mac!!)

        } catch (e: Exception) {

            e.printStackTrace()

        }

        return true

    }

    override fun toString(): String {

        return "FavoriteMap"

    }

    // Top bar taps are forwarded to the presenter. Failures are printed, not thrown.
    override fun onRightButtonClicked() {

        try {

            presenter!!.onRightButtonClicked()

        } catch (e: Exception) {

            e.printStackTrace()

        }

    }

    override fun onLeftButtonClicked() {

        try {

            presenter!!.onLeftButtonClicked()

        } catch (e: Exception) {

            e.printStackTrace()

        }

    }

    // Sets up the shared top bar for this page: left button hidden, right button shown, and the
    // title set to the app name. The title is set only while attached, because resources needs a
    // host.
    override fun onTopBarUISetting(rootView: FrameLayout, leftButton: ImageButton, rightButton: ImageButton, textView: TextView) {

        isThisVisible = true

        leftButton.visibility = View.GONE

        rightButton.setImageResource(2131231041)

        rightButton.visibility = View.VISIBLE

        if (activity != null) {

            textView.text = resources.getString(R.string.app_name)

        }

    }

    override fun removeTopBarUIChanger() {

        isThisVisible = false

    }

    // Highlights the button at index 3 and resets the others. Example: five ids give the pressed
    // color to ids[3] and the default color to ids[0], ids[1], ids[2] and ids[4].
    override fun onBottomBarUISetting(root: View, ids: IntArray) {

        if (activity != null) {

            if (root.visibility != View.VISIBLE) {

                root.visibility = View.VISIBLE

            }

            for (i in ids.indices) {

                val color = if (i == 3) {

                    resources.getColor(R.color.bottom_bar_pressed_color)

                } else {

                    resources.getColor(R.color.bottom_bar_default_color)

                }

                root.findViewById<View>(ids[i]).setBackgroundColor(color)

            }

        }

    }

    override fun removeBottomBarUIChanger() {

    }

    // Posts through favoriteMapHandler to show the loading message and lock scroll and zoom
    // gestures. A null waitingPage, which means no map container was found, makes this do nothing.
    private fun showWaitingPage(){

        if (waitingPage != null) {

            favoriteMapHandler!!.post {

                waitingPage!!.showMsg(getString(R.string.pm_loading_data))

                setMapControlEnabled(false)

            }

        }

    }

    // Reverses showWaitingPage and clears atomicQuerying every time, even when waitingPage is
    // null.
    fun hideWaitingPage(){

        if (waitingPage != null) {

            favoriteMapHandler!!.post {

                waitingPage!!.hide()

                setMapControlEnabled(true)

            }

        }

        atomicQuerying.set(false)

    }

    // Needs googleMap, so it must run only after onMapReady. Rotate and tilt gestures stay as
    // onMapReady left them.
    private fun setMapControlEnabled(enabled: Boolean){

        val uiSettings = googleMap!!.uiSettings

        uiSettings.setScrollGesturesEnabled(enabled)

        uiSettings.setZoomGesturesEnabled(enabled)

    }

    // Used only for its post calls in the waiting page methods.
    private class FavoriteMapHandler(thisFragment: FavoriteGoogleMapFragment?): BaseHandler<FavoriteGoogleMapFragment>(thisFragment) {



    }

    // Background build of the first favorite markers, run through GreenHook. It adds the items but
    // leaves the cluster() call to the observer's command 8.
    private class CreateMapItemsFromModel internal constructor(instance: FavoriteGoogleMapFragment): BaseRunnable<EasyRun0<Int?>?>() {

        private val instance: FavoriteGoogleMapFragment?

        init {

            this.instance = WeakReference(instance).get()

        }

        @Throws(Exception::class)
        override fun runImp(): EasyRun0<Int?>? {

            // Reads the presenter's items on the task thread. presenter must be set, or runImp
            // throws.
            val mapItems: List<GoogleMapItem?>? = instance!!.presenter!!.mapItems

            if (mapItems == null || mapItems.isEmpty()) {

                // An empty or null list returns the same command 8 as a full build.
                return interruptedImp()

            }

            instance.mClusterManager!!.addItems(mapItems)

            if (instance.currentRecommendationDevice != null) {

                // Only a recommendation that is not an own device is added here.
                if (!instance.currentRecommendationDevice!!.isOwnDevice) {

                    instance.mClusterManager!!.addItem(DataMakeHelper.makeGoogleMapItemFromDeviceDataSet(instance.currentRecommendationDevice!!))

                }

            }

            return EasyRun0(8)

        }

        override fun getThreadName(): String {

            return "CreateFavoriteMapItems"

        }

        override fun interruptedImp(): EasyRun0<Int?> {

            return EasyRun0(8)

        }

    }

}

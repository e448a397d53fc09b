/*
 * Shows device readings on a Google MapView, drawing them as items on a GoogleMapRenderingView
 * overlay and turning taps on the overlay into presenter calls. Device lists arrive through
 * MainViewModel LiveData and the presenter; buildMapItems then starts a background task that
 * compares new items with the current items collection, applies the filter conditions and updates
 * the overlay. Background tasks are started through GreenHook and report back to WholeMapObserver
 * by a numeric code; the observer clears the matching task field, saves items through the
 * presenter and re-renders the current projection. A non-null task field acts as a busy flag, and
 * atomicQuerying allows one query at a time. Rendering and querying happen only while
 * isThisVisible is set by the top bar callbacks.
 */
package com.garmetra.airbox.main.v2.whole.map.google

import android.Manifest
import android.annotation.SuppressLint
import android.app.Dialog
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Point
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.preference.FilterData
import com.garmetra.airbox.main.preference.SPMaker
import com.garmetra.airbox.main.v2.FilterDataSet
import com.garmetra.airbox.main.v2.IUpdateFeatures
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.dataset.map.google.GoogleMapItem
import com.garmetra.airbox.main.v2.dataset.map.google.MapItemInfo
import com.garmetra.airbox.main.v2.handle.GreenHook
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.utils.DataMakeHelper
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.WaitingPage
import com.garmetra.airbox.main.v2.widget.map.google.GoogleMapRenderingView
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.nctu.RegionSelectedListener
import com.garmetra.airbox.nctu.SchoolRegionAdapter
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.MapUtils
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import com.garmetra.airbox.tools.handler.BaseHandler
import com.garmetra.airbox.tools.location.LocationHandler
import com.garmetra.airbox.tools.maputils.google.QuadItem
import com.github.pengrad.mapscaleview.MapScaleView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.tasks.OnSuccessListener
import com.ns.greg.library.fancy_logger.FancyLogger
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.BaseThreadTask
import com.ns.greg.library.fasthook.functions.BaseRun
import com.ns.greg.library.fasthook.functions.EasyRun0
import com.ns.greg.library.fasthook.observer.BaseObserver

import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The map camera callbacks, the top and bottom bar callbacks and the dialog callbacks are all
 * served by this one object, so the setters in onMapReady and the bar fragments pass this fragment
 * itself.
 */
class WholeGoogleMapFragment : Fragment(), IWholeGoogleMapContract.IWholeMapFragmentView,
    OnMapReadyCallback, GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraIdleListener,
    GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener,
    TopBarFragment.ITopBarInterface.OnClickListener,
    TopBarFragment.ITopBarInterface.UIChanger, BottomBarFragment.IBottomBarInterface.UIChanger,
    CustomDialogFragment.CustomDialogInterface.onShowListener,
    CustomDialogFragment.CustomDialogInterface.onClickListener,
    CustomDialogFragment.CustomDialogInterface.onDismissListener, IUpdateFeatures {
    /**
     * Shared with the activity, taken in findView from requireActivity(), so its LiveData carries
     * data that other screens also see.
     */
    private var mainViewModel: MainViewModel? = null

    private var googleMapView: MapView? = null
    /**
     * Stays null until onMapReady, so every method that can run earlier checks it first; only this
     * class can set it.
     */
    var googleMap: GoogleMap? = null
        private set

    private var presenterImpl: IWholeGoogleMapContract.IWholeMapFragmentPresenter? = null
    private var wholeMapHandler: WholeMapHandler? = null
    private var waitingPage: WaitingPage? = null
    private var windIb: ImageButton? = null
    private var idwIb: ImageButton? = null
    /**
     * Written on a worker thread by CalculateNearestClickedItem after ACTION_DOWN and read on
     * ACTION_UP; null means no visible item was found or the search has not finished.
     */
    private var clickedItem: QuadItem<GoogleMapItem>? = null
    /**
     * Set when a button switches to a web view; while true, hideWaitingPage does nothing, so the
     * waiting page stays up.
     */
    private var attaching = false
    /**
     * True while the waiting page is shown; dispatchTouchEvent then refuses every touch.
     */
    private var showWaitingPage = false
    /**
     * While false, the scale view is hidden in initMapView and the scale update code in onMapReady
     * and onCameraMove is skipped.
     */
    private var showScaleMeter = false
    /**
     * The current set of items used for tap hit-testing and for saving through the presenter;
     * worker tasks read and write it, so every access is inside synchronized(items).
     */
    private val items: MutableCollection<QuadItem<GoogleMapItem>> = ArrayList()
    /**
     * Non-null while a creation task runs; it also stops queryMapItems from starting a query, and
     * WholeMapObserver resets it on code 3.
     */
    private var createMapItemsTask: BaseThreadTask? = null
    /**
     * Set when createMapItemsFromModel is called during a running creation, so the observer starts
     * one more creation when the current one ends.
     */
    private var pendingCreate = false
    private var buildTask: BaseThreadTask? = null
    private var renderTask: BaseThreadTask? = null
    /**
     * Non-null while a nearest-item search runs; new ACTION_DOWN events are ignored until the
     * observer resets it on code 5.
     */
    private var calculatedTask: BaseThreadTask? = null
    /**
     * Width and height of the fragment view, updated by WholeMapLayoutChangeListener and used to
     * find the tool area and the area below the map in touchEvent.
     */
    private var screenHeight = 0
    private var screenWidth = 0
    /**
     * Set in onCreate and cleared the first time the NCTU spinner is opened, so the spinner opens
     * by itself at most once per fragment instance.
     */
    private var isFirstTime = false
    /**
     * Size of one map tool button and of the spacing, in pixels; touchEvent uses them to mark out
     * the tool column so taps there are not treated as map taps.
     */
    private val iconSize: Float
    private val margin: Float
    /**
     * Built in init with the application context, so it exists before any view and is moved
     * between parents in findView.
     */
    private val renderingView: GoogleMapRenderingView
    /**
     * Guarded by its own lock in addFilter and clearFilters; setFilterList wraps it in a new
     * FilterCondition after filling it.
     */
    private val filterList: MutableList<FilterDataSet> = ArrayList()
    private var nctuSpinner: Spinner? = null

    private val mapButtonClickListener: WholeGoogleMapFragment.CustomMapButtonClickListener
    private val wholeMapObserver: WholeMapObserver
    private val mapLayoutChangeListener: WholeGoogleMapFragment.WholeMapLayoutChangeListener
    /**
     * Replaced as a whole rather than changed in place, so checkFilterConditions always reads one
     * complete condition object.
     */
    private var filterConditions: FilterData.FilterCondition

    /**
     * True from the start of a query until the build ends, fails or gets a null list;
     * compareAndSet in queryMapItems keeps a second query from starting meanwhile.
     */
    private val atomicQuerying = AtomicBoolean()
    /**
     * Once true, the camera is no longer moved to the user's location automatically; it is set
     * when the camera was moved, when GPS is off, or for NCTU.
     */
    private var isMoved = false
    /**
     * True after code 11 reaches the observer and false again on each camera move; taps are
     * handled only while it is true.
     */
    private var isRendered = false

    /**
     * Whether the last build or creation put data on the overlay; the observer renders the
     * projection only when it is set.
     */
    private var isRefreshed = false
    /**
     * Set in onMapLoaded; the filter observer, moveMapCamera and the tool buttons wait for it.
     */
    private var isMapLoaded = false
    /**
     * Set by onTopBarUISetting and cleared by removeTopBarUIChanger; onCameraIdle, onResume and
     * the layout listener do no work while it is false.
     */
    private var isThisVisible = false
    private val mFusedLocationClient: FusedLocationProviderClient

    /**
     * Runs at construction, before the fragment has a context, so every resource comes from the
     * application context.
     */
    init {
        val application = AirBoxApplication.airBoxApplicationContext
        renderingView = GoogleMapRenderingView(application)
        renderingView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        iconSize = AirBoxApplication.airBoxApplicationContext.resources
            .getDimension(R.dimen.pm_common_mini_button_size)
        margin = AirBoxApplication.airBoxApplicationContext.resources
            .getDimension(R.dimen.xsmall_space)
        wholeMapObserver = WholeMapObserver(this)
        mapButtonClickListener = CustomMapButtonClickListener(this)
        mapLayoutChangeListener = WholeMapLayoutChangeListener(this)
        // Loads saved filter data so items can be filtered before any filter LiveData arrives; the
        // !! throws if no list was saved.
        val filterDataList = SPMaker.getInstance().getFilterData().getList()!!
        filterConditions = FilterData.FilterCondition(filterDataList)
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(AirBoxApplication.airBoxApplicationContext)
    }

    /**
     * Backed by presenterImpl, which newInstance sets right after construction; the many
     * presenterImpl!! calls rely on that.
     */
    override var presenter: IWholeGoogleMapContract.IWholeMapFragmentPresenter?
        get() = presenterImpl
        set(presenter) {
            presenterImpl = presenter
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        MyLog.e(TAG, "onCreate")
        super.onCreate(savedInstanceState)
        // Handler used to post waiting page changes and the delayed spinner click.
        wholeMapHandler = WholeMapHandler(this)
        isFirstTime = true
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        MyLog.e(TAG, "onViewStateRestored : $savedInstanceState")
        super.onViewStateRestored(savedInstanceState)
        // Lets WholeMapObserver receive task results; it is removed again in onDestroy.
        registerWholeMapObserver()
    }

    override fun onStart() {
        super.onStart()
        // MapView needs each lifecycle call forwarded from its host, so onStart to onLowMemory
        // each pass the call on when the view exists.
        if (googleMapView != null) {
            googleMapView!!.onStart()
        }
    }

    override fun onResume() {
        FancyLogger.e(TAG, "onResume", 3)
        super.onResume()
        if (googleMapView != null) {
            googleMapView!!.onResume()
        }
        // A resumed fragment queries fresh data only if it is the tab on screen.
        if (isThisVisible) {
            queryMapItems(true)
        }
    }

    private fun registerWholeMapObserver() {
        GreenHook.getInstance().addObserver(wholeMapObserver)
    }

    private fun unregisterWholeMapObserver() {
        GreenHook.getInstance().removeObserver(wholeMapObserver)
    }

    /**
     * Hands the list to the presenter and then asks it to update the map, which is expected to
     * lead back to buildMapItems.
     */
    fun updateDeviceList(deviceList: List<DeviceDataSet>) {
        MyLog.e(TAG, "WholeMap updateDeviceList size----->" + deviceList.size)
        MyLog.e(TAG, "whole map, update dev list size=" + deviceList.size)
        presenterImpl!!.updateDeviceList(deviceList)
        presenterImpl!!.updateMap()
    }

    /**
     * A null list leaves the filter list empty; the new FilterCondition is built from the filled
     * list, not from the argument.
     */
    private fun setFilterList(filterList: List<FilterDataSet>?) {
        clearFilters()
        if (filterList != null) {
            for (filter in filterList) {
                addFilter(filter)
            }
        }
        filterConditions = FilterData.FilterCondition(this.filterList)
    }

    private fun addFilter(condition: FilterDataSet) {
        synchronized(filterList) { filterList.add(condition) }
    }

    private fun clearFilters() {
        synchronized(filterList) { filterList.clear() }
    }

    /**
     * Sets the item's isVisible from the current filter; hidden items stay in the overlay but are
     * skipped by the tap search. A null item, status or odm throws.
     */
    private fun checkFilterConditions(mapItem: GoogleMapItem?) {
        val filter = filterConditions
        val adf = mapItem!!.adfStatus
        val status = mapItem.status!!
        val odmEnabled = mapItem.odm!!
        mapItem.isVisible = filter.isMacthCondition(adf, status, odmEnabled)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

    override fun onPause() {
        FancyLogger.e(TAG, "onPause", 3)
        super.onPause()
        if (googleMapView != null) {
            googleMapView!!.onPause()
        }
    }

    override fun onStop() {
        super.onStop()
        if (googleMapView != null) {
            googleMapView!!.onStop()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (googleMapView != null) {
            googleMapView!!.onSaveInstanceState(outState)
        }
    }

    override fun onDestroy() {
        isMoved = false
        MyLog.e("123", "WholeGoogleMapFragment onDestroy---->")
        super.onDestroy()
        if (googleMapView != null) {
            googleMapView!!.onDestroy()
        }
        unregisterWholeMapObserver()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        if (googleMapView != null) {
            googleMapView!!.onLowMemory()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        MyLog.e(TAG, "onCreateView")
        val root = inflater.inflate(R.layout.pm_google_map_fragment, container, false)
        initMapView(savedInstanceState, root!!)
        return root
    }

    /**
     * MapView.onCreate must be called before getMapAsync; a failure in MapsInitializer is only
     * printed.
     */
    private fun initMapView(savedInstanceState: Bundle?, root: View) {
        googleMapView = root.findViewById(R.id.google_mapview)
        googleMapView?.onCreate(savedInstanceState)
        googleMapView?.getMapAsync(this)
        try {
            MapsInitializer.initialize(AirBoxApplication.airBoxApplicationContext)
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (showScaleMeter) {
            root.findViewById<View>(R.id.scaleView).visibility = View.VISIBLE
        } else {
            root.findViewById<View>(R.id.scaleView).visibility = View.GONE
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(view)
    }

    /**
     * Observers are bound to viewLifecycleOwner so they stop when the view is destroyed, even if
     * the fragment lives on.
     */
    override fun findView(view: View) {
        val owner = viewLifecycleOwner
        mainViewModel =
            EdiViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        mainViewModel!!.cleanUpMap.observe(owner) {
            // A non-zero value empties the presenter's device list and redraws the map without
            // devices.
            if (it != 0) {
                presenterImpl!!.updateDeviceList(ArrayList())
                presenterImpl!!.updateMap()
            }
        }
        mainViewModel!!.wholeMapUpdateListlistenr.observe(owner) { deviceDataSets ->
            updateDeviceList(deviceDataSets)
        }
        mainViewModel!!.standChange.observe(owner) {
            createMapItemsFromModel()
        }

        // Filter changes are applied only after the map has loaded; an empty or null list leaves
        // the current filters as they are.
        mainViewModel!!.filterList.observe(owner) { filterList ->
            if (isMapLoaded && filterList != null && filterList.size > 0) {
                setFilterList(filterList)
                createMapItemsFromModel()
            }
        }

        // The view with that id is used only to find its RelativeLayout parent, which hosts the
        // overlay, the tool buttons and the waiting page.
        val parent: RelativeLayout? = if (view.findViewById<View>(1) != null)
            view.findViewById<View>(1).parent as RelativeLayout
        else
            null
        if (parent != null) {
            // A view can have only one parent, and addView throws otherwise; the overlay outlives
            // views, so it is detached from the old view first.
            if (renderingView.parent != null) {
                (renderingView.parent as ViewGroup).removeView(renderingView)
            }
            parent.addView(renderingView, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT))
            // The tool column is pinned to the top right; touchEvent skips taps in this area using
            // iconSize and margin.
            var infoButtonView = LayoutInflater.from(context)
                .inflate(R.layout.pm_custom_map_tools, parent, false)
            val infoButtonLayout = infoButtonView as LinearLayout
            parent.addView(infoButtonLayout)
            var layoutParam = infoButtonLayout.layoutParams as RelativeLayout.LayoutParams
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
            layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
            infoButtonLayout.layoutParams = layoutParam
            registerMapToolClickListener(view)
            try {
                // An exception from the presenter skips the region spinner and leaves the rest of
                // the view as built.
                if (presenterImpl!!.isNCTU) {
                    infoButtonView = LayoutInflater.from(context)
                        .inflate(R.layout.pm_nctu_map_tools, parent, false)
                    val nctuRegionLayout = infoButtonView as LinearLayout
                    parent.addView(nctuRegionLayout)
                    layoutParam =
                        nctuRegionLayout.layoutParams as RelativeLayout.LayoutParams
                    layoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                    layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE)
                    // Offsets the region spinner 20 pixels from the left and top edges.
                    layoutParam.setMargins(20, 20, 0, 0)
                    nctuRegionLayout.layoutParams = layoutParam
                    nctuSpinner = parent.findViewById(R.id.nctu_tools_spinner)
                    val adapter =
                        SchoolRegionAdapter(
                            requireActivity(),
                            android.R.layout.simple_spinner_dropdown_item,
                            resources.getTextArray(R.array.nctu_regions)
                        )
                    adapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
                    nctuSpinner?.adapter = adapter
                    nctuSpinner?.onItemSelectedListener =
                        RegionSelectedListener(adapter, this)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // A waiting page from an earlier view is detached before a new one is made for this
            // view.
            if (waitingPage != null) {
                if (waitingPage!!.parent != null) {
                    (waitingPage!!.parent as ViewGroup).removeView(waitingPage)
                }
            }
            waitingPage = WaitingPage(context)
            waitingPage?.setVisibility(View.GONE)
            parent.addView(waitingPage, RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT))
        }
        // The listener records the view size on each layout and re-renders when visible data
        // exists.
        view.addOnLayoutChangeListener(mapLayoutChangeListener)
    }

    /**
     * Called again on every camera idle with the current view, so the buttons get the listener
     * even after the view is rebuilt; the IDW button is hidden each time.
     */
    private fun registerMapToolClickListener(view: View?) {
        if (view != null) {
            view.findViewById<View>(R.id.pm_map_info_button)
                .setOnClickListener(mapButtonClickListener)
            view.findViewById<View>(R.id.pm_map_my_location_button)
                .setOnClickListener(mapButtonClickListener)
            windIb = view.findViewById(R.id.pm_map_windy_button)
            if (windIb != null) {
                windIb!!.setOnClickListener(mapButtonClickListener)
            }
            idwIb = view.findViewById(R.id.pm_map_idw_button)
            if (idwIb != null) {
                idwIb!!.visibility = View.GONE
                idwIb!!.setOnClickListener(mapButtonClickListener)
            }
        }
    }

    @SuppressLint("MissingPermission")
    override fun onMapReady(googleMap: GoogleMap) {
        MyLog.e(TAG, "Whole map onMapReady")
        this.googleMap = googleMap
        this.googleMap!!.setMapStyle(
            MapStyleOptions.loadRawResourceStyle(
                requireContext(), R.raw.map_style))
        this.googleMap!!.setOnMapLoadedCallback(this)
        this.googleMap!!.setOnCameraIdleListener(this)

        try {
            // Setting this without location permission throws SecurityException, which is caught
            // so the map still loads.
            this.googleMap!!.isMyLocationEnabled = true
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
        this.googleMap!!.setOnCameraMoveStartedListener(this)
        this.googleMap!!.setOnCameraMoveListener(this)

        // The last known location is asked for only with fine or coarse location permission; the
        // UI settings and the device icons below do not need it.
        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        mFusedLocationClient.lastLocation.addOnSuccessListener(
            OnSuccessListener {
                    location ->
                if (location != null) {
                    var isNctu = false
                    try {
                        isNctu = presenterImpl!!.isNCTU
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        isNctu = false
                    }
                    // For NCTU the camera is never centered on the user; otherwise the first fix
                    // centers it at zoom 10.5 unless it was already moved.
                    if (isNctu) {
                        isMoved = true
                    } else if (!isMoved) {
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 10.5f))
                    }
                }
                if (showScaleMeter) {
                    val scaleView = requireView().findViewById<MapScaleView>(R.id.scaleView)
                    val cameraPosition = googleMap.cameraPosition
                    scaleView.setIsMiles(false)
                    scaleView.update(cameraPosition.zoom, cameraPosition.target.latitude)
                }
            }
        )
        }

        val uiSettings = this.googleMap!!.uiSettings
        // Rotation and tilt are turned off so the overlay can be drawn from a flat, north-up
        // projection.
        uiSettings.isMyLocationButtonEnabled = false
        uiSettings.isCompassEnabled = false
        uiSettings.isMapToolbarEnabled = false
        uiSettings.isRotateGesturesEnabled = false
        uiSettings.isTiltGesturesEnabled = false
        // Fills the overlay from items the presenter already holds, so something is shown before a
        // query returns.
        createMapItemsFromModel()
    }

    override fun onMapLoaded() {
        MyLog.e(TAG, "onMapLoaded isMoved=$isMoved")
        isMapLoaded = true
        checkingMove()
    }

    /**
     * With GPS off, isMoved is set so no later call tries to center on the user.
     */
    private fun checkingMove() {
        val handler = LocationHandler.getInstance()!!
        if (!handler.isGpsEnabled) {
            isMoved = true
        } else moveMapCamera(this)
    }

    /**
     * Each item is wrapped in a new QuadItem before it is stored.
     */
    private fun addItem(item: GoogleMapItem) {
        val mapItem = QuadItem(item)
        synchronized(items) { items.add(mapItem) }
    }

    private fun addItems(items: Collection<GoogleMapItem>) {
        for (item in items) {
            addItem(item)
        }
    }

    private fun clearItems() {
        synchronized(items) { items.clear() }
    }

    private fun removeItem(item: GoogleMapItem) {
        val mapItem = QuadItem(item)
        synchronized(items) { items.remove(mapItem) }
    }

    /**
     * The view is cleared at once, but only one creation task runs at a time. A call made while
     * one is running only clears, and another creation runs once the running task ends.
     */
    override fun createMapItemsFromModel() {
        renderingView.clearItems()
        if (createMapItemsTask == null) {
            createMapItemsTask = GreenHook.getInstance().addTask(WholeMapCreateMapItemsFromModel(this)).start()
        } else {
            pendingCreate = true
        }
    }

    override fun onRightButtonClicked() {
        try {
            presenterImpl?.onRightButtonClicked()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onLeftButtonClicked() {
        try {
            presenterImpl?.onLeftButtonClicked()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Called when this tab is shown; it clears atomicQuerying so the idle callback below can start
     * a query at once.
     */
    override fun onTopBarUISetting(
        rootView: FrameLayout,
        leftButton: ImageButton,
        rightButton: ImageButton,
        textView: TextView
    ) {
        isThisVisible = true
        atomicQuerying.set(false)
        // The camera may have come to rest while this tab was off screen, when the idle did nothing.
        onCameraIdle()
        leftButton.visibility = View.GONE
        rightButton.setImageResource(R.drawable.pm_expand_more_icon)
        rightButton.visibility = View.VISIBLE
        if (activity != null) {
            textView.text = resources.getString(R.string.app_name)
        }
        try {
            // For NCTU, the region spinner is opened 1500 ms after the first showing; any
            // exception is printed and ignored.
            if (presenterImpl!!.isNCTU && isFirstTime) {
                isFirstTime = false
                wholeMapHandler!!.postDelayed({
                        nctuSpinner!!.performClick()
                    }, 1500
                )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun renderCurrentProjection() {
        if (googleMap != null) {
            val projection = googleMap!!.projection
            renderProjection(projection, googleMap!!.cameraPosition.zoom)
        }
    }

    /**
     * Synchronized on the fragment, so a projection set from the main thread and one set from
     * observer callbacks do not interleave.
     */
    @Synchronized
    private fun renderProjection(projection: Projection?, zoom: Float) {
        renderingView.setProjection(projection, zoom)
    }

    override fun toString(): String {
        return "AllMap"
    }

    override fun removeTopBarUIChanger() {
        isThisVisible = false
    }

    /**
     * A query starts only when the map exists, no creation task runs and no other query is in
     * flight; if queryAirBoxes throws, the flag is released and the waiting page hidden.
     */
    private fun queryMapItems(isShowWaiting: Boolean) {
        if (googleMap != null && createMapItemsTask == null && atomicQuerying.compareAndSet(
                false,
                true
            )
        ) {
            try {
                presenterImpl!!.queryAirBoxes(filterConditions.isIncludeOffline)
            } catch (ex: Exception) {
                atomicQuerying.set(false)
                hideWaitingPage()
            }
        }
    }

    /**
     * Highlights the button at index 1 of ids and gives the others the default color; a bottom bar
     * already visible just hides the waiting page.
     */
    override fun onBottomBarUISetting(root: View, ids: IntArray) {
        if (activity != null) {
            if (root.visibility == View.VISIBLE) {
                hideWaitingPage()
            } else {
                root.visibility = View.VISIBLE
            }
            for (i in ids.indices) {
                root.findViewById<View>(ids[i]).setBackgroundColor(if (i == 1) resources.getColor(R.color.bottom_bar_pressed_color) else resources.getColor(
                    R.color.bottom_bar_default_color))
            }
        }
    }

    override fun removeBottomBarUIChanger() {}
    override fun update() {}
    override fun showMessageDialog(message: String?) {}
    /**
     * The change is posted so it runs on the handler's thread; scroll and zoom are turned off
     * while the page shows.
     */
    private fun showWaitingPage() {
        if (waitingPage != null) {
            wholeMapHandler!!.post {
                showWaitingPage = true
                waitingPage!!.showMsg(getString(R.string.pm_loading_data))
                setMapControlEnabled(false)
            }
        }
    }

    /**
     * Does nothing while attaching is set; otherwise it hides the page and turns gestures back on.
     */
    private fun hideWaitingPage() {
        if (!attaching) {
            if (waitingPage != null) {
                wholeMapHandler!!.post {
                    showWaitingPage = false
                    waitingPage!!.hide()
                    setMapControlEnabled(true)
                }
            }
        }
    }

    private fun setMapControlEnabled(enabled: Boolean) {
        if (googleMap != null) {
            val uiSettings = googleMap!!.uiSettings
            uiSettings.isScrollGesturesEnabled = enabled
            uiSettings.isZoomGesturesEnabled = enabled
        }
    }

    /**
     * Touches are refused while the waiting page shows and until a render has finished, since the
     * overlay does not match the map before that.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?, topBarHeight: Int): Boolean {
        return if (showWaitingPage) false else if (isRendered) touchEvent(ev, topBarHeight) else false
    }

    private fun touchEvent(ev: MotionEvent?, topBarHeight: Int): Boolean {
        val action = ev?.actionMasked
        if (action == MotionEvent.ACTION_DOWN) {
            clickedItem = null;
            val screenVectors =
                floatArrayOf(ev!!.x, ev.y);
            // Example: with screenWidth 1080, iconSize 48 and margin 8, a tap with x above 1024
            // and y below topBarHeight plus 224 hits the tool column and is ignored, as is a tap
            // below screenHeight plus topBarHeight.
            if ((ev.x > screenWidth - iconSize - margin && ev.y < topBarHeight + iconSize * 4 + margin * 4)
                || ev.y > screenHeight + topBarHeight) {
                // Ignore handle event if the position of ACTION_DOWN is at the pm_map_tools area.
            } else if (calculatedTask != null) {
                // If the task isn't finished, ignore the new event.
            } else {
                if (googleMap == null) {
                    return false
                }
                // The y value includes the top bar, so topBarHeight is subtracted to get a point
                // in map view coordinates before converting to LatLng.
                val clickedPoint =
                    Point(screenVectors[0].toInt(), screenVectors[1].toInt() - topBarHeight)
                val clickedLatlng =
                    googleMap!!.projection.fromScreenLocation(clickedPoint)
                calculatedTask = GreenHook.getInstance().addTask(
                    CalculateNearestClickedItem(
                        this,
                        clickedLatlng,
                        googleMap!!.cameraPosition.zoom
                    )
                ).start()
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Moves are consumed, so a drag does not reach other handlers while this fragment
            // handles touches.
            return true
        } else if (action == MotionEvent.ACTION_UP) {
            if (googleMap == null) {
                return false
            }
            // If the worker search has not set clickedItem by ACTION_UP, the tap is not consumed
            // and no item is opened.
            if (clickedItem != null) {
                try {
                    presenterImpl!!.onMapItemClicked(clickedItem!!.clusterItem)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return true
            }
        }
        return false
    }

    /**
     * Runs on a worker thread to find the visible item nearest the touch point; the result goes
     * into clickedItem and code 5 tells the observer to clear calculatedTask.
     */
    private class CalculateNearestClickedItem(
        reference: WholeGoogleMapFragment,
        private val touchLatlng: LatLng,
        private val zoom: Float
    ) : BaseRunnable<EasyRun0<Int?>?>() {
        private val instance: WholeGoogleMapFragment?
        private var minimumScore = Int.MAX_VALUE.toDouble()

        init {
            instance = WeakReference(reference).get()
        }

        /**
         * Only visible items inside the bounds derived from the touch point and integer zoom are
         * considered. The lowest distance score wins. clickedItem is set once the search is done.
         */
        override fun runImp(): EasyRun0<Int?>? {
            val bounds = MapUtils
                .getGoogleBoundsByZoom(touchLatlng, zoom.toInt())
            var best: QuadItem<GoogleMapItem>? = null
            synchronized(instance!!.items) {
                for (item in instance.items) {
                    if (!item.clusterItem.isVisible) continue
                    val mapPosition = item.position
                    if (bounds.contains(mapPosition)) {
                        val distance = MapUtils
                            .getDistanceScore(mapPosition, touchLatlng)
                        if (distance < minimumScore) {
                            minimumScore = distance
                            best = item
                        }
                    }
                }
            }
            instance.clickedItem = best
            return EasyRun0(5)
        }

        override fun interruptedImp(): EasyRun0<Int?>? {
            // Returns the same code as a normal run, so calculatedTask is cleared even when the
            // search is interrupted.
            return EasyRun0(5)
        }

        override fun getThreadName(): String? {
            return "CalculateNearestClickedItem"
        }
    }

    /**
     * A null list leaves the items untouched and only releases the query flag; otherwise both item
     * stores are emptied before the build task starts.
     */
    override fun buildMapItems(dataSetList: List<DeviceDataSet>?) {
        if (dataSetList != null) {
            clearItems()
            renderingView.clearItems()
            val builder = GreenHook.getInstance().addTask(
                WholeMapBuildItemForOverlayRunnable(
                    this,
                    dataSetList
                )
            )
            builder.useRecycleTask(false)
            buildTask = builder.start()
        } else {
            atomicQuerying.set(false)
        }
        hideWaitingPage()
    }

    /**
     * Builds map items from the device list on a worker thread and reports code 4, which makes the
     * observer save the items and render.
     */
    private class WholeMapBuildItemForOverlayRunnable(
        reference: WholeGoogleMapFragment,
        private val airCloudInfoData: List<DeviceDataSet>?
    ) : BaseRunnable<EasyRun0<Int?>?>() {
        private val instance: WholeGoogleMapFragment?
        override fun runImp(): EasyRun0<Int?>? {
            var processedIndex = 0
            val totalItemsSize =
                if (airCloudInfoData != null) airCloudInfoData.size else 0
            MyLog.e(TAG, "WholeMapBuildItemForOverlayRunnable, needs to refreshed")
            // Snapshot of the current items taken under the lock; getContainsInfo removes each
            // match from it, so one existing item can match only one new item.
            val tempRecycler: MutableList<QuadItem<GoogleMapItem>> =
                synchronized(instance!!.items) { ArrayList(instance.items) }
            instance.isRefreshed = false
            while (processedIndex < totalItemsSize) {
                val dataSet = airCloudInfoData!![processedIndex++]
                val mapItem =
                    DataMakeHelper.makeGoogleMapItemFromDeviceDataSet(dataSet)
                val info = getContainsInfo(tempRecycler, mapItem)
                // A changed item is removed from items and from the overlay before its new version
                // is added below.
                if (info.isRefreshed) {
                    instance.removeItem(info.mapItem!!)
                    instance.renderingView.removeItem(info.mapItem)
                }
                // New ids and changed items are added; items with negative pm25 or humidity are
                // skipped. An unchanged item, with isAdded true and isRefreshed false, is skipped
                // and its old version stays.
                if (!info.isAdded || info.isRefreshed) {
                    if (mapItem.pm25.toInt() >= 0 && mapItem.humidity >= 0) {
                        instance.checkFilterConditions(mapItem)
                        instance.addItem(mapItem)
                        instance.renderingView.addItem(mapItem)
                        instance.isRefreshed = true
                    }
                }
            }
            // Set even when nothing was added, so onCameraIdle and the layout listener will
            // render.
            instance.renderingView.isHasData = true
            return EasyRun0(4)
        }

        override fun interruptedImp(): EasyRun0<Int?>? {
            return EasyRun0(4)
        }

        override fun getThreadName(): String? {
            return "WholeMapBuildItemForOverlayRunnable"
        }

        // Takes the matching item out of the list and reports whether its values changed.
        private fun getContainsInfo(
            items: MutableList<QuadItem<GoogleMapItem>>,
            data: GoogleMapItem
        ): MapItemInfo {
            val info = MapItemInfo()
            val iterator = items.iterator()
            while (iterator.hasNext()) {
                val mapItem = iterator.next()
                val itemData = mapItem.clusterItem
                if (itemData.id == data.id) {
                    val itemPosition = itemData.position
                    info.isAdded = true
                    // Only a visible old item counts as changed. Example: old pm25 30 and new pm25
                    // 35 gives true; a hidden old item gives false, so its new reading is not
                    // added.
                    info.isRefreshed = itemData.isVisible &&
                            (itemData.pm25 != data.pm25
                                    || itemData.humidity != data.humidity
                                    || itemData.temperature != data.temperature
                                    || itemPosition.latitude != data.getLatitude()
                                    || itemPosition.longitude != data.getLongitude())
                    info.mapItem = mapItem.clusterItem
                    iterator.remove()
                    break
                }
            }
            return info
        }

        init {
            instance = WeakReference(reference).get()
        }
    }

    /**
     * Renders once data exists, starts a query if none is running, and re-attaches the tool button
     * listeners.
     */
    override fun onCameraIdle() {
        if (!isThisVisible) return
        if (renderingView.isHasData) {
            renderCurrentProjection()
        }
        queryMapItems(false)
        registerMapToolClickListener(view)
    }

    override fun onCameraMoveStarted(i: Int) {}
    /**
     * Clears the overlay's projection while the camera moves and blocks taps until the next render
     * reports code 11.
     */
    override fun onCameraMove() {
        renderProjection(null, -1f)
        isRendered = false
        if (showScaleMeter) {
            val scaleView = requireView().findViewById<MapScaleView>(R.id.scaleView)
            val cameraPosition = googleMap!!.cameraPosition
            scaleView.setIsMiles(false)
            scaleView.update(cameraPosition.zoom, cameraPosition.target.latitude)
        }
    }

    /**
     * Fills both rows of the map info dialog, hides the third row and makes the cancel button
     * dismiss the dialog.
     */
    override fun onDialogShow(tag: String?, dialog: Dialog?) {
        if (tag == MAP_INFO) {
            (dialog!!.findViewById<View>(R.id.map_info_1_iv) as ImageView)
                .setImageResource(R.drawable.pm_cloud_64)
            (dialog.findViewById<View>(R.id.map_info_1_tv) as TextView)
                .setText(R.string.pm_windy_tips)
            (dialog.findViewById<View>(R.id.map_info_2_iv) as ImageView)
                .setImageResource(2131231042)
            (dialog.findViewById<View>(R.id.map_info_2_tv) as TextView)
                .setText(R.string.pm_location_tips)
            dialog.findViewById<View>(R.id.pm_info_3_root)
                ?.setVisibility(View.GONE)
            dialog.findViewById<View>(R.id.pm_dialog_cancel_button)
                .setOnClickListener { dialog.dismiss() }
        }
    }

    @Synchronized
    fun moveMapCamera(instance: WholeGoogleMapFragment) {
        if (instance.isMapLoaded && !isMoved) {
            val location = LocationHandler.getInstance()!!.location
            MyLog.e(TAG, "Wholemap moveMapCamera location=" +
                    if (location == null) "null" else "{" + location.latitude + "," + location.longitude + "}")
            if (location != null) {
                isMoved = true
                instance.googleMap!!.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 10.5f),
                    500,
                    object : GoogleMap.CancelableCallback {
                        override fun onFinish() {
                            val cameraPosition = this@WholeGoogleMapFragment.googleMap!!.cameraPosition
                            if (Math.abs(cameraPosition.target.latitude - location.latitude) > 1.0) {
                                moveMapCamera(instance)
                            }
                            FancyLogger.e(TAG, "GoogleMap.CancelableCallback onFinish position={" +
                                    cameraPosition.target.latitude + "," + cameraPosition.target.longitude + "}", 1)
                        }

                        override fun onCancel() {
                            FancyLogger.e(TAG, "GoogleMap.CancelableCallback onCancel", 1)
                        }
                    })
            } else {
                // No location yet: check again after a delay
                instance.lifecycleScope.launch(Dispatchers.IO) {
                    delay(3000L)
                    if (!isMoved && LocationHandler.getInstance()!!.location != null) {
                        launch(Dispatchers.Main) {
                            moveMapCamera(instance)
                        }
                    }
                }
            }
        }
    }

    override fun onDialogButtonClick(t: String?, dialog: Dialog?, buttonName: Int) {}
    override fun onDialogDismiss(s: String?) {}
    /**
     * Only passes messages to BaseHandler; the fragment uses it for post and postDelayed.
     */
    private class WholeMapHandler(reference: WholeGoogleMapFragment?) :
        BaseHandler<WholeGoogleMapFragment?>(reference) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
        }
    }

    /**
     * Records the fragment view's size for touchEvent and redraws when the tab is visible and has
     * data.
     */
    private class WholeMapLayoutChangeListener(reference: WholeGoogleMapFragment) :
        View.OnLayoutChangeListener {
        private val instance: WholeGoogleMapFragment
        override fun onLayoutChange(
            v: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            instance.screenWidth = right - left
            instance.screenHeight = bottom - top
            if (instance.isThisVisible && instance.renderingView.isHasData) {
                instance.renderCurrentProjection()
            }
        }

        init {
            val weakThis = WeakReference(reference)
            instance = weakThis.get()!!
        }
    }

    /**
     * Fills the overlay from the presenter's stored items on a worker thread, applying the filter
     * to each; it does not touch the items collection. Code 3 ends it.
     */
    private class WholeMapCreateMapItemsFromModel(reference: WholeGoogleMapFragment) :
        BaseRunnable<EasyRun0<Int?>?>() {
        private val instance: WholeGoogleMapFragment?
        override fun runImp(): EasyRun0<Int?>? {
            val mapItems = instance!!.presenterImpl!!.mapItems
            if (mapItems != null && !mapItems.isEmpty()) {
                // isRefreshed is set only when there are items, so on code 3 the observer queries
                // instead of rendering when the presenter had none.
                instance.isRefreshed = true
                for (item in mapItems) {
                    val mapItem = item.clusterItem
                    instance.checkFilterConditions(mapItem)
                    instance.renderingView.addItem(mapItem)
                }
            }
            instance.renderingView.isHasData = true
            return EasyRun0(3)
        }

        override fun interruptedImp(): EasyRun0<Int?>? {
            return EasyRun0(3)
        }

        override fun getThreadName(): String? {
            return "WholeMapCreateMapItemsFromModel"
        }

        init {
            val weakThis = WeakReference(reference)
            instance = weakThis.get()
        }
    }

    /**
     * Gets results from GreenHook tasks; the code 3, 4 or 5 matches the value returned by the
     * creation, build and nearest-item runnables, and 11 marks a finished render.
     */
    private class WholeMapObserver(reference: WholeGoogleMapFragment) :
        BaseObserver<BaseRun> {
        private val instance: WholeGoogleMapFragment?
        override fun onCompleted(data: BaseRun) {
            when (data.commandType) {
                3 -> {
                    // Example: two calls to createMapItemsFromModel during one run give one extra
                    // creation here, not two; without a pending call, the observer renders or
                    // starts a query.
                    instance!!.createMapItemsTask = null
                    if (instance.pendingCreate) {
                        instance.pendingCreate = false
                        instance.createMapItemsFromModel()
                    } else if (instance.isRefreshed) {
                        instance.renderCurrentProjection()
                    } else
                        instance.queryMapItems(false)
                }
                4 -> saveAndRender()
                5 -> instance!!.calculatedTask = null
                11 -> {
                    instance!!.isRendered = true
                    instance.renderTask = null
                }
            }
        }

        /**
         * Saves a snapshot of items through the presenter, releases the query flag, renders if the
         * build added data and hides the waiting page.
         */
        private fun saveAndRender() {
            instance!!.buildTask = null
            val renderItems =
                synchronized(instance.items) { ArrayList(instance.items) }
            try {
                instance.presenterImpl!!.saveMapItems(renderItems)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            instance.atomicQuerying.set(false)
            if (instance.isRefreshed) {
                instance.renderCurrentProjection()
            }
            instance.hideWaitingPage()
        }

        /**
         * Failures still clear the task fields and the query flag, so later creations, queries and
         * taps are not blocked forever.
         */
        override fun onError(data: BaseRun) {
            when (data.commandType) {
                3   ->      instance!!.createMapItemsTask = null
                4   ->      {
                    instance!!.buildTask = null
                    instance.atomicQuerying.set(false)
                    if (instance.isThisVisible) {
                        instance.renderCurrentProjection()
                    }
                    instance.hideWaitingPage()
                }
                5 ->      instance!!.calculatedTask = null
                11           ->      {
                    instance!!.isRendered = false
                    instance.renderTask = null
                }
                else -> {}
            }
        }

        init {
            val weakThis = WeakReference(reference)
            instance = weakThis.get()!!
        }
    }

    /**
     * Handles the map tool buttons: info dialog, centering on the user, and the two web view
     * modes.
     */
    private class CustomMapButtonClickListener(reference: WholeGoogleMapFragment) :
        View.OnClickListener {
        private val instance: WholeGoogleMapFragment

        override fun onClick(v: View) {
            when (v.id) {
                R.id.pm_map_info_button     ->      if (instance.isMapLoaded)         {
                    val layoutId =
                        if (PM25Helper.getCurrentStandard() == 1)
                            R.layout.pm_map_aqi_info_dialog
                        else R.layout.pm_map_uk_info_dialog
                    DialogCreator.CustomViewType(
                        instance,
                        layoutId,
                        MAP_INFO,
                        instance.parentFragmentManager)
                }
                R.id.pm_map_my_location_button     ->      if (instance.isMapLoaded)         {
                    val location = LocationHandler.getInstance()!!.location
                    if (location != null) {
                        // Same zoom and duration as the automatic centering, but it ignores
                        // isMoved and does nothing without a location.
                        instance.googleMap!!.animateCamera(CameraUpdateFactory.newLatLngZoom(LatLng(location.latitude, location.longitude), 10.5f), 500, null)
                    }
                }
                R.id.pm_map_windy_button     ->         {
                    try {
                        // Asks the presenter for web view mode 0 and sets attaching, so the
                        // waiting page stays up until attaching changes.
                        instance.presenter!!.changeToWebView(0)
                        instance.attaching = true
                        instance.showWaitingPage()
                        instance.windIb!!.setImageResource(R.drawable.pm_cloud_64)
                    } catch (e: Exception) {
                    }
                }
                R.id.pm_map_idw_button         ->     {
                    try {
                        instance.presenter!!.changeToWebView(1)
                        instance.attaching = true
                        instance.showWaitingPage()
                        instance.idwIb!!.setImageResource(R.drawable.pm_arrow_back_icon)
                    } catch (e: Exception) {
                    }
                }
                else -> {}
            }
        }

        init {
            val weakThis = WeakReference(reference)
            instance = weakThis.get()!!
        }
    }

    companion object {
        private const val TAG = "WholeMapFragment"
        private const val MAP_INFO = "map.info"
        /**
         * Builds the model and presenter and ties them to the new fragment; a null lifeAPI or
         * customViewPager throws here.
         */
        fun newInstance(
            lifeAPI: LifeService?,
            customViewPager: CustomViewPager?
        ): WholeGoogleMapFragment {
            val fragment = WholeGoogleMapFragment()
            val model =
                WholeGoogleMapFragmentModel(
                    lifeAPI!!,
                    customViewPager!!
                )
            fragment.presenter =
                WholeGoogleMapFragmentPresenter(
                    fragment,
                    model
                )
            return fragment
        }
    }
}

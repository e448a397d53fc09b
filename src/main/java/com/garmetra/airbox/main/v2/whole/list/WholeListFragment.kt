/*
 * Shows the full device list with pull-to-refresh, search, paged loading and level-info dialogs,
 * passing data between a presenter and a RecyclerView. The presenter queries the cloud, and
 * results come back through WholeListObserver on GreenHook: command 1 carries a new list, which
 * updateDeviceListView gives to one UpdateWholeListRunnable at a time while any newer list waits
 * in pendingList. That runnable swaps the adapter's data on the main thread through
 * WholeListHandler, then sends range notifications chunk by chunk, waiting on isReceived for each
 * one; its command 2 result makes listUpdated free the slot and replay the waiting list.
 * MainViewModel live data trigger re-queries, redraws, search and filter updates and location
 * lookups, while the top-bar and bottom-bar callbacks track visibility and start queries. Tapping
 * the search box slides the top bar and the ViewPager's parent up and covers the list with a dark
 * overlay until the input is hidden again.
 */
package com.garmetra.airbox.main.v2.whole.list

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.os.Message
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.livedata.NBIotLocation
import com.garmetra.airbox.main.v2.AqiInfoAdapter
import com.garmetra.airbox.main.v2.DefaultInfoAdapter
import com.garmetra.airbox.main.v2.IUpdateFeatures
import com.garmetra.airbox.main.v2.InfoDataSet
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.dataset.CustomConstants
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.handle.GreenHook
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.whole.list.adapter.WholeListAdapter
import com.garmetra.airbox.main.v2.widget.CustomEditText
import com.garmetra.airbox.main.v2.widget.CustomRecyclerView
import com.garmetra.airbox.main.v2.widget.CustomRefreshSwipeLayout
import com.garmetra.airbox.main.v2.widget.RecyclerViewNoBugLinearLayoutManager
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import com.garmetra.airbox.tools.handler.BaseHandler
import com.garmetra.airbox.tools.recyclerview.BaseAdapterHelper
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewAdapter
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewHolder
import com.google.android.material.appbar.AppBarLayout
import com.ns.greg.library.fancy_logger.FancyLogger
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.BaseThreadTask
import com.ns.greg.library.fasthook.functions.BaseRun
import com.ns.greg.library.fasthook.functions.EasyRun0
import com.ns.greg.library.fasthook.functions.EasyRun1
import com.ns.greg.library.fasthook.functions.EasyRun2
import com.ns.greg.library.fasthook.observer.BaseObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements the callback interfaces of the top bar, bottom bar, list rows, dialogs and app bar,
 * so their events reach the overrides below.
 */
class WholeListFragment : Fragment(),
    TopBarFragment.ITopBarInterface.OnClickListener,
    TopBarFragment.ITopBarInterface.UIChanger,
    BottomBarFragment.IBottomBarInterface.UIChanger,
    BaseRecyclerViewHolder.OnItemClickListener,
    CustomDialogFragment.CustomDialogInterface.onShowListener,
    AppBarLayout.OnOffsetChangedListener,
    IUpdateFeatures {

    /**
     * Assigned in findView, so any read before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainViewModel: MainViewModel
    /**
     * While true, onOffsetChanged leaves the swipe layout's enabled state alone. The delayed end
     * of setRefreshView resets it to false and disables the swipe layout.
     */
    private val atomicShowing = AtomicBoolean()
    /**
     * Added to GreenHook in onViewStateRestored and removed in onDestroy; it receives the cloud
     * results, list-update ends and recommendations.
     */
    private val wholeListObserver = WholeListObserver(this)
    /**
     * Set only by newInstance. A fragment built any other way keeps null here, and every
     * presenter!! call throws.
     */
    var presenter: IWholeListContract.IWholeListFragmentPresenter? = null
    /**
     * Created in onCreate, before any view exists; all main-thread work from worker tasks and
     * delayed UI steps goes through it.
     */
    private var wholeListHandler: WholeListHandler? = null
    private var appBarLayout: AppBarLayout? = null
    private var topBarRoot: FrameLayout? = null
    /**
     * Time at which the refresh indicator was turned on; setRefreshView uses it to keep the
     * indicator up for at least 3 seconds.
     */
    private var startTime: Long = 0
    /**
     * True from onPause until the next onResume or view-state restore; onResume uses it to tell a
     * return from pause apart from the first resume.
     */
    private var isPause: Boolean = false
    private var coordinatorlayout: CoordinatorLayout? = null
    /**
     * Non-null while an UpdateWholeListRunnable is running; listUpdated and onDestroy set it back
     * to null.
     */
    private var updateListViewTask: BaseThreadTask? = null
    /**
     * Newest list that arrived while a task was running. A later arrival overwrites an older one,
     * so only the last is shown.
     */
    private var pendingList: List<DeviceDataSet>? = null
    /**
     * True from the start of onLoadMore until its delayed block runs, so CustomScrollListener asks
     * for no second page meanwhile.
     */
    private var isLoading: Boolean = false
    /**
     * Handshake flag: the handler sets it on the main thread and the worker polls it. Volatile
     * makes the handler's write visible to the worker's loop.
     */
    @Volatile
    private var isReceived: Boolean = false
    /**
     * Set true by onTopBarUISetting and false by removeTopBarUIChanger; it gates the wait page and
     * the re-query on resume.
     */
    private var isThisVisible: Boolean = false
    private var customLoadingMoreListener: CustomLoadingMoreListener? = null
    /**
     * Row chosen by a tap on its face image; initSingleInfoView reads it when the single-info
     * dialog shows.
     */
    private var infoDataSet: DeviceDataSet? = null
    private var hasSavedInstanceState: Boolean = false
    /**
     * The ViewPager-parent animator most recently started. onAnimationEnd acts only when the
     * ending animator is still this one, so an older hide that ends late adds no overlay.
     */
    private var searchBarAnimator: Animator? = null

    // Whole View
    internal var searchInput: CustomEditText? = null
    internal var listRoot: RelativeLayout? = null
    internal var cancelButton: Button? = null
    internal var darkBackground: ImageView? = null
    internal var deviceList: CustomRecyclerView? = null
    internal var refreshView: CustomRefreshSwipeLayout? = null

    companion object {
        /**
         * Passed to DialogCreator as the dialog tag, then matched in onDialogShow to choose which
         * content to fill in.
         */
        private const val ALL_INFO_TAG = "all.info"
        private const val SINGLE_INFO_TAG = "single.info"
        private const val TAG = "WholeListFragment"
        /**
         * Factor for AccelerateInterpolator, whose curve is the elapsed fraction raised to twice
         * the factor, so 2.0 gives t^4: a slow start and a fast finish.
         */
        private const val TOP_BAR_ANIMATION_POWER = 2.0f
        /**
         * Shared by UpdateWholeListRunnable when it builds a chunk message and by WholeListHandler
         * when it picks which messages to handle.
         */
        private const val WHOLE_LIST_OBTAIN_MESSAGE = 2
        /**
         * Builds the fragment and its presenter together. Both arguments must be non-null, or the
         * !! throws NullPointerException before the fragment is returned.
         */
        fun newInstance(lifeAPI: LifeService?, noSwipeViewPager: CustomViewPager?): WholeListFragment {
            val wholeListFragment = WholeListFragment()
            wholeListFragment.presenter = WholeListFragmentPresenter(wholeListFragment, WholeListFragmentModel(lifeAPI!!, noSwipeViewPager!!))
            return wholeListFragment
        }
    }

    override fun toString(): String {
        return "AllList"
    }

    /**
     * The handler is made here so it exists before any view callback posts to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        FancyLogger.e(TAG, "onCreate", 3)
        super.onCreate(savedInstanceState)
        wholeListHandler = WholeListHandler(this)
        // With ADJUST_NOTHING the keyboard neither resizes nor pans the window; setTopBarVisible
        // moves the search area itself.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
    }

    /**
     * On the first resume isPause is false, so the offset listener added in initAppBar is not
     * added twice. It is re-added only after onPause removed it.
     */
    override fun onResume() {
        MyLog.e(TAG, "WholeListFragment onResume isVisible=$isThisVisible,isPause=$isPause")
        super.onResume()
        if (isPause) {
            appBarLayout!!.addOnOffsetChangedListener(this)
        }
        try {
            // Data is re-fetched with immediately=false only when this page is the visible one and
            // is coming back from a pause; any failure is printed and the flag is still cleared.
            if (isThisVisible) {
                if (isPause) {
                    queryData(false)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        isPause = false
    }

    /**
     * Hiding the input first leaves search mode, so the top bar and overlay are restored before
     * the page goes away.
     */
    override fun onPause() {
        FancyLogger.e(TAG, "onPause", 3)
        super.onPause()
        hideInputMethod()
        isPause = true
        appBarLayout!!.removeOnOffsetChangedListener(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        FancyLogger.e(TAG, "onSaveInstanceState", 3)
        super.onSaveInstanceState(outState)
    }

    private fun saveRecyclerViewState(outState: Bundle) {
        var scrollPosition = Int.MIN_VALUE
        var topOffset = Int.MIN_VALUE
        val v = deviceList!!.getChildAt(0)
        if (v != null) {
            val position = deviceList!!.getChildAdapterPosition(v)
            val top = v.top
            scrollPosition = position
            topOffset = top
        }
        outState.putInt("scroll.position", scrollPosition)
        outState.putInt("scroll.offset", topOffset)
    }

    private fun saveDataList(outState: Bundle) {
        try {
            val adapter = getRecyclerAdapter()
            outState.putInt("list.size.bundle", adapter.currentItemCount)
            outState.putParcelableArrayList("array.list.bundle", getRecyclerAdapter().collection as ArrayList<Parcelable>)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Runs after onViewCreated each time a view is created, so the observer is in place before
     * results of the first query can arrive.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        FancyLogger.e(TAG, "onViewStateRestored : $savedInstanceState", 3)
        super.onViewStateRestored(savedInstanceState)
        isPause = false
        registerWholeListObserver()
        hasSavedInstanceState = savedInstanceState != null
    }

    private fun registerWholeListObserver() {
        GreenHook.getInstance().addObserver(wholeListObserver)
    }

    private fun unregisterWholeListObserver() {
        GreenHook.getInstance().removeObserver(wholeListObserver)
    }

    private fun getRecyclerViewState(savedInstanceState: Bundle) {
        val scrollPosition = savedInstanceState.getInt("scroll.position")
        if (scrollPosition != Int.MIN_VALUE) {
            deviceList!!.scrollToPosition(scrollPosition)
        }
        val topOffset = savedInstanceState.getInt("scroll.offset")
        if (topOffset != Int.MIN_VALUE) {
            deviceList!!.scrollBy(0, -topOffset)
        }
    }

    override fun onDestroyView() {
        FancyLogger.e(TAG, "onDestroyView", 3)
        super.onDestroyView()
    }

    override fun onDestroy() {
        FancyLogger.e(TAG, "onDestroy", 3)
        super.onDestroy()
        unregisterWholeListObserver()
        // An update still running reports to no one now: its slot is freed, or every later list
        // would wait for it.
        updateListViewTask = null
        // A waiting list is dropped as well, so a late listUpdated has nothing to replay.
        pendingList = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.pm_whole_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        FancyLogger.e(TAG, "onViewCreated", 3)
        super.onViewCreated(view, savedInstanceState)
        findView(view)
    }

    /**
     * Every live-data observer is tied to viewLifecycleOwner, so it stops when the view is
     * destroyed and starts again with the next view.
     */
    fun findView(view: View) {
        mainViewModel = EdiViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        // A nonzero value forces a cloud query with immediately=true; zero is ignored.
        mainViewModel.queryDeviceImmediately.observe(viewLifecycleOwner, { any ->
            if (any != 0) {
                queryData(true)
            }
        })
        // A nonzero unit change redraws every row. getRecyclerAdapter throws when no adapter is
        // set, and that is caught here.
        mainViewModel.unitChange.observe(viewLifecycleOwner, { any ->
            if (any != 0) {
                try {
                    getRecyclerAdapter().notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        mainViewModel.getRecommendation.observe(viewLifecycleOwner, { any ->
            if (any != 0) {
                presenter!!.generateRecommendationDevice()
            }
        })
        // Unlike the observers above, any standard change redraws, whatever the value.
        mainViewModel.standChange.observe(viewLifecycleOwner, {
            try {
                getRecyclerAdapter().notifyDataSetChanged()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        })
        mainViewModel.onSearchUpdate.observe(viewLifecycleOwner, { presenter!!.setSearchCondition(it) })
        // An empty filter list is ignored, so it never reaches setFilterConditions.
        mainViewModel.filterList.observe(viewLifecycleOwner, {
            if (it.size > 0) {
                presenter!!.setFilterConditions(it)
            }
        })
        // Answers a location request on an IO coroutine: it scans the presenter's list for the
        // first row whose deviceID equals the request's ID and passes its latitude, longitude and
        // name to the callback. It passes null when no row matches or there is no list, and the
        // callback runs on the IO thread.
        mainViewModel.nbIOTgetLatLon.observe(viewLifecycleOwner, {
            lifecycleScope.launch(Dispatchers.IO) {
                val dataSet = presenter!!.wholeList
                dataSet?.apply {
                    var hasDevice = false
                    for (data in this) {
                        if (data.deviceID == it.ID) {
                            hasDevice = true
                            it.locCallback.invoke(NBIotLocation(data.latitude, data.longitude, data.deviceName))
                            break
                        }
                    }
                    if (!hasDevice) {
                        it.locCallback.invoke(null)
                    }
                } ?: run {
                    it.locCallback.invoke(null)
                }
            }
        })

        // The views must be found before the first query, so that its result has an adapter to
        // land in.
        initAppBar(view)
        initRecyclerView(view)
        initRefreshView(view)
        listRoot = view.findViewById(R.id.pm_device_list_root)
        queryData(true)
    }

    /**
     * immediately goes to the presenter unchanged. Any exception, including one from a null
     * presenter, is printed and not thrown.
     */
    private fun queryData(immediately: Boolean) {
        MyLog.e(TAG, "WholeListFragment queryData immediately=$immediately")
        System.currentTimeMillis()
        try {
            presenter!!.queryDataFromCloud(immediately)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initAppBar(view: View) {
        coordinatorlayout = view.findViewById(R.id.pm_whole_list_coordinator)
        appBarLayout = view.findViewById(R.id.pm_whole_list_app_bar)
        searchInput = view.findViewById(R.id.pm_search_edit)
        cancelButton = view.findViewById(R.id.pm_search_bar_cancel)
        // isFocusable serves as the search-mode flag here and in hideInputMethod. A tap turns
        // search mode on only when the list is not refreshing and search mode is not already on.
        searchInput?.apply {
            if (!isInputMethodEnable()) {
                setEditable(false)
            }
            setOnClickListener {
                if (!refreshView!!.isRefreshing && !isFocusable) {
                    setEditable(true)
                    setInputMethod(true)
                    setTopBarVisible(View.GONE)
                }
            }
            // A key event caught before the IME, such as back, leaves search mode instead of only
            // closing the keyboard.
            setOnKeyPreImeListener(object : CustomEditText.CustomEdiTextInterface.onKeyPreImeListener {
                override fun onKeyEventActionDown() {
                    this@WholeListFragment.hideInputMethod()
                }
            })
            addTextChangedListener(SearchTextWatcher(this@WholeListFragment))
        }
        appBarLayout?.addOnOffsetChangedListener(this)
    }


    /**
     * With itemAnimator set to null, notify calls redraw rows without change animations.
     */
    private fun initRecyclerView(view: View) {
        deviceList = view.findViewById(R.id.pm_device_recycle_list)
        deviceList?.apply {
            setLayoutManager(RecyclerViewNoBugLinearLayoutManager(AirBoxApplication.getAirBoxApplicationContext()))
            itemAnimator = null
            addOnScrollListener(CustomScrollListener(this@WholeListFragment))
            setHasFixedSize(true)
        }
        initAdapter()
    }

    /**
     * The adapter starts empty. The load-more listener is created once and kept, so a recreated
     * view reuses the same instance.
     */
    private fun initAdapter() {
        val adapter: BaseRecyclerViewAdapter = WholeListAdapter(this, requireActivity(), ArrayList<DeviceDataSet>())
        if (customLoadingMoreListener == null) {
            customLoadingMoreListener = CustomLoadingMoreListener(this)
        }
        adapter.loadMoreListener = customLoadingMoreListener
        deviceList!!.adapter = adapter
    }

    /**
     * A swipe shows the indicator and forces an immediate query; setRefreshView(false), called on
     * command 1 or its error, ends it.
     */
    private fun initRefreshView(view: View) {
        refreshView = view.findViewById(R.id.pm_device_refresh_layout)
        refreshView?.setColorSchemeColors(resources.getColor(R.color.colorPrimary))
        refreshView?.setOnRefreshListener {
            setRefreshView(true)
            queryData(true)
        }
    }

    /**
     * A non-empty list goes to the update task. An empty list is not shown and goes to
     * presenter.queryDataEmpty instead. A null list, or a missing adapter, does nothing.
     */
    fun updateDeviceListView(wholeList: List<DeviceDataSet>?) {
        var adapter: WholeListAdapter? = null
        try {
            adapter = getRecyclerAdapter()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (adapter != null) {
            if (wholeList != null && wholeList.size > 0) {
                // Only one update task runs at a time. A list that arrives while one is running
                // waits for it (listUpdated), and only the latest one that waited is shown.
                if (updateListViewTask == null) {
                    updateListViewTask = GreenHook.getInstance()
                        .addTask(UpdateWholeListRunnable(this, adapter, wholeList))
                        .start()
                } else {
                    pendingList = wholeList
                }
            } else if (wholeList != null && wholeList.size < 1) {
                presenter!!.queryDataEmpty()
            }
        }
    }

    /**
     * Called on command 2, when the runnable completes or fails. The slot is cleared first, so the
     * replayed list starts a new task instead of waiting again. Example: lists A, B and C arrive
     * while A runs; C overwrites B in pendingList, and after A, C is shown and B never is.
     */
    private fun listUpdated() {
        updateListViewTask = null
        pendingList?.let {
            pendingList = null
            updateDeviceListView(it)
        }
    }

    /**
     * Does nothing unless this page is visible and attached; a null message is ignored.
     */
    fun showWaitingPage(message: String?) {
        if (isThisVisible && activity != null) {
            if (message != null) {
                mainViewModel.showWaitMessage(message)
            }
        }
    }

    fun hideWaitingPage() {
        if (isThisVisible && activity != null) {
            mainViewModel.setWaitHide()
        }
    }

    fun showErrorView(error: Boolean, msg: String?) {
        // The error row is built on the handler, on the main thread. The list is replaced by one
        // placeholder row holding msg in deviceName (the adapter shows pm_get_device_list_empty
        // for "empty", else the layout's error text), in turn with the other lists.
        wholeListHandler!!.post {
            if (error) {
                try {
                    val wholeDataSets = ArrayList<DeviceDataSet>()
                    val wholeDataSet = DeviceDataSet()
                    wholeDataSet.deviceName = msg
                    wholeDataSets.add(wholeDataSet)
                    updateDeviceListView(wholeDataSets)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        // The wait page is hidden whether or not error is set, and this runs at once, not on the
        // handler.
        if (isThisVisible && activity != null) {
            mainViewModel.setWaitHide()
        }
    }

    /**
     * Turning on blocks list scrolling. Turning off waits for the rest of 3 s: an end 1200 ms
     * after the start waits 1800 ms more, and one after 4000 ms waits 0 ms.
     */
    fun setRefreshView(isRefreshing: Boolean) {
        if (isRefreshing) {
            startTime = System.currentTimeMillis()
            deviceList!!.isScrollable = false
            refreshView!!.isRefreshing = true
        } else {
            var gap = System.currentTimeMillis() - startTime
            gap = if (gap > 3000) 0 else 3000 - gap
            wholeListHandler!!.postDelayed({
                refreshView!!.isRefreshing = false
                deviceList!!.isScrollable = true
                if (atomicShowing.compareAndSet(true, false)) {
                    refreshView!!.isEnabled = false
                }
            }, gap)
        }
    }

    /**
     * Throws when no view has been created, since refreshView is still null then.
     */
    fun isRefreshing(): Boolean {
        return refreshView!!.isRefreshing
    }

    /**
     * Routes GreenHook results by an Int commandType: 1 is a cloud result, 2 is the end of
     * UpdateWholeListRunnable, and 12 is a recommendation. Any other value, and any non-Int type,
     * is ignored.
     */
    private class WholeListObserver(wholeListFragment: WholeListFragment) : BaseObserver<BaseRun> {
        private val instance: WholeListFragment?

        init {
            instance = WeakReference(wholeListFragment).get()
        }

        override fun onCompleted(data: BaseRun) {
            val commandType = data.commandType
            if (commandType is Int) {
                when (commandType) {
                    1 -> {
                        data as EasyRun2<*, *, *>
                        // result1 is cast without a check to a list of DeviceDataSet, and result2
                        // to Boolean.
                        val wholeDataSets = data.result1 as List<DeviceDataSet>
                        instance!!.updateDeviceListView(wholeDataSets)
                        instance.setRefreshView(false)
                        instance.mainViewModel.updateDeviceList(wholeDataSets)
                        // When result2 is false, the favourite list is refreshed too.
                        if (!(data.result2 as Boolean)) {
                            instance.mainViewModel.updateFravoriteList()
                        }
                    }
                    2 -> {
                        try {
                            // A recommendation is regenerated after each list display. The slot is
                            // freed below even when that call throws.
                            instance!!.presenter!!.generateRecommendationDevice()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        instance!!.listUpdated()
                    }
                    12 -> {
                        // The safe cast skips a null result or one of another type.
                        val dataSet = (data as EasyRun1<*, *>).result1 as? DeviceDataSet
                        if (dataSet != null) {
                            instance!!.mainViewModel.updateRecommendation(dataSet)
                        }
                    }
                }
            }
        }

        /**
         * A failed update still frees the slot, so later lists do not wait forever. A failed query
         * stops the refresh indicator; other failures are ignored.
         */
        override fun onError(data: BaseRun) {
            val commandType = data.commandType
            if (commandType is Int && commandType == 2) {
                instance!!.listUpdated()
            } else if (commandType is Int && commandType == 1) {
                instance!!.setRefreshView(false)
            }
        }
    }

    /**
     * Runs on a GreenHook worker thread. It returns command 2 both on a normal end and on
     * interruption, which the observer turns into listUpdated.
     */
    private class UpdateWholeListRunnable(wholeListFragment: WholeListFragment,
                                          private val wholeListAdapter: WholeListAdapter,
                                          private val dataSet: List<DeviceDataSet>) : BaseRunnable<EasyRun0<Int>>() {
        private val instance: WholeListFragment?

        init {
            instance = WeakReference(wholeListFragment).get()
        }

        override fun runImp(): EasyRun0<Int> {
            // The adapter's data is replaced on the main thread. The chunked range notifications
            // that follow make it visible; a changed number of rows is told as one whole change
            // instead, since range changes add or remove no rows.
            var shown = 0
            var collectionSize = 0
            val applied = CountDownLatch(1)
            instance!!.wholeListHandler!!.post {
                try {
                    shown = wholeListAdapter.itemCount
                    wholeListAdapter.updateListWithoutNotify(dataSet)
                    collectionSize = wholeListAdapter.itemCount
                    if (collectionSize != shown) wholeListAdapter.notifyDataSetChanged()
                } finally {
                    applied.countDown()
                }
            }
            // The worker blocks until the main thread has swapped the data. The latch also makes
            // shown and collectionSize, written on the main thread, visible here.
            applied.await()
            val resized = collectionSize != shown
            var start = 0
            // Notify the list in chunks and wait until the handler has applied each one
            while (start < collectionSize || (resized && start == 0)) {
                // An unchanged size is notified in steps of 49 rows: for 120 rows the chunks start
                // at 0, 49 and 98, the last one only 22 rows long. A changed size sends a single
                // message covering everything and then leaves the loop.
                var count = if (resized) collectionSize else 50 - 1
                if (start + count > collectionSize) {
                    count = collectionSize - start
                }
                val message = instance!!.wholeListHandler!!.obtainMessage(
                    WHOLE_LIST_OBTAIN_MESSAGE,
                    start,
                    start + count,
                    resized)
                // The worker polls every 200 ms until the handler sets isReceived after applying
                // the chunk. Only one chunk is in flight on the main thread at a time. The flag is
                // cleared before sending, so a chunk applied at once is not waited for forever.
                instance.isReceived = false
                instance.wholeListHandler!!.sendMessage(message)
                while (!instance.isReceived) {
                    Thread.sleep(200)
                }
                // Moves start to the first row the next chunk covers.
                start += count
                if (resized) break
            }
            return EasyRun0(2)
        }

        override fun interruptedImp(): EasyRun0<Int> {
            return EasyRun0(2)
        }

        override fun getThreadName(): String {
            return "UpdateWholeListRunnable"
        }
    }

    /**
     * Handles only WHOLE_LIST_OBTAIN_MESSAGE. Runnables given to post and postDelayed run as their
     * own callbacks and never reach handleMessage.
     */
    private class WholeListHandler(instance: WholeListFragment?) : BaseHandler<WholeListFragment?>(instance) {
        override fun handleMessage(msg: Message) {
            if (msg.what == WHOLE_LIST_OBTAIN_MESSAGE) {
                try {
                    val adapter = weakReference!!.getRecyclerAdapter()
                    // arg1 and arg2 come from UpdateWholeListRunnable as start and start + count,
                    // obj tells whether the number of rows changed.
                    if (msg.obj == true) adapter.notifyDataSetChanged()
                    else adapter.notifyItemRangeChanged(msg.arg1, msg.arg2 - msg.arg1)
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    // Set in finally, so a failed notification still releases the worker's poll
                    // loop.
                    weakReference!!.isReceived = true
                }
            }
        }

    }

    override fun onRootViewClick(position: Int) {}
    /**
     * The swipe layout is enabled only when the app bar is fully expanded (offset 0), so a pull in
     * a collapsed bar moves the bar and does not refresh. This is skipped while atomicShowing is
     * true.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout, i: Int) {
        if (!atomicShowing.get()) {
            refreshView!!.isEnabled = i == 0
        }
    }

    /**
     * Throws a plain Exception when the list or its adapter is missing; callers catch it. An
     * adapter of another type would fail the cast with ClassCastException.
     */
    @Throws(Exception::class)
    private fun getRecyclerAdapter(): WholeListAdapter {
        if (deviceList != null && deviceList!!.adapter != null) {
            return deviceList!!.adapter as WholeListAdapter
        }
        throw Exception("WholeListFragment adapter is null")
    }

    override fun onRightButtonClicked() {
        try {
            presenter!!.onRightButtonClick()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Opens the all-info dialog; its content is filled in later by onDialogShow through
     * ALL_INFO_TAG.
     */
    override fun onLeftButtonClicked() {
        DialogCreator.CustomViewType(this, R.layout.pm_all_info_dialog, ALL_INFO_TAG, parentFragmentManager)
    }

    /**
     * Marks this page as visible and shifts the app bar's offset up by the top bar's height. The
     * title is set only while attached, because resources needs a context.
     */
    override fun onTopBarUISetting(rootView: FrameLayout, leftButton: ImageButton, rightButton: ImageButton, textView: TextView) {
        isThisVisible = true
        topBarRoot = rootView
        if (appBarLayout != null) {
            val behavior = (appBarLayout!!.layoutParams as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior?
            behavior?.setTopAndBottomOffset(-rootView.height)
        }
        leftButton.setImageResource(R.drawable.pm_top_bar_main_info)
        leftButton.visibility = View.VISIBLE
        rightButton.setImageResource(R.drawable.pm_top_bar_main_add_device)
        rightButton.visibility = View.VISIBLE
        if (activity != null) {
            textView.text = resources.getString(R.string.app_name)
        }
    }

    private fun queryAndRefresh() {
        if (atomicShowing.compareAndSet(false, true)) {
            refreshView!!.isEnabled = true
            setRefreshView(true)
            queryData(true)
        }
    }

    override fun removeTopBarUIChanger() {
        isThisVisible = false
    }

    /**
     * When the bottom bar selects this page, data is re-fetched with immediately=false, the bar is
     * made visible, and only the first id's view gets the pressed color. With three ids, index 0
     * is pressed and 1 and 2 get the default color.
     */
    override fun onBottomBarUISetting(bottomBarLay: View, viewIdList: IntArray) {
        if (activity != null) {
            queryData(false)
            if (bottomBarLay.visibility != View.VISIBLE) {
                bottomBarLay.visibility = View.VISIBLE
            }
            for (i in 0..viewIdList.size - 1) {
                bottomBarLay.findViewById<View>(viewIdList[i]).setBackgroundColor(
                    if (i == 0)
                        resources.getColor(R.color.bottom_bar_pressed_color)
                    else
                        resources.getColor(R.color.bottom_bar_default_color))
            }
        }
    }

    override fun removeBottomBarUIChanger() {}
    /**
     * The row is looked up by position in the adapter's collection. A missing adapter, collection
     * or row makes the click do nothing.
     */
    override fun onSpecificViewClick(id: Int, position: Int) {
        val adapter: WholeListAdapter?
        var dataSets: List<*>? = null
        adapter = try {
            getRecyclerAdapter()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (adapter != null) {
            dataSets = adapter.collection
        }
        if (dataSets != null) {
            val dataSet = BaseAdapterHelper.getListItem<Any?>(dataSets, position) as DeviceDataSet?
            if (dataSet != null) {
                when (id) {
                    // A tap on the row background leaves search mode and hands the row to the
                    // presenter.
                    R.id.pm_device_item_lay_background -> {
                        hideInputMethod()
                        try {
                            presenter!!.onItemClick(dataSet)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    // A tap on the face image saves the row for initSingleInfoView, then opens the
                    // single-info dialog.
                    R.id.pm_device_level_face_image -> {
                        hideInputMethod()
                        infoDataSet = dataSet
                        DialogCreator.CustomViewType(this, R.layout.pm_single_info_dialog, SINGLE_INFO_TAG, parentFragmentManager)
                    }
                }
            }
        }
    }

    /**
     * Calling this outside search mode does nothing. Inside it, editing and the IME are turned off
     * and the top bar slides back.
     */
    internal fun hideInputMethod() {
        if (searchInput!!.isFocusable) {
            searchInput!!.setEditable(false)
            searchInput!!.setInputMethod(false)
            setTopBarVisible(View.VISIBLE)
        }
    }

    /**
     * GONE slides the top bar and the ViewPager's parent up by the top bar's height, and VISIBLE
     * brings both back to 0. With a 168 px bar, both animate translationY to -168.
     */
    @SuppressLint("ObjectAnimatorBinding")
    private fun setTopBarVisible(visible: Int) {
        if (topBarRoot == null) {
            return
        }
        val topBarOffset: Int
        topBarOffset = if (visible == View.GONE) -topBarRoot!!.height else 0
        val topBarAnimatorSet = AnimatorSet()
        topBarAnimatorSet.playTogether(
            ObjectAnimator.ofFloat(topBarRoot, "translationY", topBarRoot!!.translationY, topBarOffset.toFloat()))
        topBarAnimatorSet.interpolator = AccelerateInterpolator(TOP_BAR_ANIMATION_POWER)

        // Move with ViewPager
        var viewPagerParent: FrameLayout? = null
        try {
            viewPagerParent = presenter!!.viewPager.parent as FrameLayout
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // If the ViewPager's parent can't be had as a FrameLayout, the method returns here, before
        // either animator set is started.
        if (viewPagerParent == null)
            return
        val viewPagerParentAnimatorSet = AnimatorSet()
        viewPagerParentAnimatorSet.play(
            ObjectAnimator.ofFloat(viewPagerParent,
                "translationY",
                viewPagerParent.translationY,
                topBarOffset.toFloat()))
        viewPagerParentAnimatorSet.interpolator = AccelerateInterpolator(TOP_BAR_ANIMATION_POWER)
        viewPagerParentAnimatorSet.addListener(object : Animator.AnimatorListener {

            // When the bar comes back, the overlay is removed and the list can scroll again at the
            // start of the animation.
            override fun onAnimationStart(animator: Animator) {

                // Start hiding dark background
                if (visible == View.VISIBLE) {
                    listRoot!!.removeView(darkBackground)
                    deviceList!!.isScrollable = true
                    darkBackground?.setOnTouchListener(null)
                    cancelButton!!.setOnClickListener(null)
                    cancelButton!!.visibility = View.GONE
                }
            }
            // When the bar is hidden, the overlay is added at the end. It swallows every touch,
            // and any touch leaves search mode.
            override fun onAnimationEnd(animator: Animator) {

                // Start showing dark background
                if (visible == View.GONE && animator === searchBarAnimator) {
                    darkBackground = ImageView(AirBoxApplication.getAirBoxApplicationContext())
                    darkBackground!!.setBackgroundColor(
                        AirBoxApplication.getAirBoxApplicationContext().resources.getColor(R.color.transparent_60))
                    val backLayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
                    darkBackground!!.layoutParams = backLayoutParams
                    listRoot!!.addView(darkBackground)
                    deviceList!!.isScrollable = false
                    refreshView!!.isEnabled = false
                    darkBackground!!.setOnTouchListener { _, _ ->
                        hideInputMethod()
                        true
                    }
                    cancelButton!!.visibility = View.VISIBLE
                    // Clearing the text fires SearchTextWatcher, so an empty search is sent before
                    // search mode ends.
                    cancelButton!!.setOnClickListener {
                        searchInput!!.setText("")
                        hideInputMethod()
                    }
                }
            }
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        })

        // Show animator
        searchBarAnimator = viewPagerParentAnimatorSet
        topBarAnimatorSet.start()
        viewPagerParentAnimatorSet.start()
    }

    /**
     * A null or unknown tag is ignored.
     */
    override fun onDialogShow(tag: String?, dialog: Dialog?) {
        if (tag == null)
            return

        if (tag == ALL_INFO_TAG)
            initAllInfoView(dialog!!)
        else
            if (tag == SINGLE_INFO_TAG)
                initSingleInfoView(dialog!!)
    }

    private fun initAllInfoView(dialog: Dialog) {
        // Standard 1 shows the AQI table; any other value shows the default level table.
        if (PM25Helper.getCurrentStandard() == 1) {
            aqiDialog(dialog)
        } else {
            defaultDialog(dialog)
        }
    }

    private fun aqiDialog(dialog: Dialog) {

        /*
            Basic View
        */
        (dialog.findViewById<View>(R.id.pm_all_info_title_tv) as TextView).setText(R.string.pm_aqi)
        // The list has seven entries: one built with no arguments, then levels 1 to 6, each in its
        // own entry.
        val infoDataSets: ArrayList<InfoDataSet> = ArrayList(7)
        infoDataSets.add(InfoDataSet())
        infoDataSets.add(InfoDataSet(1, intArrayOf(1)))
        infoDataSets.add(InfoDataSet(2, intArrayOf(2)))
        infoDataSets.add(InfoDataSet(3, intArrayOf(3)))
        infoDataSets.add(InfoDataSet(4, intArrayOf(4)))
        infoDataSets.add(InfoDataSet(5, intArrayOf(5)))
        infoDataSets.add(InfoDataSet(6, intArrayOf(6)))
        val cancelButton = dialog.findViewById<ImageButton>(R.id.pm_dialog_cancel_button)
        cancelButton.setOnClickListener { dialog.dismiss() }
        val adapter = AqiInfoAdapter(requireActivity(), infoDataSets, CustomConstants.TW_PM25_AQI)
        val infoList = dialog.findViewById<RecyclerView>(R.id.pm_level_info_recycle_list)
        infoList.setHasFixedSize(true)
        infoList.layoutManager = LinearLayoutManager(AirBoxApplication.getAirBoxApplicationContext())
        infoList.adapter = adapter
    }

    private fun defaultDialog(dialog: Dialog) {
        (dialog.findViewById<View>(R.id.pm_all_info_title_tv) as TextView).setText(R.string.pm_aqi_default)
        // Ten levels are grouped into four entries (1 to 3, 4 to 6, 7 to 9, and 10) after the
        // no-argument entry. Unit setting 0 uses the PM2.5 values, and any other setting uses
        // PM10.
        val infoDataSets: ArrayList<InfoDataSet> = ArrayList(5)
        infoDataSets.add(InfoDataSet())
        infoDataSets.add(InfoDataSet(3, intArrayOf(1, 2, 3)))
        infoDataSets.add(InfoDataSet(6, intArrayOf(4, 5, 6)))
        infoDataSets.add(InfoDataSet(9, intArrayOf(7, 8, 9)))
        infoDataSets.add(InfoDataSet(10, intArrayOf(10)))
        val cancelButton = dialog.findViewById<ImageButton>(R.id.pm_dialog_cancel_button)
        cancelButton.setOnClickListener { dialog.dismiss() }
        val adapter: BaseRecyclerViewAdapter = DefaultInfoAdapter(
            requireActivity(), infoDataSets,
            if (PM25Helper.getCurrentUnitSetting() == 0)
                CustomConstants.TW_PM25_LEVEL_VALUE
            else
                CustomConstants.TW_PM10_LEVEL_VALUE)
        val infoList = dialog.findViewById<RecyclerView>(R.id.pm_level_info_recycle_list)
        infoList.setHasFixedSize(true)
        infoList.layoutManager = LinearLayoutManager(AirBoxApplication.getAirBoxApplicationContext())
        infoList.adapter = adapter
    }

    /**
     * Requires infoDataSet, set by the face-image tap; a null value throws. The single levelIndex
     * drives the face image, level text, value color and both suggestions.
     */
    private fun initSingleInfoView(dialog: Dialog) {

        /*
            Basic Infomation
        */
        val cancelButton = dialog.findViewById<ImageButton>(R.id.pm_dialog_cancel_button)
        cancelButton.setOnClickListener { dialog.dismiss() }

        /*
            Level Title
        */
        var levelIndex: Int
        var pm25: Int
        // With unit setting 0 the PM2.5 reading and its level are used; otherwise pm25 holds the
        // PM10 reading and its level.
        if (PM25Helper.getCurrentUnitSetting() == 0) {
            pm25 = infoDataSet!!.devicePM25
            levelIndex = PM25Helper.pm25ValueTolLevel(pm25)
        } else {
            pm25 = infoDataSet!!.devicePM10
            levelIndex = PM25Helper.pm10ValueTolLevel(pm25)
        }
        (dialog.findViewById<View>(R.id.pm_single_info_index_title) as TextView).setText(infoDataSet!!.deviceName)

        /*
            Level Image
        */
        (dialog.findViewById<View>(R.id.pm_single_info_level_image) as ImageView).setImageResource(PM25Helper.getFaceImage(levelIndex))

        /*
            Level String
        */
        (dialog.findViewById<View>(R.id.pm_single_info_level_text) as TextView).setText(PM25Helper.getSuggestPM25LevelText(levelIndex))

        /*
            PM Value & Color
        */
        val pmDisplayText = dialog.findViewById<View>(R.id.pm_single_info_pm_value_text) as TextView
        pmDisplayText.text = pm25.toString()
        pmDisplayText.setTextColor(PM25Helper.getPMTextColor(levelIndex))

        /*
            Normal Suggestion
        */
        (dialog.findViewById<View>(R.id.pm_single_info_public_text) as TextView).setText(PM25Helper.getSuggestPublicString(levelIndex))

        /*
            Groups Suggestion
        */
        (dialog.findViewById<View>(R.id.pm_single_info_groups_text) as TextView).setText(PM25Helper.getSuggestGroupsString(levelIndex))
    }

    fun showMessageDialog(message: String?) {}

    fun dispatchTouchEvent(ev: MotionEvent?) {}

    /**
     * IUpdateFeatures entry point: it asks for data with immediately=false and prints any failure.
     */
    override fun update() {
        try {
            presenter!!.queryDataFromCloud(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Requests the next page when the list nears its end. Example: with 30 items and last visible
     * position 15, 15 + 15 = 30 reaches the count, so onLoadMore runs.
     */
    private class CustomScrollListener(wholeListFragment: WholeListFragment) : RecyclerView.OnScrollListener() {
        private val instance: WholeListFragment?

        init {
            instance = WeakReference(wholeListFragment).get()
        }

        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (recyclerView.childCount > 0) {
                val lastPosition: Int
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager?
                val visibleItemCount = layoutManager!!.itemCount
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                // No page is requested during a layout pass or while a load is pending.
                if (!instance!!.deviceList!!.isComputingLayout && !instance.isLoading) {
                    lastPosition = lastVisibleItemPosition + 15
                    if (visibleItemCount <= lastPosition) {
                        if ((recyclerView.adapter as WholeListAdapter).loadMoreListener != null) (recyclerView.adapter as WholeListAdapter).loadMoreListener!!.onLoadMore()
                    }
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Starting a drag leaves search mode.
            if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                instance!!.hideInputMethod()
            }
        }
    }

    /**
     * The adapter shows a growing part of its collection. This stops when itemCount has reached
     * collectionSize, and otherwise grows it by 30 after a 500 ms loading state.
     */
    private class CustomLoadingMoreListener(wholeListFragment: WholeListFragment) : BaseRecyclerViewAdapter.AdapterLoadMoreListener {
        private val instance: WholeListFragment?

        init {
            instance = WeakReference(wholeListFragment).get()
        }

        override fun onLoadMore() {
            var adapter: WholeListAdapter? = null
            try {
                adapter = instance!!.getRecyclerAdapter()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (adapter != null) {
                if (adapter.itemCount >= adapter.collectionSize)
                    return
                instance!!.isLoading = true
                adapter.setIsLoading()
                // With itemCount 30 at this point, position 29 is redrawn as loading and then
                // loaded. If addCurrentItemCount(30) takes itemCount to 60, the 30 rows from
                // position 30 are inserted.
                val loadStatusPosition = adapter.itemCount - 1
                val finalWholeListAdapter: WholeListAdapter = adapter
                instance.wholeListHandler!!.postDelayed(
                    {
                        finalWholeListAdapter.notifyItemChanged(loadStatusPosition)
                        instance.isLoading = false
                        finalWholeListAdapter.setIsLoaded()
                        finalWholeListAdapter.notifyItemChanged(loadStatusPosition)
                        val countBefore = finalWholeListAdapter.itemCount
                        finalWholeListAdapter.addCurrentItemCount(30)
                        finalWholeListAdapter.notifyItemRangeInserted(loadStatusPosition + 1, finalWholeListAdapter.itemCount - countBefore)
                    }, 500
                )
            }
        }
    }

    /**
     * Each edit, including the cancel button's setText(""), sends the full current text to
     * updateSearch.
     */
    private class SearchTextWatcher(wholeListFragment: WholeListFragment) : TextWatcher {
        private val instance: WholeListFragment?

        init {
            instance = WeakReference(wholeListFragment).get()
        }

        override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}
        override fun afterTextChanged(editable: Editable) {
            instance!!.mainViewModel.updateSearch(editable.toString())
        }
    }
}

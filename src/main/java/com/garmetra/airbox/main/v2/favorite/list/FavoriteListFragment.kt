/*
 * Shows the user's favourite air-quality devices in a paged RecyclerView and keeps that list in
 * step with a presenter, a shared MainViewModel and background tasks run through GreenHook. The
 * presenter hands in whole lists and single-device changes. Whole lists go through one worker task
 * at a time: it swaps the adapter data on FavoriteHandler, then sends row-change notices in
 * batches, waiting on the volatile isReceived flag after each step. FavoriteListObserver learns
 * when that task ends, frees the slot and starts any list that arrived in the meantime. The
 * fragment also drives the top and bottom bars, pull-to-refresh, loading more rows on scroll, and
 * two level-information dialogs.
 */
package com.garmetra.airbox.main.v2.favorite.list

import android.app.Dialog
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.v2.AqiInfoAdapter
import com.garmetra.airbox.main.v2.DefaultInfoAdapter
import com.garmetra.airbox.main.v2.IUpdateFeatures
import com.garmetra.airbox.main.v2.InfoDataSet
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.dataset.CustomConstants
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.favorite.list.adapter.FavoriteListAdapter
import com.garmetra.airbox.main.v2.handle.GreenHook
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.utils.PM25Helper
import com.garmetra.airbox.main.v2.widget.CustomRecyclerView
import com.garmetra.airbox.main.v2.widget.CustomRefreshSwipeLayout
import com.garmetra.airbox.main.v2.widget.RecyclerViewNoBugLinearLayoutManager
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.service.db.DatabaseData
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import com.garmetra.airbox.tools.handler.BaseHandler
import com.garmetra.airbox.tools.location.LocationHandler
import com.garmetra.airbox.tools.recyclerview.BaseAdapterHelper
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewAdapter
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewHolder
import com.ns.greg.library.fancy_logger.FancyLogger
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.BaseThreadTask
import com.ns.greg.library.fasthook.functions.BaseRun
import com.ns.greg.library.fasthook.functions.EasyRun0
import com.ns.greg.library.fasthook.observer.BaseObserver
import java.lang.ref.WeakReference
import java.util.ArrayList

class FavoriteListFragment : Fragment(), TopBarFragment.ITopBarInterface.OnClickListener,
    TopBarFragment.ITopBarInterface.UIChanger, BottomBarFragment.IBottomBarInterface.UIChanger,
    BaseRecyclerViewHolder.OnItemClickListener,
    CustomDialogFragment.CustomDialogInterface.onShowListener, IUpdateFeatures, LifeService.LifeCallback {
    /**
     * Set while the top bar belongs to this screen. The waiting page is shown or hidden only while
     * it is true.
     */
    private var isThisVisible: Boolean = false
    /**
     * While false, showing the top bar asks the presenter to connect to the devices again. Every
     * finished or failed list update resets it to false.
     */
    private var hasNewDevice: Boolean = false
    private var mErrorView: TextView? = null
    /**
     * Handshake between the update worker and FavoriteHandler. The worker clears it, posts work,
     * then polls every 100 ms until the handler side sets it back to true, which that side does
     * last, in a finally block.
     */
    @Volatile
    private var isReceived: Boolean = false
    private var updateListViewTask: BaseThreadTask? = null
    /**
     * Holds only the newest list that arrived while an update ran. An older waiting list is
     * overwritten and never shown.
     */
    private var pendingList: List<DeviceDataSet>? = null
    private val favoriteListObserver: BaseObserver<BaseRun> = FavoriteListObserver(this)
    private var isPause: Boolean = false
    /**
     * Pull-to-refresh is allowed only while the list sits scrolled to its very top.
     * CustomScrollListener recomputes this on every scroll.
     */
    private var refreshEnable: Boolean = false
    private var mItemTouchHelper: ItemTouchHelper? = null
    private var favoriteHandler: FavoriteHandler? = null
    private var deviceList: CustomRecyclerView? = null
    private var customLoadingMoreListener: CustomLoadingMoreListener? = null
    /**
     * Set when the top bar appears and no new device is pending. The next finished list update
     * consumes it and asks the view model for a recommendation.
     */
    private var requestRecommendationDevice: Boolean = false
    /**
     * Time at which the refresh indicator was shown, used to keep it up for at least two seconds.
     */
    private var startTime: Long = 0
    /**
     * Filled in by newInstance together with its model. findView starts the device list only when
     * it is present.
     */
    var presenter: IFavoriteListContract.IFavoriteListFragmentPresenter? = null
    private var refreshView: CustomRefreshSwipeLayout? = null
    /**
     * Device whose face icon was tapped last. The single-info dialog reads it when shown, so it
     * must be set before that dialog opens.
     */
    private var infoDataSet: DeviceDataSet? = null
    var mainViewModel: MainViewModel? = null
        private set
    /**
     * True from a load-more request until its delayed insertion runs, which keeps the scroll
     * listener from asking again in between.
     */
    private var isLoading: Boolean = false

    /**
     * Acts only on UPDATE_FAVORITE_LIST messages, which UpdateFavoriteListRunnable sends; any
     * other what value is ignored.
     */
    private class FavoriteHandler internal constructor(reference: FavoriteListFragment?) : BaseHandler<FavoriteListFragment?>(reference) {
        override fun handleMessage(msg: Message) {
            if (msg.what == GreenHook.UPDATE_FAVORITE_LIST) {
                try {
                    // arg1 and arg2 are the start and end of the range, obj whether the number of
                    // rows changed. Only after the notify (or its failure) is isReceived set,
                    // which releases the worker thread waiting in UpdateFavoriteListRunnable.
                    if (msg.obj == true) this.weakReference!!.adapter.notifyDataSetChanged()
                    else this.weakReference!!.adapter.notifyItemRangeChanged(msg.arg1, msg.arg2 - msg.arg1)
                } catch (exception: Exception) {
                    exception.printStackTrace()
                } finally {
                    this.weakReference!!.isReceived = true
                }
            }
        }

    }

    /**
     * The handler is made here, before any view exists, because every later post and message path
     * goes through it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        FancyLogger.e(TAG, "onCreate", Log.DEBUG)
        super.onCreate(savedInstanceState)
        this.favoriteHandler = FavoriteHandler(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        FancyLogger.e(TAG, "onSaveInstanceState", Log.DEBUG)
        super.onSaveInstanceState(outState)
    }

    /**
     * Registration happens each time view state is restored; the matching removal is in onDestroy.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        FancyLogger.e(TAG, "onViewStateRestored : $savedInstanceState", Log.DEBUG)
        this.isPause = false
        registerObserver()
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * GreenHook reports finished and failed tasks to this observer, which is how the end of a list
     * update becomes known.
     */
    private fun registerObserver() {
        GreenHook.getInstance().addObserver(this.favoriteListObserver)
    }

    private fun unregisterObserver() {
        GreenHook.getInstance().removeObserver(this.favoriteListObserver)
    }

    override fun onResume() {
        FancyLogger.e(TAG, "onResume", Log.DEBUG)
        super.onResume()
    }

    /**
     * Reads the device id from the "id" key. A missing bundle or key does nothing.
     */
    private fun removeDeviceFromFav(data: Bundle?) {
        if (data == null) return
        val id: String = data.getString("id") ?: return
        this.presenter!!.removeDeviceFromFav(id)
    }

    private fun updateSpecificDevice(data: Bundle?) {
        if (data == null) return
        val id: String = data.getString("id") ?: return
        this.presenter!!.updateSpecificDevice(id)
    }

    /**
     * A non-null device goes to the presenter first. The adapter check and the recommendation
     * update run in either case, and any failure is only logged.
     */
    private fun updateRecommendationDevice(data: DeviceDataSet?) {
        if (data != null) {
            this.presenter!!.setRecommendationDevice(data)
        }
        try {
            val isInit: Boolean = adapter.hasHeader()
            val isEnable: Boolean = (LocationHandler.getInstance()!!.location != null)
            // The adapter is rebuilt only when its header state differs from whether a location
            // is currently known. The recommendation update then runs against the new adapter.
            if (isInit != isEnable) {
                this.initAdapter(LocationHandler.getInstance()!!.location)
            }
            this.presenter!!.updateRecommendationDevice()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onPause() {
        FancyLogger.e(TAG, "onPause", Log.DEBUG)
        super.onPause()
        this.isPause = true
    }

    override fun onDestroyView() {
        FancyLogger.e(TAG, "onDestroyView", Log.DEBUG)
        super.onDestroyView()
    }

    override fun onDestroy() {
        FancyLogger.e(TAG, "onDestroy", Log.DEBUG)
        super.onDestroy()
        unregisterObserver()
        // An update still running reports to no one now: its slot is freed, or every later list
        // would wait for it.
        updateListViewTask = null
        pendingList = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.pm_favortie_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        FancyLogger.e(TAG, "onViewCreated", Log.DEBUG)
        super.onViewCreated(view, savedInstanceState)
        findView(view)
    }

    fun findView(view: View) {
        // Every observer below is bound to the view lifecycle, so it stops with the view and is
        // registered again for each new view. Single-device updates are handed to a fresh thread
        // instead of running on the main thread, where LiveData delivers.
        this.mainViewModel = EdiViewModelProviders.of(requireActivity()).get(MainViewModel::class.java)
        //初始化要更新特定設備的Function
        this.mainViewModel!!.updateDevice.observe(getViewLifecycleOwner()) { data: String ->
            Thread { updateSpecificDevice(data) }.start()
        }
        //初始化查詢不到設備Function
        this.mainViewModel!!.queryDataEmpty.observe(getViewLifecycleOwner(), object : Observer<Int> {
            // count is never changed, so it acts as a fixed threshold. Any emitted value other
            // than 0 stops the refresh indicator and reports the empty query, and 0 is ignored.
            // The other Int observers below follow the same pattern.
            var count: Int = 0
            override fun onChanged(data: Int) {
                if (data != count) {
                    setRefreshView(false)
                    presenter!!.queryDataEmpty()
                }
            }
        })

        //初始化推薦新設備到我的最愛
        this.mainViewModel!!.updateRecommendation.observe(this.getViewLifecycleOwner(), Observer { data: DeviceDataSet? ->
            setRefreshView(false)
            // Handed to runOnUiThread because rebuilding the adapter touches the RecyclerView.
            requireActivity().runOnUiThread { updateRecommendationDevice(data) }
        })

        //初始化推薦新設備加入到我的最愛
        this.mainViewModel!!.addToFavorite.observe(this.getViewLifecycleOwner(), Observer { deviceSet: DeviceDataSet? ->
            // The blank set that initValue seeds is replayed to every new view; it is no device.
            if (deviceSet == null || deviceSet.deviceID.isNullOrEmpty()) return@Observer
            // The presenter call runs on its own thread, off the thread that delivers the LiveData
            // value.
            Thread { this.presenter!!.updateNewDevice(deviceSet) }.start()
        })

        //初始化單位切換
        this.mainViewModel!!.unitChange.observe(getViewLifecycleOwner(), object : Observer<Int> {
            // A unit switch only redraws every row; a missing adapter is logged and ignored.
            var count: Int = 0
            override fun onChanged(data: Int) {
                if (data != count) {
                    try {
                        adapter.notifyDataSetChanged()
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
            }
        })

        // The initial-load and list-update signals both make the presenter pull from the cloud.
        // The query signal below calls updateDataByQueryAll instead.
        this.mainViewModel!!.initFavoriteData.observe(getViewLifecycleOwner(), object : Observer<Int> {
            var count: Int = 0
            override fun onChanged(data: Int) {
                if (data != count) {
                    presenter!!.updateDataFromCloud()
                }
            }
        })
        this.mainViewModel!!.updateFravoriteList.observe(this.getViewLifecycleOwner(), object : Observer<Int> {
            var count: Int = 0
            override fun onChanged(data: Int) {
                if (data != count) {
                    presenter!!.updateDataFromCloud()
                }
            }
        })
        this.mainViewModel!!.updateFravoriteListByQuery.observe(this.getViewLifecycleOwner(), object : Observer<Int> {
            var count: Int = 0
            override fun onChanged(data: Int) {
                if (data != count) {
                    presenter!!.updateDataByQueryAll()
                }
            }
        })

        // Switching the standard redraws every row, the same as a unit switch.
        this.mainViewModel!!.standChange.observe(this.getViewLifecycleOwner(), object : Observer<Int> {
            var count: Int = 0
            override fun onChanged(data: Int) {
                if (data != count) {
                    try {
                        adapter.notifyDataSetChanged()
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                }
            }
        })

        // Null and empty ids are skipped, so only a real device id reaches the presenter.
        this.mainViewModel!!.removeDeviceID.observe(this.getViewLifecycleOwner(), Observer<String?> { deviceID: String? ->
            if (deviceID != null) {
                if (deviceID.length != 0) {
                    presenter!!.removeDeviceFromFav(deviceID)
                }
            }
        })

        // The list and refresh views must exist before the presenter starts the device list, since
        // its results arrive through the adapter and the refresh indicator.
        this.initRecyclerView(view)
        this.initRefreshView(view)

        this.mErrorView = view.findViewById<TextView>(R.id.list_error_msg)

        if (this.presenter != null) {
            this.presenter!!.initDeviceList()
        }
    }

    /**
     * The layout manager uses the application context and item animations are off. The scroll
     * listener drives both pull-to-refresh and loading more rows.
     */
    private fun initRecyclerView(view: View) {
        this.deviceList = view.findViewById<CustomRecyclerView>(R.id.pm_device_recycle_list)
        if (this.deviceList != null) {
            this.deviceList!!.layoutManager = RecyclerViewNoBugLinearLayoutManager(AirBoxApplication.getAirBoxApplicationContext())
            this.deviceList!!.itemAnimator = null
            this.deviceList!!.addOnScrollListener(CustomScrollListener(this))
            deviceList!!.setHasFixedSize(true)
        }

        val location: Location? = LocationHandler.getInstance()!!.location
        this.initAdapter(location)
    }

    /**
     * The adapter's header flag comes from whether a location is known: a non-null location gives
     * true. Each call builds a new adapter on an empty list, so rows shown before are not carried
     * over.
     */
    private fun initAdapter(location: Location?) {
        val isInit: Boolean = (location != null)
        MyLog.e("123", "FavoriteListAdapter gpsEnable=$isInit")
        val favoriteListAdapter = FavoriteListAdapter(this, isInit,
                requireActivity(), ArrayList())
        if (this.customLoadingMoreListener == null) customLoadingMoreListener = CustomLoadingMoreListener(this)
        val adapterLoadMoreListener: BaseRecyclerViewAdapter.AdapterLoadMoreListener = CustomLoadingMoreListener(this)
        favoriteListAdapter.loadMoreListener = adapterLoadMoreListener
        this.deviceList!!.adapter = favoriteListAdapter
    }

    /**
     * Pulling down shows the indicator and asks the view model for an immediate device query. The
     * indicator is taken down later through setRefreshView(false), for example when a
     * recommendation or an empty result arrives.
     */
    private fun initRefreshView(view: View) {
        this.refreshView = view.findViewById<CustomRefreshSwipeLayout>(R.id.pm_device_refresh_layout)
        if (this.refreshView != null) this.refreshView!!.setColorSchemeColors(this.resources.getColor(R.color.colorPrimary))
        this.refreshView?.setOnRefreshListener(SwipeRefreshLayout.OnRefreshListener {
            setRefreshView(true)
            mainViewModel!!.queryDeviceImmediately()
        })
    }

    /**
     * Throws instead of returning null when the list view or its adapter is missing. Callers in
     * this class catch the exception and carry on without the adapter.
     */
    @get:Throws(Exception::class)
    private val adapter: FavoriteListAdapter
        get() {
            if (this.deviceList != null) {
                if (this.deviceList!!.adapter != null) {
                    return this.deviceList!!.adapter as FavoriteListAdapter
                }
            }
            throw Exception("FavoriteListFragment adapter is null")
        }

    /**
     * Returns 0 when no adapter is attached.
     */
    fun getAdapterSzie(): Int {
        var size = 0
        try {
            size = this.adapter.collectionSize
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        return size
    }

    override fun onRightButtonClicked() {
        this.presenter!!.onRightButtonClick()
    }

    /**
     * Opens the level-table dialog, which onDialogShow fills when it appears under ALL_INFO_TAG.
     */
    override fun onLeftButtonClicked() {
        DialogCreator.CustomViewType(this, R.layout.pm_all_info_dialog, ALL_INFO_TAG, this.requireActivity().getSupportFragmentManager())
    }

    /**
     * Called when this screen takes the top bar. It marks the screen visible and, unless a new
     * device is pending, flags a recommendation request and has the presenter connect to the
     * devices.
     */
    override fun onTopBarUISetting(rootView: FrameLayout,
                                   leftButton: ImageButton,
                                   rightButton: ImageButton,
                                   textView: TextView) {
        this.isThisVisible = true
        if (!hasNewDevice) {
            this.requestRecommendationDevice = true
            this.presenter!!.connect2Devices()
        }
        leftButton.setImageResource(2131231011)
        leftButton.visibility = View.VISIBLE
        rightButton.setImageResource(2131231041)
        rightButton.visibility = View.VISIBLE
        rightButton.isEnabled = true
        if (this.getActivity() != null) textView.text = resources.getString(R.string.app_name)
    }

    /**
     * Leaving the top bar hides the screen for the waiting page and calls shutDownAirBoxRemoter on
     * the presenter.
     */
    override fun removeTopBarUIChanger() {
        this.isThisVisible = false
        this.presenter!!.shutDownAirBoxRemoter()
    }

    /**
     * Runs only while attached to an activity: it makes the bar visible and colours each of its
     * items.
     */
    override fun onBottomBarUISetting(root: View, ids: IntArray) {
        if (this.getActivity() != null) {
            if (root.visibility != View.VISIBLE) root.visibility = View.VISIBLE
            var index = 0
            val size = ids.size
            while (index < size) {
                // the third bottom bar item is highlighted as pressed
                root.findViewById<View>(ids[index]).setBackgroundColor(
                        if (index == 2) resources.getColor(R.color.bottom_bar_pressed_color)
                        else resources.getColor(R.color.bottom_bar_default_color))
                index++
            }
        }
    }

    override fun removeBottomBarUIChanger() {
    }

    override fun onRootViewClick(position: Int) {}
    /**
     * Looks up the tapped row in the adapter's collection. A missing adapter or an out-of-range
     * position ends here.
     */
    public override fun onSpecificViewClick(id: Int, position: Int) {
        var collection: Collection<*>? = null
        try {
            collection = this.adapter.collection
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (collection == null) return
        val dataSet: DeviceDataSet? = BaseAdapterHelper.getListItem<DeviceDataSet>(collection, position)
        if (dataSet == null) return

        // A tap on the row background goes to the presenter. A tap on the face icon stores the
        // device and opens the single-info dialog, which onDialogShow fills from infoDataSet.
        when (id) {
            R.id.pm_device_item_lay_background -> {
                this.presenter!!.onItemClick(dataSet)
            }

            R.id.pm_device_level_face_image -> {
                this.infoDataSet = dataSet
                DialogCreator.CustomViewType(this, R.layout.pm_single_info_dialog, SINGLE_INFO_TAG,
                        this.getActivity()!!.getSupportFragmentManager())
            }
        }
    }

    /**
     * Shares the fragment's monitor with listUpdated, so starting a task, saving a waiting list
     * and freeing the slot never interleave. Example: while list A is applied, B and then C
     * arrive. C replaces B in pendingList, and when A finishes, listUpdated starts C, so B is
     * never shown.
     */
    @Synchronized
    fun updateFavoriteListView(dataSet: List<DeviceDataSet>) {
        var adapter: FavoriteListAdapter? = null
        try {
            adapter = this.adapter
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        // Only one list update runs at a time. A list that arrives while updateListViewTask is set
        // waits for it, and only the latest one that waited is shown. The field is cleared by
        // FavoriteListObserver on completion or error (listUpdated), and by onDestroy.
        if (adapter == null) return
        if (this.updateListViewTask != null) {
            this.pendingList = dataSet
            return
        }

        // The task runs on a GreenHook worker. Its result carries UPDATE_FAVORITE_LIST, which
        // FavoriteListObserver matches before calling listUpdated.
        val updateListViewRunnable: BaseRunnable<*> = UpdateFavoriteListRunnable(this, adapter, dataSet)
        this.updateListViewTask = GreenHook.getInstance().addTask(updateListViewRunnable).start()
    }

    /**
     * Runs on a worker thread and only paces the work. Adapter data is replaced and notified on
     * FavoriteHandler's thread, while the worker blocks between those steps.
     */
    private class UpdateFavoriteListRunnable internal constructor(reference: FavoriteListFragment,
                                                                 private val favoriteListAdapter: FavoriteListAdapter,
                                                                 private val dataSet: List<DeviceDataSet>) : BaseRunnable<EasyRun0<Int>>() {
        private val instance: FavoriteListFragment?

        init {
            this.instance = WeakReference(reference).get()
        }

        @Throws(Exception::class)
        public override fun runImp(): EasyRun0<Int> {
            // A changed number of rows is told as one whole change, since range changes add or
            // remove no rows.
            var shown: Int = 0
            var total: Int = 0
            // Cleared before posting, so the wait below cannot see a true left over from an
            // earlier handshake.
            this.instance!!.isReceived = false
            this.instance.favoriteHandler!!.post(Runnable {
                try {
                    shown = favoriteListAdapter.itemCount
                    // The data swap and the row counts before and after are done in one posted
                    // block, so no notify can run between them.
                    favoriteListAdapter.updateListWithoutNotify(dataSet)
                    total = favoriteListAdapter.itemCount
                    if (total != shown) favoriteListAdapter.notifyDataSetChanged()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                } finally {
                    instance!!.isReceived = true
                }
            })
            // The worker waits here until the posted block has run; only then are shown and total
            // read.
            while (!this.instance.isReceived) Thread.sleep(100L)
            val resized = total != shown
            var position: Int = 0
            // With an unchanged size, rows are refreshed in steps of 19. Example: 45 rows send
            // notifyItemRangeChanged(0, 19), (19, 19) and (38, 7). With a changed size, one
            // message covers 0 to total. The position == 0 test lets that message go out even when
            // total is 0, so a list that became empty is still redrawn. With an unchanged size and
            // 0 rows, nothing is sent.
            while (position < total || (resized && position == 0)) {
                var size: Int = if (resized) total else (position + 19)
                if (size > total) size = total
                // arg1 is the start, arg2 the end and obj the resized flag that FavoriteHandler
                // reads.
                val message: Message = this.instance!!.favoriteHandler!!.obtainMessage(GreenHook.UPDATE_FAVORITE_LIST, position, size, resized)
                this.instance.isReceived = false
                this.instance.favoriteHandler!!.sendMessage(message)
                position = size
                // wait until the handler has applied this range
                while (!this.instance.isReceived) Thread.sleep(100L)
                // A resize is told in one message, so no further batches follow.
                if (resized) break
            }
            return EasyRun0(GreenHook.UPDATE_FAVORITE_LIST)
        }

        override fun getThreadName(): String { return "UpdateFavoriteListRunnable" }

        /**
         * An interrupted update reports the same command as a finished one, so
         * FavoriteListObserver still frees the slot and starts any waiting list.
         */
        override fun interruptedImp(): EasyRun0<Int> { return EasyRun0(GreenHook.UPDATE_FAVORITE_LIST) }
    }

    /**
     * Frees the single update slot and, if a list waited, starts it at once. FavoriteListObserver
     * calls it on both completion and error.
     */
    @Synchronized
    private fun listUpdated() {
        this.updateListViewTask = null
        this.pendingList?.let {
            this.pendingList = null
            updateFavoriteListView(it)
        }
    }

    /** Results of the LAN requests of the favourites (LifeService, main thread). */
    override fun onLifeCallback(strDUID: String?, nJob: Int, nCustomID: Int, bpData: ByteArray?, nDataSize: Int, nReturn: Int) {
        this.presenter?.onLifeCallback(strDUID, nJob, nCustomID, bpData, nDataSize, nReturn)
    }

    /**
     * Passes the list on to the view model's favourite map.
     */
    fun updateFavoriteMap(dataSet: List<DeviceDataSet>) { this.mainViewModel!!.updateFavoriteMap(dataSet) }
    /**
     * The item is added to the adapter at once, but the insert notice is posted to
     * FavoriteHandler. Its position is collectionSize, read when the posted block runs.
     */
    fun updateNewDevice(dataSet: DeviceDataSet) {
        var adapter: FavoriteListAdapter? = null
        try {
            adapter = this.adapter
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (adapter != null) {
            adapter.addItem(dataSet)
            val finalAdapter: FavoriteListAdapter? = adapter
            this.favoriteHandler!!.post(Runnable { finalAdapter!!.notifyItemInserted(finalAdapter.collectionSize) })
        }
    }

    /**
     * Finds the first row whose deviceID equals the id. position stays -1 when the list is empty
     * or nothing matches.
     */
    fun updateRemovedDevice(deviceID: String) {
        var adapter: FavoriteListAdapter? = null
        try {
            adapter = this.adapter
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (adapter != null) {
            val finalAdapter: FavoriteListAdapter? = adapter
            val collection: Collection<*> = finalAdapter!!.collection
            val size: Int = collection.size
            var position: Int = -1
            if (size > 0) {
                var index: Int = 0

                do {
                    if ((collection as List<DeviceDataSet>)[index++].deviceID == deviceID) {
                        position = index - 1
                        break
                    }
                } while (index < size)
            }
            if (BaseAdapterHelper.checkIsLegalIndex(collection, position)) {
                finalAdapter.removeItem(position)
                val finalIndex: Int = position
                this.favoriteHandler!!.post(Runnable {
                    // Removing the first row redraws the whole list. Any other row gets a removal
                    // notice, and the rows from there on are rebound, using the size before
                    // removal as the count.
                    if (finalIndex == 0) finalAdapter.notifyDataSetChanged()
                    else {
                        finalAdapter.notifyItemRemoved(finalIndex)
                        finalAdapter.notifyItemRangeChanged(finalIndex, size)
                    }
                })
            }
        }
    }

    /**
     * Matches a row by deviceID or, ignoring case, by MAC address. When databaseData is not null,
     * the first match gets that data and its name copied in, and only that row is redrawn.
     */
    fun updateSpecificDevice(deviceID: String, databaseData: DatabaseData?) {
        var adapter: FavoriteListAdapter? = null
        try {
            adapter = this.adapter
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
        if (adapter != null) {
            val finalAdapter: FavoriteListAdapter? = adapter
            val collection: Collection<*> = finalAdapter!!.collection
            val size: Int = collection.size
            var position: Int = -1
            if (size > 0) {
                var a: Int = 0
                while (true) {
                    if ((collection as List<DeviceDataSet?>)[a]!!.deviceID == deviceID || ((collection as List<DeviceDataSet?>)[a]!!.mac.equals(deviceID, ignoreCase = true))) {
                        if (databaseData != null) {
                            (collection as List<DeviceDataSet?>)[a]!!.setDataBaseData(databaseData)
                            (collection as List<DeviceDataSet?>)[a]!!.setDeviceName(databaseData.strName)
                        }
                        position = a
                        break
                    }
                    a++
                    if (a >= size) break
                }
            }

            // With no match, the list is redrawn broadly instead. More than 5 rows rebind the
            // first four, range (0, 4), for example rows 0 to 3 of 8; 5 or fewer rows rebind
            // everything.
            if (position == -1) {
                val finalSize: Int = size
                this.favoriteHandler!!.post(Runnable {
                    if (finalSize > 5) {
                        finalAdapter.notifyItemRangeChanged(0, 4)
                    } else {
                        finalAdapter.notifyDataSetChanged()
                    }
                })
            } else {
                val finalIndex: Int = position
                this.favoriteHandler!!.post(Runnable { finalAdapter.notifyItemChanged(finalIndex) })
            }
        }
    }

    /**
     * Replaces the adapter data without any notice, then asks the presenter to update the given
     * device, leaving the redraw to that follow-up path.
     */
    fun updateListAndSpecificDevice(deviceList: List<DeviceDataSet>, deviceID: String) {
        MyLog.e("123", "updateSpecificDevice deviceList size=" + deviceList.size + ",deviceID=" + deviceID)
        try {
            val adapter: FavoriteListAdapter? = this.adapter
            if (adapter != null) {
                adapter.updateListWithoutNotify(deviceList)
                this.updateSpecificDevice(deviceID)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * The presenter decides how the device is refreshed; the log line comes after the call.
     */
    fun updateSpecificDevice(deviceID: String) {
        this.presenter!!.updateSpecificDevice(deviceID)
        MyLog.e("123", "updateSpecificDevice deviceID=" + deviceID)
    }

    fun adapterNotifyDataSetChanged() {
        try {
            this.adapter.notifyDataSetChanged()
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * A null message or a hidden screen shows nothing.
     */
    fun showWaitingPage(message: String?) {
        if (this.isThisVisible) {
            if (message == null) return
            this.mainViewModel!!.showWaitMessage(message)
        }
    }

    /**
     * With error set, the error text is shown and the list is emptied with a notice; otherwise the
     * error text is hidden. Both happen on FavoriteHandler, while the view model's waiting page is
     * hidden at once.
     */
    fun hideWaitingPage(error: Boolean) {
        if (this.isThisVisible) {
            this.favoriteHandler!!.post(Runnable {
                if (error) {
                    mErrorView!!.visibility = View.VISIBLE
                    try {
                        adapter.updateListWithNotify(ArrayList<DeviceDataSet>())
                    } catch (exception: Exception) {
                        exception.printStackTrace()
                    }
                } else mErrorView!!.visibility = View.GONE
            })
            this.mainViewModel!!.setWaitHide()
        }
    }

    /**
     * Starting a refresh records the time and locks scrolling. Stopping is delayed so the
     * indicator stays up for at least two seconds. Example: stopped 500 ms after the start, the
     * delay is 1500 ms; stopped after 3000 ms, it is 0. Scrolling is unlocked in the same delayed
     * block.
     */
    fun setRefreshView(isRefreshing: Boolean) {
        if (isRefreshing) {
            startTime = System.currentTimeMillis()
            this.deviceList!!.setScrollable(false)
            this.refreshView!!.isRefreshing = true
        } else {
            // keep the refresh indicator visible for at least two seconds
            val elapsed: Long = System.currentTimeMillis() - startTime
            val delay: Long = if (elapsed > 2000) 0 else 2000 - elapsed
            this.favoriteHandler!!.postDelayed(Runnable {
                refreshView!!.isRefreshing = false
                deviceList!!.setScrollable(true)
            }, delay)
        }
    }

    fun setHasNewDevice(has: Boolean) { this.hasNewDevice = has }
    /**
     * A false error still posts a block, but it does nothing; only an error replaces the list.
     */
    fun showErrorView(error: Boolean, msg: String?) {
        this.favoriteHandler!!.post(Runnable {
            if (error) {
                try {
                    // The error is shown as a single placeholder row whose deviceName holds the
                    // message.
                    val dataSet: MutableList<DeviceDataSet> = ArrayList<DeviceDataSet>()
                    val data: DeviceDataSet = DeviceDataSet()
                    data.deviceName = msg
                    dataSet.add(data)
                    adapter.updateListWithNotify(dataSet)
                    adapter.notifyDataSetChanged()
                } catch (exception: Exception) {
                    exception.printStackTrace()
                }
            }
        })
    }

    /**
     * The dialog tag picks the content: ALL_INFO_TAG gets the level table and SINGLE_INFO_TAG the
     * details of infoDataSet. A null dialog or any other tag is left alone.
     */
    override fun onDialogShow(tag: String?, dialog: Dialog?) {
        if (dialog == null) return
        if (tag == ALL_INFO_TAG) initAllInfoView(dialog)
        else if (tag == SINGLE_INFO_TAG) initSingleInfoView(dialog)
    }

    private fun initAllInfoView(dialog: Dialog) {
        // Standard 1 selects the AQI table; any other standard uses the default level table.
        if (PM25Helper.getCurrentStandard() == 1) this.aqiDialog(dialog)
        else this.defaultDialog(dialog)
    }

    private fun aqiDialog(dialog: Dialog) {
        (dialog.findViewById<View?>(R.id.pm_all_info_title_tv) as TextView).setText(R.string.pm_aqi)
        val dataSets = ArrayList<InfoDataSet>(7)
        dataSets.add(InfoDataSet())
        // Adds levels 1 to 6, each as its own one-level row, after the blank first entry. That
        // gives the seven entries the list was sized for.
        var start: Int = 1
        val interval: Int = 1
        do {
            dataSets.add(InfoDataSet(start, intArrayOf(start)))
            if (start >= 6) break
            start += interval
        } while (true)
        (dialog.findViewById<View?>(R.id.pm_dialog_cancel_button) as ImageButton).setOnClickListener(
                View.OnClickListener { dialog.dismiss() })
        val adapter: AqiInfoAdapter = AqiInfoAdapter(requireActivity(),
                dataSets, CustomConstants.TW_PM25_AQI)
        val recyclerView = dialog.findViewById<View?>(R.id.pm_level_info_recycle_list) as RecyclerView
        recyclerView.setHasFixedSize(true)
        val manager: LinearLayoutManager = LinearLayoutManager(
                AirBoxApplication.getAirBoxApplicationContext())
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
    }

    private fun defaultDialog(dialog: Dialog) {
        (dialog.findViewById<View?>(R.id.pm_all_info_title_tv) as TextView).setText(R.string.pm_aqi_default)
        val dataSets = ArrayList<InfoDataSet>()
        dataSets.add(InfoDataSet())
        // The default table groups levels into bands 1–3, 4–6 and 7–9, with 10 on its own, after
        // the blank first entry.
        dataSets.add(InfoDataSet(3, intArrayOf(1, 2, 3)))
        dataSets.add(InfoDataSet(6, intArrayOf(4, 5, 6)))
        dataSets.add(InfoDataSet(9, intArrayOf(7, 8, 9)))
        dataSets.add(InfoDataSet(10, intArrayOf(10)))
        (dialog.findViewById<View?>(R.id.pm_dialog_cancel_button) as ImageButton).setOnClickListener(
                View.OnClickListener { dialog.dismiss() })
        // Unit setting 0 selects PM2.5 level values; any other setting selects PM10 values.
        val adapter: DefaultInfoAdapter = DefaultInfoAdapter(requireActivity(), dataSets,
                if (PM25Helper.getCurrentUnitSetting() == 0) CustomConstants.TW_PM25_LEVEL_VALUE else CustomConstants.TW_PM10_LEVEL_VALUE)
        val recyclerView = dialog.findViewById<View?>(R.id.pm_level_info_recycle_list) as RecyclerView
        recyclerView.setHasFixedSize(true)
        val manager: LinearLayoutManager = LinearLayoutManager(
                AirBoxApplication.getAirBoxApplicationContext())
        recyclerView.setLayoutManager(manager)
        recyclerView.setAdapter(adapter)
    }

    /**
     * Reads infoDataSet, so it relies on onSpecificViewClick having stored the tapped device
     * before the dialog opened.
     */
    private fun initSingleInfoView(dialog: Dialog) {
        (dialog.findViewById<View?>(R.id.pm_dialog_cancel_button) as ImageButton).setOnClickListener(
                View.OnClickListener { dialog.dismiss() })
        val pmValue: Int
        val level: Int
        // Unit setting 0 shows the PM2.5 reading and its level; any other setting shows the PM10
        // reading. The level then picks the face image, the texts and the value colour.
        if (PM25Helper.getCurrentUnitSetting() == 0) {
            pmValue = infoDataSet!!.devicePM25
            level = PM25Helper.pm25ValueTolLevel(pmValue)
        } else {
            pmValue = infoDataSet!!.devicePM10
            level = PM25Helper.pm10ValueTolLevel(pmValue)
        }
        (dialog.findViewById<View?>(R.id.pm_single_info_index_title) as TextView).setText(this.infoDataSet!!.deviceName)
        (dialog.findViewById<View?>(R.id.pm_single_info_level_image) as ImageView).setImageResource(
                PM25Helper.getFaceImage(level))
        (dialog.findViewById<View?>(R.id.pm_single_info_level_text) as TextView).setText(
                PM25Helper.getSuggestPM25LevelText(level))
        val tvPmValue: TextView = (dialog.findViewById<View?>(R.id.pm_single_info_pm_value_text) as TextView)
        tvPmValue.setText(pmValue.toString())
        tvPmValue.setTextColor(PM25Helper.getPMTextColor(level))
        (dialog.findViewById<View?>(R.id.pm_single_info_public_text) as TextView).setText(
                PM25Helper.getSuggestPublicString(level))
        (dialog.findViewById<View?>(R.id.pm_single_info_groups_text) as TextView).setText(
                PM25Helper.getSuggestGroupsString(level))
    }

    fun showMessageDialog(message: String?) {}

    override fun update() {
    }

    override fun toString(): String { return "FavoriteList" }
    /**
     * Reveals more rows of the adapter's collection when the scroll listener sees the end coming
     * near.
     */
    private class CustomLoadingMoreListener internal constructor(reference: FavoriteListFragment) : BaseRecyclerViewAdapter.AdapterLoadMoreListener {
        private val instance: FavoriteListFragment?

        init { this.instance = WeakReference<FavoriteListFragment?>(reference).get() }
        override fun onLoadMore() {
            var adapter: FavoriteListAdapter? = null
            try {
                adapter = this.instance!!.adapter
            } catch (exception: Exception) {
                exception.printStackTrace()
            }
            if (adapter == null) return
            // Does nothing once the shown rows reach the collection size.
            if (adapter.getItemCount() >= adapter.collectionSize) return
            // isLoading is raised before the loading row is shown and is cleared inside the
            // delayed block.
            this.instance!!.isLoading = true
            adapter.setIsLoading()
            // Index of the last shown row, where the loading state is drawn.
            val position: Int = adapter.getItemCount() - 1
            val finalAdapter: FavoriteListAdapter = adapter
            // After 500 ms, the loading row is redrawn as loaded, 30 more rows are revealed and
            // the new rows are announced from position + 1. Example: with 30 rows shown, position
            // is 29; if itemCount then reads 60, rows 30 to 59 are reported as inserted.
            this.instance.favoriteHandler!!.postDelayed(Runnable {
                finalAdapter.notifyItemChanged(position)
                instance!!.isLoading = false
                finalAdapter.setIsLoaded()
                finalAdapter.notifyItemChanged(position)
                finalAdapter.addCurrentItemCount(30)
                finalAdapter.notifyItemRangeInserted((position + 1), finalAdapter.getItemCount() - (position + 1))
            }, 500)
        }

    }

    /**
     * Recomputes on every scroll whether pull-to-refresh may start and whether more rows should be
     * loaded.
     */
    private class CustomScrollListener internal constructor(reference: FavoriteListFragment) : RecyclerView.OnScrollListener() {
        private val instance: FavoriteListFragment?

        init { this.instance = WeakReference<FavoriteListFragment?>(reference).get() }
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val lm: LinearLayoutManager? = recyclerView.layoutManager as LinearLayoutManager?
            this.instance!!.refreshEnable = false
            // An empty list leaves refreshEnable false, so pull-to-refresh is turned off.
            if (recyclerView.childCount > 0) {
                val firstVisiblePosition: Int = lm!!.findFirstVisibleItemPosition()
                val firstVisiblePositionAtTop: Boolean = firstVisiblePosition == 0
                val topView: View? = recyclerView.getChildAt(0)
                val atTop: Boolean
                if (topView != null) {
                    val top: Int = topView.top
                    atTop = top == 0
                } else atTop = false
                // True only when item 0 is the first visible one and its top edge sits at 0.
                this.instance.refreshEnable = (firstVisiblePositionAtTop && atTop)

                val count: Int = lm.itemCount
                val lastVisibleItem: Int = lm.findLastVisibleItemPosition()
                if (!this.instance.deviceList!!.isComputingLayout && !instance.isLoading) {
                    // Loads more when the last visible row is within 15 of the item count.
                    // Example: 60 items with last visible row 45 give 60 <= 60, so loading starts;
                    // with last visible row 44 it does not. Skipped while layout is being computed
                    // or a load is under way.
                    if (count <= (lastVisibleItem + 15)) {
                        if ((recyclerView.adapter as FavoriteListAdapter).loadMoreListener != null) (recyclerView.adapter as FavoriteListAdapter).loadMoreListener!!.onLoadMore()
                    }
                }
            }
            // Applied after each scroll, so the refresh gesture follows the list position.
            this.instance.refreshView!!.isEnabled = this.instance.refreshEnable
        }
    }

    /**
     * Receives GreenHook task results and turns the end of a list update into the next steps.
     */
    private class FavoriteListObserver internal constructor(reference: FavoriteListFragment) : BaseObserver<BaseRun> {
        private val instance: FavoriteListFragment?

        init { this.instance = WeakReference<FavoriteListFragment?>(reference).get() }

        override fun onCompleted(data: BaseRun) {
            when (val commandType = data.commandType) {
                is Int -> {
                    if (commandType == GreenHook.UPDATE_FAVORITE_LIST) {
                        this.instance!!.listUpdated()
                        // A pending recommendation request from onTopBarUISetting is sent only
                        // once, after the next list update that finishes.
                        if (this.instance.requestRecommendationDevice) {
                            this.instance.requestRecommendationDevice = false
                            this.instance.mainViewModel!!.recommendation()
                        }
                        this.instance.setHasNewDevice(false)
                    } else if (commandType == 7) {
                        // favorite list built from the database (the job published it)
                        MyLog.e("123", "MAKE_FAVORITE_LIST_FROM_DB")
                        this.instance!!.setHasNewDevice(false)
                    }
                }
                is Boolean -> {
                }
            }
        }

        /**
         * A failed list update frees the slot just as a finished one does, but sends no
         * recommendation.
         */
        override fun onError(data: BaseRun) {
            val commandType = data.commandType
            if (commandType is Int) {
                if (commandType == GreenHook.UPDATE_FAVORITE_LIST) {
                    this.instance!!.listUpdated()
                    this.instance.setHasNewDevice(false)
                } else if (commandType == 7) {
                    this.instance!!.setHasNewDevice(false)
                }
            }
        }
    }

    companion object {
        private val TAG: String = "FavoriteListFragment"
        private val ALL_INFO_TAG: String = "all.info"
        private val SINGLE_INFO_TAG: String = "single.info"
        /**
         * The presenter is built here, with a model made from the given LifeService and view
         * pager.
         */
        fun newInstance(lifeAPI: LifeService, noSwipeViewPager: CustomViewPager): FavoriteListFragment {
            val instance: FavoriteListFragment = FavoriteListFragment()
            instance.presenter = FavoriteListFragmentPresenter(instance,
                    FavoriteListFragmentModel(lifeAPI, noSwipeViewPager))
            return instance
        }
    }
}

/*
 * Shows a menu list in a RecyclerView and a filter dialog, handing the menu's logic to a presenter
 * that newInstance wires with its model. Each resume asks the presenter for menu items and
 * registers a local broadcast receiver; onPause unregisters it. The filter dialog is tagged
 * FILTER_TAG. onDialogShow fills it with clone() copies of the presenter's filters. The OK button
 * writes the edited list back to the presenter, saves the "adf" flag, updates the activity's view
 * model and may query the device at once. The class also styles the shared top bar and hides the
 * bottom bar while it is shown.
 */
package com.garmetra.airbox.main.v2.menus

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.MainActivity
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.preference.SPMaker
import com.garmetra.airbox.main.v2.FilterAdapter
import com.garmetra.airbox.main.v2.FilterDataSet
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.menus.adapter.MenuAdapter
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.DialogCreator
import com.garmetra.airbox.tools.dialogfragment.CustomDialogFragment
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewAdapter
import com.garmetra.airbox.tools.recyclerview.BaseRecyclerViewHolder
import com.ns.greg.library.fancy_logger.FancyLogger
import java.util.ArrayList
import java.util.Arrays
import kotlin.jvm.JvmStatic

/**
 * Implements the top bar, bottom bar, item-click and dialog callback interfaces, so the host
 * components call back into this fragment; several of these callbacks are left empty.
 */
class MenuFragment : Fragment(), TopBarFragment.ITopBarInterface.OnClickListener, TopBarFragment.ITopBarInterface.UIChanger,
    BottomBarFragment.IBottomBarInterface.UIChanger,
    BaseRecyclerViewHolder.OnItemClickListener,
    CustomDialogFragment.CustomDialogInterface.onShowListener,
    CustomDialogFragment.CustomDialogInterface.onDismissListener,
    CustomDialogFragment.CustomDialogInterface.onClickListener {
    /**
     * Fetched from the activity in findView, so it stays null until the view is created; the OK
     * branch of the filter dialog dereferences it with !!.
     */
    var mainViewModel: MainViewModel? = null
        private set

    /**
     * Set by newInstance; most calls below use !! inside try/catch, so a failure there is only
     * printed.
     */
    var presenter: IMenuContract.IMenuFragmentPresenter? = null

    private var menuList: RecyclerView? = null

    /**
     * Rebuilt each time the filter dialog is shown and read back by the OK button to get the
     * edited list.
     */
    private var filterAdapter: FilterAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        FancyLogger.e(
            TAG,
            "onResume",
            3
        )
        try {
            // Runs on every resume, so the menu is reloaded each time the fragment comes back to
            // the front.
            presenter!!.getMenuItemList()
        }catch (e:Exception){
            e.printStackTrace()
        }
        // Only the login-success action is listened for.
        val intentFilter = IntentFilter()
        intentFilter.addAction(MENU_LOGIN_SUCCESS_SHOW_NEXT_PAGE)
        // drop an earlier registration so the receiver is only registered once
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(m_menuBReceive)
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(m_menuBReceive, intentFilter)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        FancyLogger.e(
            TAG,
            "onSaveInstanceState",
            3
        )
        super.onSaveInstanceState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        FancyLogger.e(
            TAG,
            "onViewStateRestored : $savedInstanceState",
            3
        )
        super.onViewStateRestored(savedInstanceState)
    }

    override fun onPause() {
        FancyLogger.e(
            TAG,
            "onPause",
            3
        )
        // Matches the registration in onResume, so broadcasts reach this fragment only while it is
        // resumed.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(m_menuBReceive)
        super.onPause()
    }

    override fun onDestroy() {
        FancyLogger.e(
            TAG,
            "onDestroy",
            3
        )
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.pm_menu_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        findView(
            view
        )
    }

    fun findView(view: View) {
        mainViewModel = EdiViewModelProviders.of(this.requireActivity())[MainViewModel::class.java]
        // The adapter starts with an empty list; updateItemListView later swaps in real entries.
        val mList: MutableList<String> = ArrayList()
        val menuAdapter = MenuAdapter(this, this.requireActivity(), mList)
        menuList = view.findViewById(R.id.pm_menu_recycle_list)
        menuList?.let { menuList ->
            menuList.setHasFixedSize(true)
            val layoutManager: RecyclerView.LayoutManager =
                LinearLayoutManager(AirBoxApplication.getAirBoxApplicationContext())
            menuList.layoutManager = layoutManager
            menuList.itemAnimator = DefaultItemAnimator()
            menuList.adapter = menuAdapter
        }
    }

    /**
     * Goes through the adapter getter, which throws when the RecyclerView or its adapter is
     * missing, for example before onViewCreated; the exception is printed and the update is
     * dropped.
     */
    fun updateItemListView(dataSet: List<String>) {
        try {
            val menuAdapter: MenuAdapter = adapter
            menuAdapter.updateList(dataSet)
        }catch (e:Exception){
            e.printStackTrace()
        }

    }

    fun showMessageDialog(message: String?) {
    }

    /**
     * Opens a dialog with the pm_filter_layout view; FILTER_TAG is the tag that onDialogShow and
     * onDialogButtonClick compare to pick the filter branches.
     */
    fun showFilterDialog() {
        DialogCreator.CustomViewType(
            this,
            R.string.m_ok,
            R.string.cancel,
            R.layout.pm_filter_layout,
            FILTER_TAG,
            parentFragmentManager
        )
    }

    override fun onSpecificViewClick(id: Int, position: Int) {
        when (id) {
            R.id.pm_menu_item_lay -> {
                // -1 equals RecyclerView.NO_POSITION, the value a holder reports when it no longer
                // maps to an item, so such clicks are ignored.
                if (position == -1) return
                try {
                    presenter!!.onMenuItemClicked(
                        position
                    )
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
            else -> {
            }
        }
    }

    override fun onBottomBarUISetting(myView: View, viewIDArray: IntArray) {
        // The bottom bar is hidden whenever this fragment sets it up.
        myView.visibility = View.GONE
    }

    override fun removeTopBarUIChanger() {
    }

    override fun onTopBarUISetting(
        rootView: FrameLayout,
        leftButton: ImageButton,
        rightButton: ImageButton,
        title: TextView
    ) {
        // The top bar shows the logo on the left, hides the right button and shows the app name as
        // its title.
        leftButton.setImageResource(R.drawable.icon_logo)
        leftButton.visibility = View.VISIBLE
        rightButton.visibility = View.GONE
        val activity = this.activity
        // resources needs an attached fragment, so the title is only set while an activity is
        // present.
        if (activity != null) title.text = resources.getString(R.string.app_name)
    }

    override fun onLeftButtonClicked() {
        try {
            presenter!!.onLeftButtonClicked()
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    override fun onRightButtonClicked() {
    }

    override fun removeBottomBarUIChanger() {
    }

    override fun onRootViewClick(position: Int) {}
    override fun onDialogShow(tag: String?, dialog: Dialog?) {
        if (tag == FILTER_TAG) {
            //Filter Dialog
            //set filter list
            val recyclerView = dialog!!.findViewById<RecyclerView>(R.id.pm_filter_recycle_list)
            val layoutManager = LinearLayoutManager(
                AirBoxApplication.getAirBoxApplicationContext()
            )
            layoutManager.orientation = RecyclerView.VERTICAL
            recyclerView.layoutManager = layoutManager
            recyclerView.setHasFixedSize(true)
            recyclerView.itemAnimator = DefaultItemAnimator()
            // The dialog's adapter gets clone() results of the presenter's entries instead of the
            // entries themselves, and clones that come back null are skipped.
            val mList: MutableList<FilterDataSet> = ArrayList()
            val orgFilterList : List<FilterDataSet>?
            try {
                orgFilterList = presenter!!.getFilterList()
            }catch (e:Exception){
                e.printStackTrace()
                // If getting the list fails or gives null, no adapter is set. The dialog list
                // stays empty, and filterAdapter keeps whatever an earlier show left, or null.
                return
            }
            if (orgFilterList == null){
                return
            }
            for (mFilterSet in orgFilterList!!) {
                val clone = mFilterSet.clone() as FilterDataSet?
                if (clone != null) mList.add(clone)
            }
            setFilterAdapter(mList)
            recyclerView.adapter = filterAdapter
        }
    }

    override fun onDialogButtonClick(tag: String?, dialog: Dialog?, which: Int) {
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                when (tag) {
                    "gps.yesno" -> {
                        dialog!!.cancel()
                    }
                    FILTER_TAG -> {
                        dialog!!.cancel()
                    }
                }
            }
            DialogInterface.BUTTON_POSITIVE -> {
                when (tag) {
                    FILTER_TAG -> {
                        // query_flag records whether either of the last two filters was enabled
                        // before this change. It is only checked when there are more than 3
                        // entries; with 5 entries, indices 4 and 3 are read.
                        var query_flag =  false
                        try {
                            val orgFilterList = presenter!!.getFilterList()!!
                            if (orgFilterList.size > 3) {
                                query_flag =
                                    orgFilterList[orgFilterList.size-1].isFilterEnable || orgFilterList[orgFilterList.size-2].isFilterEnable
                            }
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                        val adapter: BaseRecyclerViewAdapter = filterAdapter!!
                        // The adapter's collection is the list the user toggled in the dialog.
                        val mList = adapter.collection as MutableList<*>?
                        MainActivity.EntossMsgCallback("show Filter Dialog =" + Arrays.toString(
                            mList?.toTypedArray()
                        ))
                        try {
                            // Hands the edited list back to the presenter so later getFilterList
                            // calls return it.
                            presenter!!.setFilterList(filterList = mList as MutableList<FilterDataSet>?)
                        }catch (e:Exception){
                            e.printStackTrace()
                        }

                        val actualFilterData: MutableList<FilterDataSet> = ArrayList()
                        for (i in mList!!.indices) {
                            val filterSet = mList[i] as FilterDataSet
                            val filterName = filterSet.status
                            val enable = filterSet.isFilterEnable
                            // Only the entry whose status is "adf" is saved to preferences, as 1
                            // for enabled and 0 for disabled.
                            if (filterName != null && filterName == "adf") {
                                SPMaker.getInstance().setAdf(if (enable) 1 else 0)
                            }
                            actualFilterData.add(filterSet)
                        }

                        // Every entry, the "adf" one included, goes to the view model in its
                        // dialog order.
                        mainViewModel!!.updateFilterList(actualFilterData)
                        // The device is queried right away only when neither of the last two
                        // filters was enabled before and at least one is now. With before [..,
                        // false, false] and after [.., true, false], it queries; if either was
                        // already true before, it doesn't.
                        if (!query_flag && (actualFilterData.size > 3)) {
                            query_flag = actualFilterData[actualFilterData.size - 1].isFilterEnable || actualFilterData[actualFilterData.size - 2].isFilterEnable
                            if (query_flag) {
                                // one of the last two filters was just enabled: query the device right away
                                mainViewModel!!.queryDeviceImmediately()
                            }
                        }
                        // The OK branch closes the dialog only after the presenter, preferences
                        // and view model are updated.
                        dialog!!.cancel()
                    }
                }
            }
        }
    }

    override fun onDialogDismiss(tag: String?) {}

    /**
     * Builds a fresh FilterAdapter over the given list with the application context.
     */
    private fun setFilterAdapter(mList: List<FilterDataSet>) {
        filterAdapter =
            FilterAdapter(AirBoxApplication.getAirBoxApplicationContext(), mList)
    }

    /**
     * Throws a plain Exception when the list or its adapter is missing, so every caller must catch
     * it, as updateItemListView does.
     */
    private val adapter: MenuAdapter
        private get() {
            if (menuList != null) {
                if (menuList!!.adapter != null) return menuList!!.adapter as MenuAdapter
            }
            throw Exception("MenuFragment adapter is null")
        }

    override fun toString(): String {
        // Returns the fixed label "Menu" in place of the default object string.
        return "Menu"
    }

    companion object {
        private const val TAG = "MenuFragment"
        private const val FILTER_TAG = "filter"
        /**
         * Public, so other code can send this action to trigger the receiver below.
         */
        const val MENU_LOGIN_SUCCESS_SHOW_NEXT_PAGE = "com.garmetra.airbox.menufragment.login.success.show.next"
        /**
         * The presenter is assigned only here in this class, with a model built from the given
         * LifeService and CustomViewPager.
         */
        @JvmStatic
        fun newInstance(
            lifeAPI: LifeService, customViewPager: CustomViewPager
        ): MenuFragment {
            val menuFragment = MenuFragment()
            menuFragment.presenter =
                MenuFragmentPresenter(menuFragment, MenuFragmentModel(lifeAPI, customViewPager))
            return menuFragment
        }
    }

    /**
     * On the login-success broadcast, asks the presenter to query the device, reloads the menu
     * items and, for the "operator" role, shows the add page.
     */
    private val m_menuBReceive: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == MENU_LOGIN_SUCCESS_SHOW_NEXT_PAGE) {
                presenter!!.queryDeviceImmediately()
                try {
                    presenter!!.getMenuItemList()
                }catch (e:Exception){
                    e.printStackTrace()
                }
                //only operator can use add_function
                val role =
                    KeyStoreUtils.getInstance(AirBoxApplication.getAirBoxApplicationContext()).userRole
                if (role != null) {
                    if (role == "operator"){
                        presenter!!.loginSuccessShowAddPage()
                    }
                }
            }
        }
    }
}

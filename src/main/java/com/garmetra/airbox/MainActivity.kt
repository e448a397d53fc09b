package com.garmetra.airbox

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.garmetra.airbox.livedata.EdiViewModelProviders
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.v2.IUpdateFeatures
import com.garmetra.airbox.main.v2.bottombar.BottomBarFragment
import com.garmetra.airbox.main.v2.favorite.list.FavoriteListFragment
import com.garmetra.airbox.main.v2.favorite.map.google.FavoriteGoogleMapFragment
import com.garmetra.airbox.main.v2.topbar.TopBarFragment
import com.garmetra.airbox.main.v2.userlogin.page.UserLoginPage
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.whole.list.WholeListFragment
import com.garmetra.airbox.main.v2.whole.map.google.WholeGoogleMapFragment
import com.garmetra.airbox.main.v2.widget.WaitingPage
import com.garmetra.airbox.main.v2.widget.viewPager.CustomFragmentAdapter
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.garmetra.airbox.tools.location.LocationHandler

/**
 * The app's one activity: the top bar, the pages (4 fixed tabs, then the pages pushed over them)
 * and the bottom bar, with a waiting overlay on top. It starts and binds LifeService, builds the
 * tabs once the service is bound, hands the bars, Back and the service's device results
 * (LifeService.LifeCallback) to the page on show, and carries out the view-model signals that no
 * page handles.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var viewPager: CustomViewPager
    private lateinit var topBar: TopBarFragment
    private lateinit var bottomBar: BottomBarFragment
    private lateinit var waitingPage: WaitingPage
    private lateinit var mainViewModel: MainViewModel
    private var lifeService: LifeService? = null

    /** The page that holds the top and bottom bars. */
    private var barsPage: Fragment? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as? LifeService.LifeBinder)?.service ?: return
            lifeService = service
            showTabs(service)
            logInAgain(service)
            service.lifeCallback = barsPage as? LifeService.LifeCallback
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            lifeService?.lifeCallback = null
            lifeService = null
        }
    }

    fun getLifeService(): LifeService? = lifeService

    override fun onCreate(savedInstanceState: Bundle?) {
        // The pages are made by their factories with the service and the pager, so none is
        // restored from saved state (the pager adapter saves none either).
        super.onCreate(null)
        timeOnCreate = System.currentTimeMillis()
        setContentView(R.layout.pm_main_activity)
        viewPager = findViewById(R.id.pm_main_view_pager)
        waitingPage = WaitingPage(this)
        waitingPage.visibility = View.GONE
        findViewById<FrameLayout>(R.id.pm_main_root).addView(waitingPage,
            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        mainViewModel = EdiViewModelProviders.of(this).get(MainViewModel::class.java)
        mainViewModel.initValue()
        mainViewModel.addLiveData.initValue()
        observeViewModel()

        topBar = TopBarFragment()
        bottomBar = BottomBarFragment.newInstance(viewPager)
        supportFragmentManager.beginTransaction()
            .add(R.id.pm_main_top_bar, topBar)
            .add(R.id.pm_main_bottom_bar, bottomBar)
            .commitNow()
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f === currentPage() || f === topBar || f === bottomBar) showPageBars()
            }
        }, false)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                showPageBars()
            }
        })

        val intent = Intent(this, LifeService::class.java)
        startService(intent)
        bindService(intent, connection, Context.BIND_AUTO_CREATE)
        startLocation()
    }

    /** Coming back to the app refreshes the tab on show. */
    override fun onResume() {
        super.onResume()
        (currentPage() as? IUpdateFeatures)?.update()
    }

    override fun onDestroy() {
        lifeService?.lifeCallback = null
        unbindService(connection)
        if (isFinishing) stopService(Intent(this, LifeService::class.java))
        super.onDestroy()
    }

    private fun showTabs(service: LifeService) {
        if (viewPager.adapter != null) return
        // Keeps the 4 tabs alive, and lets a page attached beside the current tab (the web map of
        // tab 1) be made at once.
        viewPager.offscreenPageLimit = FIXED_TABS - 1
        viewPager.adapter = CustomFragmentAdapter(supportFragmentManager, arrayListOf(
            WholeListFragment.newInstance(service, viewPager),
            WholeGoogleMapFragment.newInstance(service, viewPager),
            FavoriteListFragment.newInstance(service, viewPager),
            FavoriteGoogleMapFragment.newInstance(service, viewPager)))
    }

    /**
     * The cloud session lives in memory only: a user still logged in when the app starts is logged
     * in again with the stored account, and the favourites follow; if that fails, the user is
     * logged out.
     */
    private fun logInAgain(service: LifeService) {
        val keyStore = KeyStoreUtils.getInstance(this)
        if (!keyStore.isLogin) return
        UserLoginPage.logIn(service, keyStore.userName ?: "", keyStore.password ?: "") { success, role, _ ->
            if (success) {
                keyStore.userRole = role
                mainViewModel.initFavoriteData()
            } else {
                keyStore.deleteUserData()
                keyStore.unRemeberPass()
            }
        }
    }

    private fun currentPage(): Fragment? =
        (viewPager.adapter as CustomFragmentAdapter?)?.getFragment(viewPager.currentItem)

    /**
     * Hands the bars to the page on show once its view and the bars' views exist: the page that
     * held them is told first, and the top bar's buttons go to the new page.
     */
    private fun showPageBars() {
        val page = currentPage() ?: return
        if (page === barsPage || page.view == null || topBar.view == null || bottomBar.view == null) return
        barsPage = page
        lifeService?.lifeCallback = page as? LifeService.LifeCallback
        topBar.onClickListener = page as? TopBarFragment.ITopBarInterface.OnClickListener
        try {
            topBar.changeUI(page as? TopBarFragment.ITopBarInterface.UIChanger)
            bottomBar.changeUI(page as? BottomBarFragment.IBottomBarInterface.UIChanger)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun observeViewModel() {
        mainViewModel.waitString.observe(this) { if (!it.isNullOrEmpty()) waitingPage.showMsg(it) }
        mainViewModel.waitHide.observe(this) { if (it != 0) waitingPage.hide() }
        mainViewModel.showWholeMap.observe(this) { if (it != 0) ChangePageHelper.switchTabFragment(viewPager, WHOLE_MAP_TAB) }
        mainViewModel.loginSuccessShowMain.observe(this) { if (it != 0) ChangePageHelper.showPreviousFragment(viewPager) }
        mainViewModel.locationService.observe(this) { if (it != 0) LocationHandler.getInstance().start() }
    }

    /** Starts the location updates, asking for the permission first when it is missing. */
    private fun startLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mainViewModel.setLocationServiceStart()
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION), REQUEST_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION && grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            mainViewModel.setLocationServiceStart()
        }
    }

    /** Back leaves the app from a tab; on a pushed page it is that page's back (left) button. */
    override fun onBackPressed() {
        val page = currentPage()
        if (page == null || viewPager.currentItem < FIXED_TABS) {
            super.onBackPressed()
        } else if (page is TopBarFragment.ITopBarInterface.OnClickListener) {
            page.onLeftButtonClicked()
        } else {
            ChangePageHelper.showPreviousFragment(viewPager)
        }
    }

    /** The all-devices map finds the tapped device itself, so it sees every touch on its tab. */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (viewPager.currentItem == WHOLE_MAP_TAB) {
            val map = currentPage() as? WholeGoogleMapFragment
            if (map != null) {
                val pagerLocation = IntArray(2)
                viewPager.getLocationInWindow(pagerLocation)
                map.dispatchTouchEvent(ev, pagerLocation[1])
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        private const val TAG = "MainActivity"
        private const val REQUEST_LOCATION = 1
        private const val WHOLE_MAP_TAB = 1
        private const val FIXED_TABS = 4

        /** When the activity was last created. */
        var timeOnCreate: Long = 0

        /** The app's message log; callable from any thread. */
        fun EntossMsgCallback(msg: String) {
            Log.d(TAG, msg)
        }
    }
}

/*
 * Shared helpers for tests that drive the launched activity by taps, where each tap runs
 * performClick and then lets AppStart settle the app before the caller checks anything.
 * currentPage reads the fragment the pager shows through CustomFragmentAdapter. openMenu and
 * openRow move through the menu list by row label, and dialog, message and clickOk find a showing
 * DialogFragment by its tag. account registers and verifies a user through the SDK, blocking on
 * waitFor until each callback has run. Every test begins logged out.
 */
package com.garmetra.airbox.main.v2.menus

import android.app.Dialog
import android.view.View
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garmetra.airbox.AppStart
import com.garmetra.airbox.AppTestBase
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.widget.viewPager.CustomFragmentAdapter
import com.normerel.cloud.tsc.listeners.NonResponseListener
import com.normerel.cloud.tsc.user.data.VerifyData
import com.normerel.etx.handle.api.Safety
import org.junit.Before
import org.junit.Assert.assertTrue

/** The app started through MainActivity against the stand-in cloud, walked as a user would. */
abstract class AppPagesTest : AppTestBase() {
    /**
     * The non-null assertion throws if the adapter holds no fragment at the current item, for
     * example before launch has run.
     */
    protected val currentPage: Fragment get() = (pager.adapter as CustomFragmentAdapter).getFragment(pager.currentItem)!!

    /** Start logged out too. */
    @Before
    fun startLoggedOut() = logOut()

    protected fun click(view: View) {
        view.performClick()
        // Without idling, the page change or dialog that the tap starts would not yet exist when
        // the caller checks for it.
        AppStart.idle()
    }

    protected fun click(id: Int) = click(activity.findViewById<View>(id))

    protected fun openMenu() {
        click(R.id.pm_top_bar_right_button)
        assertTrue(currentPage is MenuFragment)
    }

    /**
     * Only rows the RecyclerView has laid out as children are listed, so rows scrolled out of view
     * are missing.
     */
    private fun rows(): List<View> = activity.findViewById<RecyclerView>(R.id.pm_menu_recycle_list)
        .let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    protected fun menuLabels() = rows().map { it.findViewById<TextView>(R.id.pm_menu_item_txt).text.toString() }

    /** Taps the menu row with this label. */
    protected fun openRow(label: Int) = click(rows().first {
        // first throws NoSuchElementException when no listed row shows this text, and the tap goes
        // to the row's item layout rather than to its label.
        it.findViewById<TextView>(R.id.pm_menu_item_txt).text == activity.getString(label)
    }.findViewById(R.id.pm_menu_item_lay))

    /** The dialog with this tag, while it shows. */
    protected fun dialog(tag: String): Dialog? =
        (activity.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.takeIf { it.isShowing }

    /**
     * Null when no dialog with this tag is showing or the dialog has no message view.
     */
    protected fun message(tag: String): String? = dialog(tag)?.findViewById<TextView>(R.id.pm_dialog_message)?.text?.toString()

    protected fun clickOk(tag: String) = click(dialog(tag)!!.findViewById<View>(R.id.positive_btn))

    /** A verified account on the stand-in cloud, made through the SDK. */
    protected fun account(user: String, password: String, profile: String = "") {
        val api = Safety.Plugin_2.userApi()
        var verify: VerifyData? = null
        // register answers through a callback, so verify is polled until it is set. Its
        // activityId, together with the PIN the cloud issued for this user, then completes the
        // verification.
        api.register(user, password, "operator", "/airbox", profile) { data, _, _ -> verify = data }
        waitFor("the account") { verify != null }
        var done = false
        api.verifyRegister(user, verify!!.activityId!!, cloud.pinFor(user)!!, NonResponseListener { _, _ -> done = true })
        waitFor("the verification") { done }
    }
}

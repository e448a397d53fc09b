package com.garmetra.airbox.main.v2.userlogin

import android.content.Intent
import android.graphics.Rect
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ViewAnimator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.addnew.AddFragment
import com.garmetra.airbox.main.v2.menus.AppPagesTest
import com.garmetra.airbox.main.v2.userlogin.page.UserChangePasswordPage
import com.garmetra.airbox.main.v2.userlogin.page.UserForgetPassPage
import com.garmetra.airbox.main.v2.userlogin.page.UserLoginPage
import com.garmetra.airbox.main.v2.userlogin.page.UserSignUpPage
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.normerel.etx.handle.api.Safety
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/**
 * Lets the login pages' ViewFlipper run ViewAnimator's own code: Robolectric's shadow keeps the
 * shown page apart from the real one, so dropping a page below it does not move it down as on a phone.
 */
@Implements(ViewAnimator::class)
class RealViewAnimator : ShadowViewGroup()

/** J7-J11 and J46: the account pages, reached from the menu's "Add device" row while logged out. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RealViewAnimator::class], qualifiers = "w360dp-h640dp")
class UserLoginFragmentTest : AppPagesTest() {
    private val favourite = """{"Edigreen":[{"id":"74DA38A10001","own_device":0,"type":1}],"Sync_Edigreen":1}"""

    private val login get() = currentPage as UserLoginFragment
    private val shownPage: View get() = login.flipper!!.currentView

    private fun type(id: Int, text: String) = shownPage.findViewById<EditText>(id).setText(text)

    private fun tap(id: Int) = click(shownPage.findViewById<View>(id))

    private fun openLogin() {
        openMenu()
        openRow(R.string.m_add_device)
        assertTrue(shownPage is UserLoginPage)
    }

    private fun logIn(user: String, password: String) {
        type(R.id.user_name_edit, user)
        type(R.id.user_password_edit, password)
        tap(R.id.user_login_button)
    }

    private fun waitForPage(page: Class<*>) = waitFor(page.simpleName) { page.isInstance(shownPage) }

    /** Types the PIN the stand-in cloud sent (or, wrong, each digit one up) into the PIN dialog and confirms it. */
    private fun enterPin(tag: String, user: String, wrong: Boolean = false) {
        waitFor("the PIN dialog") { dialog(tag) != null }
        // each of the six boxes shows whole
        assertTrue(login.pinEts.size == 6 && login.pinEts.all { box ->
            val parent = box!!.parent as View
            Rect().let { parent.getGlobalVisibleRect(it) && it.width() == parent.width && parent.width > 0 }
        })
        cloud.pinFor(user)!!.forEachIndexed { i, digit ->
            login.pinEts[i]!!.setText((if (wrong) '0' + (digit - '0' + 1) % 10 else digit).toString())
        }
        clickOk(tag)
    }

    /** A wrong PIN shows the cloud's reason. */
    private fun refusedPin(tag: String, user: String) {
        enterPin(tag, user, wrong = true)
        waitFor("the cloud's reason") { message("onlyMessage2") == "PIN not matched" }
        clickOk("onlyMessage2")
    }

    private fun fillPasswords(password: String) {
        type(R.id.user_password_edit, password)
        type(R.id.user_password_confirm_edit, password)
        tap(R.id.user_change_password_next_button)
    }

    @Test
    fun logInFromTheMenu() {
        account("ann.menu@example.com", "password-1", favourite)
        launch()
        openLogin()
        logIn("ann.menu@example.com", "wrong-password")
        waitFor("the failure") { message("onlyMessage") == activity.getString(R.string.user_login_fail_incorrect_password) }
        clickOk("onlyMessage")
        logIn("ann.menu@example.com", "password-1")
        // An operator who came from "Add device" goes on to it.
        waitFor("the add page") { currentPage is AddFragment }
        val keyStore = KeyStoreUtils.getInstance(app)
        assertTrue(keyStore.isLogin)
        assertEquals("operator", keyStore.userRole)
        assertEquals(listOf("74DA38A10001"), activity.getLifeService()!!.favoriteDeviceListData.map { it.deviceID })
        click(R.id.pm_top_bar_left_button)
        assertTrue(menuLabels().contains(activity.getString(R.string.user_logout)))
    }

    @Test
    fun loginSurvivesARestartAndLogOutClearsIt() {
        account("bob.restart@example.com", "password-2", favourite)
        launch()
        openLogin()
        logIn("bob.restart@example.com", "password-2")
        waitFor("the add page") { currentPage is AddFragment }
        controller.pause().stop().destroy()
        newSdkSession()
        launch()
        // Logged in again after the restart: the favourites come from the profile again.
        waitFor("the favourites") { activity.getLifeService()!!.favoriteDeviceListData.isNotEmpty() }
        openMenu()
        openRow(R.string.user_logout)
        waitFor("tab 1") { pager.currentItem == 1 && pager.adapter!!.count == 4 }
        val keyStore = KeyStoreUtils.getInstance(app)
        assertFalse(keyStore.isLogin)
        assertNull(keyStore.userName)
        assertTrue(activity.getLifeService()!!.favoriteDeviceListData.isEmpty())
        openMenu()
        assertFalse(menuLabels().contains(activity.getString(R.string.user_logout)))
    }

    /** J46: an account stored at the last login that the cloud no longer takes ends logged out at the start. */
    @Test
    fun aStoredAccountThatFailsEndsLoggedOut() {
        account("dan.changed@example.com", "password-4")
        KeyStoreUtils.getInstance(app).run { saveAccount("dan.changed@example.com", "changed-since"); setLogin(true) }
        newSdkSession()
        launch()
        waitFor("logged out") { !KeyStoreUtils.getInstance(app).isLogin }
        openMenu()
        assertFalse(menuLabels().contains(activity.getString(R.string.user_logout)))
    }

    /** The SDK of a new process has no session: it keeps it in memory only. */
    private fun newSdkSession() = Safety.Plugin_2.userApi().run {
        javaClass.getDeclaredField("userRefresher").apply { isAccessible = true }.set(this, null)
    }

    @Test
    fun signUpWithThePinFillsInTheLoginPage() {
        launch()
        openLogin()
        tap(R.id.user_login_sign_up)
        waitForPage(UserSignUpPage::class.java)
        // The passwords start hidden.
        assertTrue(shownPage.findViewById<EditText>(R.id.user_password_confirm_edit).transformationMethod is PasswordTransformationMethod)
        type(R.id.user_name_edit, "cid.signup@example.com")
        fillPasswords("short")
        assertEquals(activity.getString(R.string.m_err_password_len), shownPage.findViewById<EditText>(R.id.user_password_edit).error)
        fillPasswords("password-3")
        refusedPin("sign.up.verify.yesno", "cid.signup@example.com")
        type(R.id.user_name_edit, "cid.signup@example.com") // the page was cleared
        fillPasswords("password-3")
        enterPin("sign.up.verify.yesno", "cid.signup@example.com")
        waitFor("the success") { message("onlyMessage") == activity.getString(R.string.m_setup_success) }
        clickOk("onlyMessage")
        waitForPage(UserLoginPage::class.java)
        assertEquals("cid.signup@example.com", shownPage.findViewById<EditText>(R.id.user_name_edit).text.toString())
        assertEquals("password-3", shownPage.findViewById<EditText>(R.id.user_password_edit).text.toString())

        tap(R.id.user_login_sign_up)
        waitForPage(UserSignUpPage::class.java)
        type(R.id.user_name_edit, "cid.signup@example.com")
        fillPasswords("password-3")
        waitFor("the message") { message("onlyMessage2") == activity.getString(R.string.user_sign_up_error_verified) }
    }

    @Test
    fun forgottenPasswordIsReplacedWithThePin() {
        account("dee.reset@example.com", "password-4")
        launch()
        openLogin()
        tap(R.id.user_login_forget_password)
        waitForPage(UserForgetPassPage::class.java)
        type(R.id.user_name_edit, "dee.reset@example.com")
        tap(R.id.user_change_password_next_button)
        waitFor("the PIN dialog") { dialog("forget.pass.verify.yesno") != null }
        // Closed with Back, the PIN dialog comes again on the next try (gaps §10 #42).
        dialog("forget.pass.verify.yesno")!!.cancel()
        waitFor("the dialog closed") { dialog("forget.pass.verify.yesno") == null }
        tap(R.id.user_change_password_next_button)
        refusedPin("forget.pass.verify.yesno", "dee.reset@example.com")
        tap(R.id.user_change_password_next_button)
        enterPin("forget.pass.verify.yesno", "dee.reset@example.com")
        waitForPage(UserChangePasswordPage::class.java)
        // One request per tap, however often the page was resumed (gaps §10 #7).
        controller.pause().resume()
        val changes = cloud.requests.count { it == "/user/change_password" }
        fillPasswords("password-5")
        waitFor("the success") { message("onlyMessage") == activity.getString(R.string.m_setup_success) }
        assertEquals(changes + 1, cloud.requests.count { it == "/user/change_password" })
        clickOk("onlyMessage")
        waitForPage(UserLoginPage::class.java)
        // The change page's request again, with the PIN spent: a failure is shown (gaps §10 #45).
        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(UserLoginFragment.ACTION_SEND_CHANGE_PASSWORD_COMMAND))
        waitFor("the failure") { message("onlyMessage2") != null }
        clickOk("onlyMessage2")

        logIn("dee.reset@example.com", "password-4")
        waitFor("the failure") { message("onlyMessage") == activity.getString(R.string.user_login_fail_incorrect_password) }
        clickOk("onlyMessage")
        logIn("dee.reset@example.com", "password-5")
        waitFor("the add page") { currentPage is AddFragment }
    }
}

/*
 * Builds the login page, checks that both fields are filled, and logs in through logIn, which also
 * reads the user's record from the cloud. On success the account, the login flag and the role go
 * to KeyStoreUtils, and MainViewModel reloads the favourites. Then either MenuFragment's next page
 * (when fromPage is FROM_MENU) or the main page is shown, and a role other than "operator" also
 * sends ACTION_SHOW_ADMIN_DIALOG. The login button is disabled while a request runs and is
 * re-enabled on both outcomes. All signals to the hosts go out as local broadcasts.
 */
package com.garmetra.airbox.main.v2.userlogin.page

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.etx.handle.api.Safety
import com.garmetra.airbox.R
import com.garmetra.airbox.livedata.MainViewModel
import com.garmetra.airbox.main.v2.menus.MenuFragment
import com.garmetra.airbox.main.v2.userlogin.UserLoginFragment
import com.garmetra.airbox.main.v2.userlogin.data.UserProfileData
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils
import com.google.android.material.textfield.TextInputEditText

/**
 * Page to log in. A login reads the user's record for the role and the favourites, stores the
 * login state, and tells UserLoginFragment (or MenuFragment, after a login from the menu) through
 * local broadcasts.
 */
class UserLoginPage(
    context: Context,
    private val lifeService: LifeService,
    private val fromPage: Int,
    private val mainViewModel: MainViewModel
) : FrameLayout(context) {

    /**
     * The three views are set once in init and are then used with !!.
     */
    private var email: TextInputEditText? = null
    private var pass: TextInputEditText? = null
    private var loginBtn: TextView? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.m_user_login_page, this, true)
        email = findViewById(R.id.user_name_edit)
        pass = findViewById(R.id.user_password_edit)
        loginBtn = findViewById(R.id.user_login_button)
        loginBtn?.setOnClickListener { login() }
        findViewById<View>(R.id.user_login_forget_password).setOnClickListener {
            sendAction(UserLoginFragment.ACTION_SHOW_FORGET_PASSWORD_PAGE, null)
        }
        findViewById<View>(R.id.user_login_sign_up).setOnClickListener {
            sendAction(UserLoginFragment.ACTION_SHOW_SIGN_UP_PAGE, null)
        }
    }

    /**
     * Only fills both fields; it does not start a login.
     */
    fun updateAccPass(user: String?, pwd: String?) {
        email!!.setText(user)
        pass!!.setText(pwd)
    }

    /**
     * Lets the login button be pressed again.
     */
    fun releaseBtn() {
        loginBtn!!.isEnabled = true
    }

    /**
     * Same local broadcast as the other pages; the "response" extra is added only when a text is
     * given.
     */
    private fun sendAction(action: String, response: String?) {
        val intent = Intent(action)
        if (response != null) intent.putExtra("response", response)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * The button is re-enabled before the failure is reported so the user can retry; the response
     * is the error's message or an empty text.
     */
    private fun loginFail(e: Exception?) {
        releaseBtn()
        sendAction(UserLoginFragment.ACTION_LOGIN_FAIL, e?.message ?: "")
    }

    private fun login() {
        val userId = email!!.text.toString()
        val password = pass!!.text.toString()
        // The checks run in order: an empty account is flagged first, and the password is only
        // checked once an account is there.
        if (userId == "") {
            email!!.error = resources.getString(R.string.dialog_no_account_entered)
            return
        }
        if (password == "") {
            pass!!.error = resources.getString(R.string.dialog_no_password_entered)
            return
        }
        // The button stays disabled until loginSuccess or loginFail calls releaseBtn, so a second
        // tap cannot start a second login.
        loginBtn!!.isEnabled = false
        sendAction(UserLoginFragment.ACTION_SHOW_WAITING_PAGE, null)
        // The callback comes from the cloud API and routes to exactly one of the two outcomes.
        logIn(lifeService, userId, password) { success, role, e ->
            if (success) loginSuccess(userId, password, role) else loginFail(e)
        }
    }

    private fun loginSuccess(userId: String, password: String, role: String?) {
        // The account, the login flag and the role are stored before the waiting page is hidden
        // and the next page is asked for.
        val keyStore = KeyStoreUtils.getInstance(context)
        keyStore.saveAccount(userId, password)
        keyStore.setLogin(true)
        keyStore.userRole = role
        releaseBtn()
        sendAction(UserLoginFragment.ACTION_HIDE_WAITING_PAGE, null)
        mainViewModel.initFavoriteData()
        // FROM_MENU sends the menu's own action; any other fromPage lets MainViewModel show the
        // main page.
        if (fromPage == UserLoginFragment.FROM_MENU) {
            sendAction(MenuFragment.MENU_LOGIN_SUCCESS_SHOW_NEXT_PAGE, null)
        } else {
            mainViewModel.loginSuccessShowMain()
        }
        // Only an operator (the role of the app's own sign-up) is a user account.
        if (role != "operator") {
            sendAction(UserLoginFragment.ACTION_SHOW_ADMIN_DIALOG, null)
        }
    }

    companion object {
        /**
         * Logs the user in to the cloud and reads the user's record: the favourites of its profile
         * go to the service; done gets the role, or the error of a failed login.
         */
        fun logIn(lifeService: LifeService, userId: String, password: String, done: (success: Boolean, role: String?, e: Exception?) -> Unit) {
            // Two chained calls, login and then getProperty; each path through these callbacks
            // calls done once.
            val userApi = Safety.Plugin_2.userApi()
            userApi.login(userId, password) { _, status, e ->
                if (e != null || status != RequestStatus.OK) {
                    done(false, null, e)
                    return@login
                }
                // The role and the profile (favourites) are in the user's record.
                userApi.getProperty { userGetData, getStatus, getError ->
                    val user = userGetData?.userData
                    // A missing record counts as a failed login, even though the login call itself
                    // succeeded.
                    if (getError != null || getStatus != RequestStatus.OK || user == null) {
                        done(false, null, getError)
                        return@getProperty
                    }
                    val profile = user.profile
                    // Favourites are set only from a non-empty profile that GsonHelper parses;
                    // otherwise the service's list is left as it is, and the login still succeeds.
                    if (!profile.isNullOrEmpty()) {
                        GsonHelper.parse(profile, UserProfileData::class.java)?.let {
                            lifeService.setFavoriteDeviceListData(it.getFavList())
                        }
                    }
                    // The role may be null, and loginSuccess then treats it as not "operator".
                    done(true, user.role, null)
                }
            }
        }
    }
}

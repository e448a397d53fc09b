/*
 * Presenter linking UserLoginFragment with UserLoginFragmentModel: it reads input from the
 * fragment's pages (user id, pin, confirmed passwords, verify data) and passes it to the model,
 * and the model reports back through the IUserLoginFragmentPresenter methods, most of which
 * forward to the fragment. The init block registers the presenter with the model, so callbacks
 * have a target before any command is sent. The back button acts on the class of the flipper's
 * current page.
 */
package com.garmetra.airbox.main.v2.userlogin

import com.garmetra.airbox.main.v2.userlogin.page.IUserContract.IUserLoginFragmentPresenter
import com.garmetra.airbox.main.v2.userlogin.page.UserForgetPassPage
import com.garmetra.airbox.main.v2.userlogin.page.UserLoginPage
import com.garmetra.airbox.main.v2.userlogin.page.UserSignUpPage
import com.garmetra.airbox.main.v2.utils.ChangePageHelper
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils

class UserLoginFragmentPresenter(private val userLoginFragment: UserLoginFragment, private val userLoginFragmentModel: UserLoginFragmentModel) : IUserLoginFragmentPresenter {

    /**
     * The same view pager serves page navigation and, through its context, KeyStoreUtils.
     */
    private val customViewPager : CustomViewPager = userLoginFragmentModel.viewPager

    init {
        start()
    }

    /**
     * Called from init; a further call registers the same presenter again.
     */
    fun start(){
        userLoginFragmentModel.setPresenter(this)
    }

    override fun onLeftButtonClicked() {
        // Does nothing when the flipper or its current view is null.
        if (userLoginFragment.flipper!=null && userLoginFragment.flipper!!.currentView!=null) {
            // From the login page the whole fragment is left, from the forgot-password or sign-up
            // page the flipper goes back one page, and any other page is left alone.
            if (userLoginFragment.flipper!!.currentView.javaClass == UserLoginPage::class.java) {
                ChangePageHelper.showPreviousFragment(customViewPager)
                MyLog.e("onLeftButtonClicked", "onLeftButtonClicked getnFromPage=" + userLoginFragment.getnFromPage())
                // When the fragment was entered from the favourites list or map, the whole map is
                // also shown again.
                if (userLoginFragment.getnFromPage()==UserLoginFragment.FROM_FAVORITEMAP ||
                    userLoginFragment.getnFromPage()==UserLoginFragment.FROM_FAVORITELIST) {
                    userLoginFragment.mainViewModel!!.showWholeMap()
                }
            } else if (userLoginFragment.flipper!!.currentView.javaClass == UserForgetPassPage::class.java ||
                    userLoginFragment.flipper!!.currentView.javaClass == UserSignUpPage::class.java){
                userLoginFragment.showPreviousPage()
            }
        }
    }

    /**
     * The forgot-password page must hold verify data, since the model forces the activity id with
     * !!.
     */
    override fun onForgetPassVerifyPositiveButtonClicked() {
        userLoginFragmentModel.checkForgetPassVerifyCode(userLoginFragment.pageUserForgetPass!!.userId,
            userLoginFragment.pageUserForgetPass!!.verifyData?.activityId, userLoginFragment.pin)
    }

    override fun releaseVerifyDialog() {
        userLoginFragment.releaseVerifyDialog()
    }

    override fun showChangePasswordPage() {
        userLoginFragment.showChangePasswordPage()
    }

    override fun sendChangePasswordCommand() {
        userLoginFragmentModel.sendChangePasswordCommand(userLoginFragment.pageUserForgetPass!!.userId, userLoginFragment.pageUserForgetPass!!.verifyData?.activityId, userLoginFragment.getConfirmedChangePassword())
    }

    override fun showChangePasswordSuccess() {
        userLoginFragment.showChangePasswordSuccessDialog()
    }

    override fun sendSignUpCommand() {
        // The role is always "operator", and the country comes from the fragment's configuration
        // locale; for example, a locale with country "FR" selects the WEU path.
        userLoginFragmentModel.sendSignUpCommand(userLoginFragment.pageUserSignUp!!.getUserId(), userLoginFragment!!.getConfirmedSignUpPassword(), "operator", userLoginFragment!!.resources.configuration.locale.country)
    }

    override fun showSignUpVerifyDialog() {
        userLoginFragment.showSignUpVerifyDialog()
    }

    override fun onSignUpVerifyPositiveButtonClicked() {
        userLoginFragmentModel.checkSignUpVerifyCode(userLoginFragment.pageUserSignUp!!.getUserId(), userLoginFragment.pin)
    }

    override fun showSignUpSuccess() {
        // The new account's id and confirmed password are saved through KeyStoreUtils before the
        // dialog closes, and the confirmed password must be non-null.
        KeyStoreUtils.getInstance(customViewPager.context).saveAccount(userLoginFragment!!.pageUserSignUp!!.getUserId(), userLoginFragment!!.pageUserSignUp!!.comfirmedPass!!)
        releaseVerifyDialog()
        userLoginFragment.showSignUpSuccessDialog()
    }

    override fun showMessageDialog2(stringId: Int) {
        // Turns the resource id into text through the fragment before showing it.
        userLoginFragment.showMessageDialog2(userLoginFragment.getString(stringId))
    }

    override fun showMessageDialog2(message: String?) {
        userLoginFragment.showMessageDialog2(message)
    }

    override fun clearData() {
        userLoginFragment.clearData()
    }


}

/*
 * Presenter calls of the user login pages: the left button, the forgotten-password PIN dialog and
 * password change, sign-up with its verify dialog, the success notices, message dialogs by
 * resource id or text, and clearing data.
 */
package com.garmetra.airbox.main.v2.userlogin.page

interface IUserContract {
    interface IUserLoginFragmentPresenter {
        fun onLeftButtonClicked()
        fun onForgetPassVerifyPositiveButtonClicked()
        fun releaseVerifyDialog()
        fun showChangePasswordPage()
        fun sendChangePasswordCommand()
        fun showChangePasswordSuccess()
        fun sendSignUpCommand()
        fun showSignUpVerifyDialog()
        fun onSignUpVerifyPositiveButtonClicked()
        fun showSignUpSuccess()
        fun showMessageDialog2(stringId: Int)
        fun showMessageDialog2(message: String?)
        fun clearData()
    }
}

/*
 * Shows a sign-up form with an account field and two password fields and reports the outcome
 * through local broadcasts. init inflates the layout before findView looks up the views and
 * attaches a shared click listener and a shared touch listener. The next button runs confirmData
 * and, only when every check passes, hides the keyboard and broadcasts the sign-up action. It
 * leaves the accepted password in comfirmedPass and the account readable through getUserId. Cancel
 * broadcasts a back action, and clearData empties the three fields for reuse.
 */
package com.garmetra.airbox.main.v2.userlogin.page

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.normerel.cloud.tsc.user.data.VerifyData
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.utils.EditTextUtils
import com.google.android.material.textfield.TextInputEditText
import java.lang.ref.WeakReference

/**
 * Page to show user sign up.
 */
class UserSignUpPage(context: Context) : FrameLayout(context) {

    /**
     * These are looked up with the same IDs the change-password page uses; onClick tells them
     * apart by comparing the clicked view with these references.
     */
    private var nextBtn: TextView? = null
    private var cancelBtn: TextView? = null

    /**
     * Account and password inputs; confirmData reads their text and puts its error messages on
     * them.
     */
    private var email: TextInputEditText? = null
    private var pass: TextInputEditText? = null
    private var passConfirm: TextInputEditText? = null

    /**
     * Written only when confirmData succeeds; a failed attempt leaves any earlier value in place.
     */
    var comfirmedPass: String? = null
    var verifyData: VerifyData? = null

    init {
        // attachToRoot is true, so the views become children of this page before findView looks
        // them up; reversing the order would make the !! calls throw.
        LayoutInflater.from(context).inflate(R.layout.m_user_sign_up_page, this, true)
        findView()
    }

    private fun findView() {

        email = findViewById(R.id.user_name_edit)
        pass = findViewById(R.id.user_password_edit)
        passConfirm = findViewById(R.id.user_password_confirm_edit)

        // Makes the same EditTextUtils call with the same arguments that the touch handler repeats
        // on each icon tap, so both fields start from that call's result.
        EditTextUtils.updatePasswordEtTransformationMethod(pass!!, 2, 2131230858, 2131230857)
        EditTextUtils.updatePasswordEtTransformationMethod(passConfirm!!, 2, 2131230858, 2131230857)

        nextBtn = findViewById(R.id.user_change_password_next_button)
        cancelBtn = findViewById(R.id.user_change_password_cancel_button)

        val onClickListener = CustomOnClickListener(this)
        nextBtn?.setOnClickListener(onClickListener)
        cancelBtn?.setOnClickListener(onClickListener)

        val onTouchListener = CustomOnTouchListener(this)
        pass?.setOnTouchListener(onTouchListener)
        passConfirm?.setOnTouchListener(onTouchListener)
    }

    /**
     * Empties the text of all three fields; comfirmedPass and any error shown on a field are left
     * as they are.
     */
    fun clearData() {
        email!!.setText("")
        pass!!.setText("")
        passConfirm!!.setText("")
    }

    /**
     * Returns the account text exactly as typed, with no trimming.
     */
    fun getUserId(): String {
        return email!!.text.toString()
    }

    private fun hideKeyboard() {
        // post defers hiding to the view's message queue, after the current click has been
        // handled.
        post {
            val keyboard =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            keyboard.hideSoftInputFromWindow(
                windowToken
                , 0
            )
        }
    }

    private inner class CustomOnTouchListener(instance: UserSignUpPage) :
        View.OnTouchListener {
        private val instance: UserSignUpPage? = WeakReference(instance).get()

        @SuppressLint("ClickableViewAccessibility", "LogNotTimber")
        override fun onTouch(view: View, event: MotionEvent): Boolean {

            // Only the initial press is examined; move and up events fall through to return false.
            if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                when (view.id) {
                    R.id.user_password_edit,
                    R.id.user_password_confirm_edit -> {
                        // Touch on the right drawable toggles password visibility
                        if (event.x >= (view.width - (view as EditText).compoundDrawables[2].bounds.width())) {
                            // Reached when the press lands inside the right compound drawable's
                            // width from the view's right edge. With a 600 px view and a 48 px
                            // icon, x of 552 or more toggles.
                            EditTextUtils.updatePasswordEtTransformationMethod(view, 2,
                                2131230858, 2131230857)
                            return true
                        }
                    }
                }
            }
            // Returning false leaves every other touch to the EditText's own handling.
            return false
        }
    }

    private inner class CustomOnClickListener(instance: UserSignUpPage) :
        View.OnClickListener {

        private val instance: UserSignUpPage? = WeakReference(instance).get()

        override fun onClick(view: View) {

            when (view) {

                // On a failed check an error is already on a field, so the keyboard stays open and
                // nothing is broadcast.
                instance!!.nextBtn -> {
                    if (confirmData()) {
                        hideKeyboard()
                        sendSignUpCommand()
                    }
                }

                instance!!.cancelBtn -> {

                    // Cancel sends the back action without validating or clearing the fields.
                    val intent = Intent()
                    intent.action = "com.garmetra.airbox.userloginfragment.action.back"
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
                }
                else -> {
                }
            }
        }

        private fun sendSignUpCommand() {
            // The intent has no extras, so the accepted values are held only in comfirmedPass and
            // the email field.
            val intent = Intent()
            intent.action = "com.garmetra.airbox.userloginfragment.action.send.sign.up.command"
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        private fun confirmData(): Boolean {

            val userId = email!!.text.toString()
            val pass = instance!!.pass!!.text.toString()
            val passConfirm = instance.passConfirm!!.text.toString()

            // The account is checked first and only for being empty, so any non-empty text, even a
            // single space, passes.
            if (userId == "" || userId == null) {
                instance.email!!.error = resources.getString(R.string.dialog_no_account_entered)
                return false
            }

            // The first failing check returns, so one field gets an error per click, in order:
            // empty password, empty confirmation, under 8 characters, then mismatch. For example,
            // "abcdefg" stops at the length check.
            if (pass == "" || pass == null) {
                instance.pass!!.error = resources.getString(R.string.dialog_no_password_entered)
                return false
            } else if (passConfirm == "" || passConfirm == null) {
                instance.passConfirm!!.error =
                    resources.getString(R.string.dialog_no_password_entered)
                return false
            }else if (pass.length < 8) {
                instance.pass!!.error =
                    resources.getString(R.string.m_err_password_len)
                return false
            }

            // Comparison is exact and case-sensitive, and the error goes on the confirmation
            // field.
            if (pass != passConfirm) {
                instance.passConfirm!!.error =
                    resources.getString(R.string.user_change_password_not_matched)
                return false
            }

            instance.comfirmedPass = pass

            return true
        }
    }
}

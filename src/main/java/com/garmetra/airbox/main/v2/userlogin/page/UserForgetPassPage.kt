/*
 * Builds the forgotten-password page from its layout and, on "next", sends the typed account to
 * the cloud user API's forgetPassword. It talks to its host only through local broadcasts that
 * carry UserLoginFragment actions. The waiting page is shown before the request. On success,
 * userId and verifyData are set before the waiting page is hidden and the next step is asked for,
 * so a receiver of ACTION_MAIN_NEXT can already read them. A failure sends ACTION_LOGIN_FAIL with
 * the error's message, and cancel sends ACTION_MAIN_BACK.
 */
package com.garmetra.airbox.main.v2.userlogin.page

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.user.data.VerifyData
import com.normerel.etx.handle.api.Safety
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.userlogin.UserLoginFragment
import com.google.android.material.textfield.TextInputEditText

/**
 * Page to ask for a PIN to reset the password. Once the server has sent the PIN, userId and
 * verifyData hold the account and its activity, and "next" opens the PIN dialog.
 */
class UserForgetPassPage(context: Context) : FrameLayout(context) {

    /**
     * Set once in init from the layout.
     */
    private var email: TextInputEditText? = null

    /**
     * Null until a request succeeds; after that it keeps the account of the latest successful
     * request.
     */
    var userId: String? = null
        private set
    var verifyData: VerifyData? = null
        private set

    init {
        LayoutInflater.from(context).inflate(R.layout.m_user_forget_password_page, this, true)
        email = findViewById(R.id.user_name_edit)
        findViewById<View>(R.id.user_change_password_next_button).setOnClickListener { sendForgetPassword() }
        findViewById<View>(R.id.user_change_password_cancel_button).setOnClickListener {
            sendAction(UserLoginFragment.ACTION_MAIN_BACK, null)
        }
    }

    /**
     * The broadcast stays inside the app's process, and the "response" extra is added only when a
     * text is given.
     */
    private fun sendAction(action: String, response: String?) {
        val intent = Intent(action)
        if (response != null) intent.putExtra("response", response)
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private fun sendForgetPassword() {
        val id = email!!.text.toString()
        // An empty field stops here with an error on the field, and no request is sent.
        if (id == "") {
            email!!.error = resources.getString(R.string.dialog_no_account_entered)
            return
        }
        sendAction(UserLoginFragment.ACTION_SHOW_WAITING_PAGE, null)
        // All three checks must pass; for example, an OK status with null data still counts as a
        // failure.
        Safety.Plugin_2.userApi().forgetPassword(id) { data, status, e ->
            if (e == null && status == RequestStatus.OK && data != null) {
                userId = id
                verifyData = data
                sendAction(UserLoginFragment.ACTION_HIDE_WAITING_PAGE, null)
                sendAction(UserLoginFragment.ACTION_MAIN_NEXT, null)
            } else {
                // A missing exception or message still sends an empty response, so receivers
                // always find the extra.
                sendAction(UserLoginFragment.ACTION_LOGIN_FAIL, e?.message ?: "")
            }
        }
    }
}

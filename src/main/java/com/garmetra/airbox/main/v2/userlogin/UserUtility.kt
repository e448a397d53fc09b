package com.garmetra.airbox.main.v2.userlogin

import android.content.Context
import android.content.SharedPreferences
import com.garmetra.airbox.AirBoxApplication

/**
 * User's utility
 */
class UserUtility(mContext: Context) {

    companion object {

        /**
         * Created on first access, so the application context must already be set by then. The
         * file is named after the package and is private to the app.
         */
        private val sharedPreferences: SharedPreferences by lazy {
            AirBoxApplication.airBoxApplicationContext.getSharedPreferences(AirBoxApplication.airBoxApplicationContext.packageName, Context.MODE_PRIVATE)
        }

        /** Mark if user cancel to login. */
        var isLoginAbort = false

        /**
         * Get used account.
         * @return user account.
         * */
        val userAcc: String
            get() = sharedPreferences.getString("userAcc", "")!!

        /**
         * Get used password.
         * @return user password.
         * */
        val userPwd: String
            get() = sharedPreferences.getString("userPwd", "")!!

        /**
         * Clean user's saved data.
         * */
        fun cleanUserData() {
            // Putting null for a key removes it, so the getters above fall back to "".
            val edit: SharedPreferences.Editor = sharedPreferences.edit()
            edit.putString("userPwd", null)
            edit.putString("userAcc", null)
            edit.putString("userRole", null)
            // apply() writes to disk in the background, but later reads in this process already
            // see the cleared values.
            edit.apply()
        }

        /**
         * Check whether the user is logged in.
         * @return true if a password is stored and login was not aborted.
         * */
        val isLogin: Boolean
            get() = (sharedPreferences.getString("userPwd", "")?.run {
                // A stored password counts as logged in only while the abort flag is unset. An
                // empty or missing password is false.
                !isLoginAbort && length > 0
            } == true)

        /**
         * Check whether an account has been stored before.
         * @return true if the stored account contains "@".
         * */
        val isLoginOnce: Boolean
            get() = (sharedPreferences.getString("userAcc", "")?.contains("@") == true)
    }
}

/*
 * Model that sends the account requests (verifying a forgotten-password code, changing a password,
 * signing up and verifying a sign-up) through the UserApi from Safety.Plugin_2, and reports each
 * result to the presenter given to setPresenter. Every request is asynchronous: a result of
 * RequestStatus.OK with no exception calls a success method on the presenter, and anything else
 * calls showMessageDialog2. A successful sign-up stores its VerifyData, which
 * checkSignUpVerifyCode later reads for the activity id, so the sign-up must succeed before that
 * verification. Sign-up also brackets its request with show and hide waiting-page broadcasts, and
 * it sends a root path chosen from the country code.
 */
package com.garmetra.airbox.main.v2.userlogin

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.listeners.NonResponseListener
import com.normerel.cloud.tsc.user.UserApi
import com.normerel.cloud.tsc.user.data.VerifyData
import com.normerel.etx.handle.api.Safety
import com.garmetra.airbox.R
import com.garmetra.airbox.main.v2.userlogin.page.IUserContract.IUserLoginFragmentPresenter
import com.garmetra.airbox.main.v2.widget.viewPager.CustomViewPager

/**
 * The view pager is used here only for its context, which gets the LocalBroadcastManager for the
 * waiting-page broadcasts.
 */
class UserLoginFragmentModel(val viewPager: CustomViewPager) {

    /**
     * Stays null until setPresenter is called, and every callback dereferences it with !!, so it
     * must be set before any result arrives.
     */
    private var presenter: IUserLoginFragmentPresenter? = null

    /**
     * Becomes true when a registration is sent and false when its callback runs, so sign-up calls
     * made while one is still pending do nothing.
     */
    private var isSignUp = false
    /**
     * Filled only by a successful registration and read by checkSignUpVerifyCode for its activity
     * id.
     */
    private var signUpVerifyData : VerifyData? = null

    /**
     * Null or empty means the path has not been built yet; once it is non-empty, later sign-ups
     * reuse it whatever country code they pass.
     */
    private var appRootPath :String? = null
    private val APP_ROOT_PATH = "/service@cloud.example/tsc.app@vendor.example"
    private val APP_ROOT_PATH_ROW = "/tsc.row.app@vendor.example"
    private val APP_ROOT_PATH_WEU = "/tsc.weu.app@vendor.example"
    private val APP_ROOT_PATH_CEE = "/tsc.cee.app@vendor.example"
    private val APP_ROOT_PATH_GC = "/tsc.gc.app@vendor.example"
    private val APP_ROOT_PATH_US = "/tsc.us.app@vendor.example"

    fun setPresenter(presenter: IUserLoginFragmentPresenter?) {
        this.presenter = presenter
    }

    /**
     * All three arguments must be non-null, or !! throws before the request is sent; on success
     * the verify dialog closes before the change-password page opens.
     */
    fun checkForgetPassVerifyCode(email : String?, activityId : String?, pin:String?){
        val userApi: UserApi = Safety.Plugin_2.userApi()
        userApi.verifyForgetPassword(email!!, activityId!!, pin!!, object : NonResponseListener {
            override fun onNotify(requestStatus: RequestStatus, e: Exception?) {
                if (e==null && requestStatus == RequestStatus.OK){
                    presenter!!.releaseVerifyDialog()
                    presenter!!.showChangePasswordPage()
                } else {
                    // A failure with an exception shows its message only when the message is
                    // longer than five characters; for example, a five-character message such as
                    // "Error" falls back to the generic server error.
                    e?.let { exception ->
                        if (exception.message != null && exception.message!!.length > 5) {
                            presenter!!.showMessageDialog2(exception.message)
                        } else {
                            presenter!!.showMessageDialog2(R.string.error_message_server_fail)
                        }
                    }?:run {
                        // Reached when there is no exception but the status is not OK.
                        presenter!!.showMessageDialog2(R.string.error_message_server_fail)
                    }
                }
            }
        })
    }

    /**
     * A failure shows the server's reason, or the generic server error when there is none.
     */
    fun sendChangePasswordCommand(userId: String?, activityId: String?, confirmedPassword: String?) {
        val userApi: UserApi = Safety.Plugin_2.userApi()
        // The user id, activity id and password must all be non-null, since each is forced with
        // !!.
        userApi.changePassword(userId!!, activityId!!, confirmedPassword!!, object : NonResponseListener {
            override fun onNotify(requestStatus: RequestStatus, e: Exception?) {
                if (e==null && requestStatus == RequestStatus.OK){
                    presenter!!.showChangePasswordSuccess()
                } else {
                    if (e?.message != null) presenter!!.showMessageDialog2(e.message)
                    else presenter!!.showMessageDialog2(R.string.error_message_server_fail)
                }
            }
        })
    }

    fun sendSignUpCommand(userId: String?, userPassword: String?, role: String?, countryCode: String?) {
        // A second sign-up is ignored until the callback of the first resets the flag.
        if(!isSignUp) {
            isSignUp = true
            // The path is built when it is null or empty; for example, country code "DE" gives
            // APP_ROOT_PATH followed by APP_ROOT_PATH_WEU.
            if(appRootPath!=null){
                if (appRootPath!!.length<=0){
                    appRootPath = APP_ROOT_PATH + getAppRootPath(countryCode)
                }
            } else {
                appRootPath = APP_ROOT_PATH + getAppRootPath(countryCode)
            }
            // The waiting page is shown before the request and hidden in its callback, on success
            // and on failure alike.
            val intent = Intent("com.garmetra.airbox.userloginfragment.action.show.waiting.page")
            LocalBroadcastManager.getInstance(viewPager.context).sendBroadcast(intent)

            val userApi: com.normerel.cloud.tsc.user.UserApi = Safety.Plugin_2.userApi()
            userApi.register(userId!!, userPassword!!, role!!, appRootPath!!, "", object : com.normerel.cloud.tsc.listeners.ResponseListener<VerifyData?> {
                override fun onNotify(verifyData: VerifyData?, requestStatus: com.normerel.cloud.tsc.RequestStatus, e: Exception?) {
                    if (e==null && requestStatus == com.normerel.cloud.tsc.RequestStatus.OK){
                        signUpVerifyData = verifyData
                        presenter!!.showSignUpVerifyDialog()
                    } else {
                        e?.let { exception ->
                            if(exception.message?.contains("registered and verified") == true){
                                presenter!!.showMessageDialog2(R.string.user_sign_up_error_verified)
                            } else {
                                presenter!!.showMessageDialog2(exception.message)
                            }

                        }?:run {
                            presenter!!.showMessageDialog2(R.string.error_message_server_fail)
                        }
                    }
                    // Reset on every outcome so that the user can try again after a failure.
                    isSignUp = false
                    val intent = Intent("com.garmetra.airbox.userloginfragment.action.hide.waiting.page")
                    LocalBroadcastManager.getInstance(viewPager.context).sendBroadcast(intent)
                }
            })
        }
    }

    /**
     * Requires a prior successful sign-up, because signUpVerifyData and its activity id are forced
     * with !!.
     */
    fun checkSignUpVerifyCode(email : String?, pin:String?){
        val userApi: UserApi = Safety.Plugin_2.userApi()
        userApi.verifyRegister(email!!, signUpVerifyData!!.activityId!!, pin!!, object : NonResponseListener {
            override fun onNotify(requestStatus: RequestStatus, e: Exception?) {
                if (e==null && requestStatus == RequestStatus.OK){
                    presenter!!.showSignUpSuccess()
                } else {
                    // A failure without an exception shows no message.
                    e?.let { exception ->
                        presenter!!.showMessageDialog2(exception.message)
                    }
                }
                // Runs after both success and failure, so the entered data is cleared either way.
                presenter!!.clearData()
            }
        })
    }

    /**
     * Maps a two-letter country code to a regional path suffix by exact, case-sensitive match:
     * null or any unlisted code such as "JP" or lowercase "de" gives ROW, "TW" gives GC and "HU"
     * or "PL" gives CEE.
     */
    private fun getAppRootPath(countryCode: String?): String {

        val appRootPathROW = APP_ROOT_PATH_ROW

        val appRootPathWEU = APP_ROOT_PATH_WEU

        val appRootPathCEE = APP_ROOT_PATH_CEE

        val appRootPathUS = APP_ROOT_PATH_US

        val appRootPathGC = APP_ROOT_PATH_GC

        if (countryCode == null) {
            return appRootPathROW
        } else {
            return when (countryCode) {
                "LI", "ES", "GB", "IT", "PT", "JE", "NO", "BA", "MD",
                "GI", "RS", "MK", "FO", "SE", "CH", "NL", "AD",
                "AX", "DE", "SI", "AL", "LU", "AT", "HR", "VA", "MC",
                "XK", "ME", "SM", "SJ","DK", "FI", "BE", "IS", "MT",
                "GG", "FR", "BG", "GR"
                -> appRootPathWEU

                "BR", "CO", "CR", "DM", "AG", "AR", "CU", "MS","TT",
                "DO", "EC", "SV", "US", "KY", "CA", "MX", "TC", "CL",
                "HN", "VI", "NI", "UY", "PA", "BB", "VE", "BM", "JM",
                "BS", "HT", "PY", "BZ", "BL", "BO", "AW", "PR", "AN",
                "SR", "GD", "GF", "GP", "GT", "GY", "KM", "FK", "LC",
                "PM", "MF", "MQ", "PE", "VC", "VG", "AI", "GL"
                -> appRootPathUS

                "TW", "HK", "CN" -> appRootPathGC

                "HU"
                -> appRootPathCEE

                "RO", "CZ",
                "BY", "PL", "SK", "EE", "RU", "CY", "UA",
                "LT", "LV"
                -> appRootPathCEE

                else -> appRootPathROW
            }
        }
    }

}

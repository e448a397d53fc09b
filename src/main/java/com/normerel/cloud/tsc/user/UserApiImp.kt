/*
 * Implements UserApi by turning each call into a Retrofit request sent through one of several
 * lazily built OkHttp clients, with results handed to callback objects that run on
 * mainThreadExecutor. Login picks a service by flavor, by whether customEndpoint contains
 * "portal", and by a force flag. The initDeviceApi overloads, given login results, fill apiDns and
 * deviceApiImp from the endpoint typed "API". Token-bearing calls first check that userRefresher
 * is set. If its token has expired, they hand refreshToken a lambda that reruns the same call, and
 * they send the request only after the expiry check passes. Per-device tokens are read from
 * deviceRefresherMap under the instance lock, with a server request when none is cached.
 */
package com.normerel.cloud.tsc.user

import com.normerel.cloud.mainThreadExecutor
import com.normerel.cloud.CloudLogger
import com.normerel.cloud.interceptor.JsonInterceptor
import com.normerel.cloud.interceptor.OkHttpLoggingInterceptor
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.device.DeviceApi
import com.normerel.cloud.tsc.device.DeviceApiImp
import com.normerel.cloud.tsc.device.data.DeviceData
import com.normerel.cloud.tsc.device.data.DeviceListData
import com.normerel.cloud.tsc.listeners.NonResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.user.data.ClipKeyData
import com.normerel.cloud.tsc.user.data.ClipKeyPairData
import com.normerel.cloud.tsc.user.data.DeviceTokenData
import com.normerel.cloud.tsc.user.data.LoginData
import com.normerel.cloud.tsc.user.data.LoginPortalData
import com.normerel.cloud.tsc.user.data.NewLoginData
import com.normerel.cloud.tsc.user.data.ProvisioningData
import com.normerel.cloud.tsc.user.data.UserData
import com.normerel.cloud.tsc.user.data.UserGetData
import com.normerel.cloud.tsc.user.data.UserTokenData
import com.normerel.cloud.tsc.user.data.VerifyData
import com.normerel.cloud.tsc.user.internal.DeviceTokenRefresher
import com.normerel.cloud.tsc.user.internal.UserService
import com.normerel.cloud.tsc.user.internal.UserTokenRefresher
import com.normerel.cloud.tsc.verify.NormerelHostnameVerifier
import com.normerel.cloud.tsc.verify.NormerelSslSocketFactory
import com.normerel.cloud.tsc.verify.VerifiedInformation

import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Takes two base URLs: endpoint serves userService, and customEndpoint serves the portal,
 * force-login and 30-second clients. verifiedInformation supplies the TLS socket settings, the CA
 * PEM and the flavor. appId goes into every request body built in this class except ClipKeyData.
 */
internal class UserApiImp(private val endpoint: String,
                          private val customEndpoint: String,
                          internal val verifiedInformation: VerifiedInformation,
                          internal val appId: String,
                          envName: String) : UserApi {

    /**
     * https socket customization
     */
    val clientBuilder: OkHttpClient.Builder by lazy(LazyThreadSafetyMode.NONE) {
        // NONE mode takes no lock, so this block runs on the first read of clientBuilder, on
        // whichever thread makes that read. One NormerelSslSocketFactory supplies both the socket
        // factory and the trust manager, which OkHttp takes as a matched pair.
        val customSocket = NormerelSslSocketFactory(verifiedInformation)
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.readTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.writeTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)

        // hostname and socket factory
        builder.hostnameVerifier(NormerelHostnameVerifier(endpoint, verifiedInformation.caPem))
        builder.sslSocketFactory(customSocket.getSslSocketFactory(), customSocket.getX509TrustManger())

        // Interceptors run in the order they are added, so JsonInterceptor comes before the
        // logging interceptor in the chain.
        builder.addInterceptor(JsonInterceptor())

        // The debug flag is read only when this lazy block first runs. Changing it later has no
        // effect on a client already built from here.
        if (CloudLogger.Functions.debug) {
            // debug logger to show json body
            builder.addInterceptor(OkHttpLoggingInterceptor.getInterceptor())
        }

        // The lazy value is the builder, not a built client. Each build() call on it yields a
        // separate OkHttpClient with these settings.
        builder
    }

    /**
     * Retrofit REST interfaces
     */
    internal val userService by lazy(LazyThreadSafetyMode.NONE) {
        // Retrofit rejects a base URL whose path does not end in "/", so endpoint must end with
        // one. Enqueued calls deliver their callbacks through mainThreadExecutor. The
        // not-logged-in replies and the cached-token path of getDeviceToken instead notify on the
        // caller's thread.
        Retrofit.Builder()
                .baseUrl(endpoint)
                .client(clientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainThreadExecutor)
                .build()
                .create(UserService::class.java)
    }

    /**
     * Unlike the other clients, this one sets no custom socket factory or hostname verifier, so
     * OkHttp's default TLS trust and hostname checks apply. Its timeouts are a fixed 30 * 1000 =
     * 30000 ms rather than CONNECTION_TIMEOUT.
     */
    private val gsUserService by lazy(LazyThreadSafetyMode.NONE) {
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(30 * 1000L, TimeUnit.MILLISECONDS)
        builder.readTimeout(30 * 1000L, TimeUnit.MILLISECONDS)
        builder.writeTimeout(30 * 1000L, TimeUnit.MILLISECONDS)

        builder.addInterceptor(JsonInterceptor())

        if (CloudLogger.Functions.debug) {
            // debug logger to show json body
            builder.addInterceptor(OkHttpLoggingInterceptor.getInterceptor())
        }

        Retrofit.Builder()
                .baseUrl(customEndpoint)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainThreadExecutor)
                .build()
                .create(UserService::class.java)
    }

    /**
     * Installs the custom socket factory and trust manager but no hostname verifier, so OkHttp's
     * default hostname check runs against the host in customEndpoint.
     */
    private val portalUserService by lazy(LazyThreadSafetyMode.NONE) {
        val customSocket = NormerelSslSocketFactory(verifiedInformation)
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.readTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.writeTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)

        // socket factory
        builder.sslSocketFactory(customSocket.getSslSocketFactory(), customSocket.getX509TrustManger())

        builder.addInterceptor(JsonInterceptor())

        if (CloudLogger.Functions.debug) {
            // debug logger to show json body
            builder.addInterceptor(OkHttpLoggingInterceptor.getInterceptor())
        }

        Retrofit.Builder()
                .baseUrl(customEndpoint)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainThreadExecutor)
                .build()
                .create(UserService::class.java)
    }

    /**
     * Has the same socket and timeout settings as forceLoginService, plus a
     * NormerelHostnameVerifier built from the front part of customEndpoint.
     */
    private val portalService by lazy(LazyThreadSafetyMode.NONE) {
        val customSocket = NormerelSslSocketFactory(verifiedInformation)
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.readTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.writeTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)

        // hostname and socket factory
        val customAddr = customEndpoint.substring(0, customEndpoint.indexOf("/v1/apps/").let { if (it > 0) it else customEndpoint.length })
        builder.hostnameVerifier(NormerelHostnameVerifier(customAddr, verifiedInformation.caPem))
        builder.sslSocketFactory(customSocket.getSslSocketFactory(), customSocket.getX509TrustManger())

        builder.addInterceptor(JsonInterceptor())

        if (CloudLogger.Functions.debug) {
            // debug logger to show json body
            builder.addInterceptor(OkHttpLoggingInterceptor.getInterceptor())
        }

        Retrofit.Builder()
                .baseUrl(customEndpoint)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainThreadExecutor)
                .build()
                .create(UserService::class.java)
    }

    /**
     * Configured like portalUserService. loginImp uses it only for a forced login when
     * customEndpoint contains "portal", and then calls forcePortalLogin on it.
     */
    private val forceLoginService by lazy(LazyThreadSafetyMode.NONE) {
        val customSocket = NormerelSslSocketFactory(verifiedInformation)
        val builder = OkHttpClient.Builder()
        builder.connectTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.readTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
        builder.writeTimeout(Constants.CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)

        // socket factory
        builder.sslSocketFactory(customSocket.getSslSocketFactory(), customSocket.getX509TrustManger())

        builder.addInterceptor(JsonInterceptor())

        if (CloudLogger.Functions.debug) {
            // debug logger to show json body
            builder.addInterceptor(OkHttpLoggingInterceptor.getInterceptor())
        }

        Retrofit.Builder()
                .baseUrl(customEndpoint)
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .callbackExecutor(mainThreadExecutor)
                .build()
                .create(UserService::class.java)
    }

    /**
     * Device Apis
     */
    internal lateinit var deviceApiImp: DeviceApi

    /**
     * A saved dns used for device apis
     */
    internal lateinit var apiDns: String

    /**
     * A saved user token data
     */
    internal lateinit var userRefresher: UserTokenRefresher

    /**
     * Storing all device's refresher in hash map
     */
    internal val deviceRefresherMap = HashMap<String, DeviceTokenRefresher>()

    /**
     * Runs once per instance. None of the lazy clients above is built here.
     */
    init {
        CloudLogger.log("UserApi", "INITIALIZED")
    }

    /**
     * Sends the token and appId, and UserGetCallback reports the result. The method returns early
     * in two cases: when no userRefresher is set, reported as FAIL with a null payload, and when
     * the token has expired, where sending waits for refreshToken.
     */
    override fun getProperty(listener: ResponseListener<UserGetData>) {
        // if token is not available
        if (!this::userRefresher.isInitialized) {
            CloudLogger.log("UserApi", "getProperty", "getProperty, not logged in yet")
            listener.onNotify(null, RequestStatus.FAIL, Exception("no available token, not logged in yet"))
            return
        }

        val user = userRefresher

        // if token is expired, refresh and retry
        if (user.isTokenExpired()) {
            // The lambda reruns getProperty, which checks expiry again before sending. Its last
            // expression, the method name, is the lambda's result. In this invocation no request
            // is sent and the listener is not notified.
            user.refreshToken {
                getProperty(listener)
                "getProperty"
            }
            return
        }

        val call = userService.getProperty(
                UserData.Builder()
                        .token(user.token)
                        .appId(appId)
                        .build())

        call.enqueue(UserGetCallback(listener))
    }

    override fun refreshUserToken(userId: String,
                                  refreshToken: String,
                                  listener: ResponseListener<UserTokenData>) {
        // Delegates to the device API, so a login must first have set deviceApiImp. Otherwise the
        // listener is told that no login has happened yet.
        if (!this::deviceApiImp.isInitialized) return notLoggedIn(listener)
        deviceApiImp.refreshUserToken(userId, refreshToken, listener)
    }

    /**
     * Always a normal login, because loginImp receives forceLogin = false.
     */
    override fun login(userId: String, password: String, listener: ResponseListener<LoginData>) {
        loginImp(false, userId, password, listener)
    }

    /**
     * Uses the same refresh-and-rerun pattern as getProperty. The body carries userId, token and
     * appId. LogoutCallback receives this instance, with the listener in two argument positions.
     */
    override fun logout(listener: ResponseListener<ResponseData>) {
        if (!this::userRefresher.isInitialized) return notLoggedIn(listener)
        val user = userRefresher

        // if token is expired, refresh and retry
        if (user.isTokenExpired()) {
            user.refreshToken {
                logout(listener)
                "logout"
            }
            return
        }

        val call = userService.logout(
                UserData.Builder()
                        .userId(user.id)
                        .token(user.token)
                        .appId(appId)
                        .build())

        call.enqueue(LogoutCallback(listener, this, listener))
    }

    /**
     * Needs no login. The body has only userId and appId and no token, so the request is sent at
     * once without touching userRefresher.
     */
    override fun forgetPassword(userId: String, listener: ResponseListener<VerifyData>) {
        val call = userService.forgetPassword(
                UserData.Builder()
                        .userId(userId)
                        .appId(appId)
                        .build())
        call.enqueue(ForgetPasswordCallback(listener))
    }

    /**
     * Sends userId, activityId, pin and appId with no token and no login check.
     * VerifyForgetPasswordCallback wraps the NonResponseListener.
     */
    override fun verifyForgetPassword(userId: String, activityId: String,
                                      pin: String, listener: NonResponseListener) {
        val call = userService.verifyForgetPassword(
                UserData.Builder()
                        .userId(userId)
                        .activityId(activityId)
                        .pin(pin)
                        .appId(appId)
                        .build())

        call.enqueue(VerifyForgetPasswordCallback(listener))
    }

    /**
     * Carries the account's userId, password, role, path, profile and appId with no token. No
     * login check is made before sending.
     */
    override fun register(userId: String, password: String, role: String, path: String,
                          profile: String,
                          listener: ResponseListener<VerifyData>) {

        val call = userService.register(
                UserData.Builder()
                        .userId(userId)
                        .password(password)
                        .role(role)
                        .path(path)
                        .profile(profile)
                        .appId(appId)
                        .build())

        call.enqueue(RegisterCallback(listener))
    }

    override fun verifyRegister(userId: String, activityId: String,
                                pin: String, listener: NonResponseListener) {
        // Goes to userService.verify. The body holds userId, pin, activityId and appId, with no
        // token.
        val call = userService.verify(
                UserData.Builder()
                        .userId(userId)
                        .pin(pin)
                        .activityId(activityId)
                        .appId(appId)
                        .build())

        call.enqueue(VerifyRegisterCallback(listener))
    }

    /**
     * The body has activityId and newPassword but no token or old password, and nothing checks
     * userRefresher first.
     */
    override fun changePassword(userId: String, activityId: String,
                                newPassword: String, listener: NonResponseListener) {
        val call = userService.changePassword(
                UserData.Builder()
                        .userId(userId)
                        .activityId(activityId)
                        .newPassword(newPassword)
                        .appId(appId)
                        .build())

        call.enqueue(ChangePasswordCallback(listener))
    }

    /**
     * Uses the same refresh-and-rerun pattern as getProperty. It sends token, profile and appId,
     * and ResponseDataCallback reports the result.
     */
    override fun setProfile(profile: String, listener: ResponseListener<ResponseData>) {
        if (!this::userRefresher.isInitialized) return notLoggedIn(listener)
        val user = userRefresher

        // if token is expired, refresh and retry
        if (user.isTokenExpired()) {
            user.refreshToken {
                setProfile(profile, listener)
                "setProfile"
            }
            return
        }

        val call = userService.setProfile(
                UserData.Builder()
                        .token(user.token)
                        .profile(profile)
                        .appId(appId)
                        .build())

        call.enqueue(ResponseDataCallback(listener))
    }

    /**
     * Sends both the user id and the token from userRefresher, with appId. DeviceListCallback
     * reports to the listener.
     */
    override fun getDeviceList(listener: ResponseListener<DeviceListData>) {
        if (!this::userRefresher.isInitialized) return notLoggedIn(listener)
        val user = userRefresher

        // if token is expired, refresh and retry
        if (user.isTokenExpired()) {
            user.refreshToken {
                getDeviceList(listener)
                "getDeviceList"
            }
            return
        }

        val call = userService.getDeviceList(
                UserData.Builder()
                        .userId(user.id)
                        .token(user.token)
                        .appId(appId)
                        .build())

        call.enqueue(DeviceListCallback(listener))
    }


    /**
     * vendor and project may be null and go into ProvisioningData as given. The rerun after a
     * refresh passes all five arguments unchanged. ProvisioningData serves both as the request
     * body and as the listener's payload type.
     */
    override fun startProvisioning(model: String, country: String,
                                   vendor: String?, project: String?,
                                   listener: ResponseListener<ProvisioningData>) {
        if (!this::userRefresher.isInitialized) return notLoggedIn(listener)
        val user = userRefresher

        // if token is expired, refresh and retry
        if (user.isTokenExpired()) {
            user.refreshToken {
                startProvisioning(model, country, vendor, project, listener)
                "startProvisioning"
            }
            return
        }

        val call = userService.startProvisioning(
                ProvisioningData(
                        token = user.token,
                        userId = user.id,
                        appId = appId,
                        model = model,
                        country = country,
                        vendor = vendor,
                        project = project
                ))

        call.enqueue(ProvisioningCallback(listener))
    }

    @Throws(IllegalAccessException::class)
    override fun deviceApi(): DeviceApi {
        if (this::deviceApiImp.isInitialized) {
            return deviceApiImp
        }

        throw IllegalAccessException("Device api is not initialized, please login() first.")
    }

    @Throws(IllegalAccessException::class)
    override fun deviceApiDns(): String {
        if (this::apiDns.isInitialized) {
            return this.apiDns
        }

        throw IllegalAccessException("Please login first to retrieve api endpoint.")
    }

    /**
     * Not an override. Its ClipKeyData body carries the user token, deviceId and the given
     * publicKey under clipDumyKey, and has no appId. Expired tokens take the same
     * refresh-and-rerun path.
     */
    fun getClipKey(deviceId: String, publicKey: String,
                   listener: ResponseListener<ClipKeyPairData>) {
        if (!this::userRefresher.isInitialized) return notLoggedIn(listener)
        val user = userRefresher

        // if token is expired, refresh and retry
        if (user.isTokenExpired()) {
            user.refreshToken {
                getClipKey(deviceId, publicKey, listener)
                "getClipKey"
            }
            return
        }

        val call = userService.getClipKeyPair(
                ClipKeyData(
                        userToken = user.token,
                        deviceId = deviceId,
                        clipDumyKey = publicKey
                ))

        call.enqueue(ClipKeyPairCallback(listener))
    }

    /**
     * The body is a DeviceData with the user token as token and deviceId as id.
     * DeleteDeviceCallback also receives this instance and the deviceId, with the listener passed
     * twice.
     */
    override fun deleteDevice(deviceId: String, listener: ResponseListener<ResponseData>) {
        if (!this::userRefresher.isInitialized) return notLoggedIn(listener)
        val user = userRefresher

        // if token is expired, refresh and retry
        if (user.isTokenExpired()) {
            user.refreshToken {
                deleteDevice(deviceId, listener)
                "deleteDevice"
            }
            return
        }

        val call = userService.deleteDevice(
                DeviceData(
                        token = user.token,
                        id = deviceId,
                        appId = appId
                ))

        call.enqueue(DeleteDeviceCallback(listener, this, deviceId, listener))
    }

    /**
     * Has three outcomes. A cached, current device token is reported OK at once. A cached but
     * expired one is reported after refreshToken runs the lambda. An unknown deviceId goes to
     * retrieveDeviceToken, where DeviceTokenListener wraps the String listener so it can take
     * DeviceTokenData results.
     */
    override fun getDeviceToken(deviceId: String, listener: ResponseListener<String>) {
        // The map is a plain HashMap. Reads go through the @Synchronized getDeviceRefresher, so
        // they lock on this instance.
        val deviceRefresher = getDeviceRefresher(deviceId)
        if (deviceRefresher != null) {
            if (deviceRefresher.isTokenExpired()) {
                deviceRefresher.refreshToken {
                    // Unlike the user-token methods, this path does not rerun getDeviceToken. The
                    // lambda notifies directly with OK and reads the refresher's token at the
                    // moment it runs.
                    listener.onNotify(deviceRefresher.token, RequestStatus.OK, null)
                    "getDeviceToken"
                }
                return
            }

            listener.onNotify(deviceRefresher.token, RequestStatus.OK, null)
            return
        }

        // no such device id in memory, ask server for token
        retrieveDeviceToken(deviceId, DeviceTokenListener(listener))
    }

    /********************************************************************************************
    // IMPLEMENTATIONS
    ********************************************************************************************/
    internal fun initDeviceApi(data: LoginData) {
        data.endPoints?.forEach {
            if (it.type == "API") {
                it.url?.let { apiUrl ->
                    apiDns = apiUrl.replace("https://","")
                    deviceApiImp = DeviceApiImp(apiUrl, this)
                }
            }
        }
    }

    /**
     * Uses the same selection as the LoginData overload, with endPoints one level down under data.
     * A null data or null endPoints leaves both fields untouched.
     */
    internal fun initDeviceApi(data: LoginPortalData) {
        data.data?.endPoints?.forEach {
            if (it.type == "API") {
                it.url?.let { apiUrl ->
                    apiDns = apiUrl.replace("https://","")
                    deviceApiImp = DeviceApiImp(apiUrl, this)
                }
            }
        }
    }

    /**
     * Uses the same selection again for NewLoginData.LoginDataExtra, whose endPoints sit at the
     * top level.
     */
    internal fun initDeviceApi(data: NewLoginData.LoginDataExtra) {
        data.endPoints?.forEach {
            if (it.type == "API") {
                it.url?.let { apiUrl ->
                    apiDns = apiUrl.replace("https://","")
                    deviceApiImp = DeviceApiImp(apiUrl, this)
                }
            }
        }
    }

    private fun loginImp(forceLogin: Boolean, userId: String, password: String,
                         listener: ResponseListener<LoginData>) {
        // A single UserData body with userId, password and appId serves every login route below.
        val initData = UserData.Builder()
                .userId(userId)
                .password(password)
                .appId(appId)
                .build()

        // the normerel flavor may go through the portal, other flavors use the user service
        when (verifiedInformation.falvor) {
            "normerel" -> {
                // usePortal is a case-sensitive substring test on the whole customEndpoint, so
                // "portal" anywhere in the host or path counts. For example, such a customEndpoint
                // with forceLogin false picks portalService and calls login on it.
                val usePortal = customEndpoint.contains("portal")
                val callApi = when {
                    usePortal -> {
                        when {
                            forceLogin -> {
                                this.forceLoginService
                            }
                            else -> {
                                this.portalService
                            }
                        }
                    }
                    else -> {
                        this.userService
                    }
                }

                // Force login on the portal calls forcePortalLogin on forceLoginService. Force
                // login off the portal calls forceLogin on userService. Otherwise login is called
                // on the service picked above. All three report through LoginLoggingCallback.
                when (forceLogin) {
                    // The first else belongs to if (usePortal), not to the when; the second else
                    // is the when branch for forceLogin false. LoginLoggingCallback receives this
                    // instance plus the userId and password as given.
                    true -> if (usePortal) callApi.forcePortalLogin(initData).enqueue(LoginLoggingCallback(listener, this, userId, password))
                    else callApi.forceLogin(initData).enqueue(LoginLoggingCallback(listener, this, userId, password))
                    else -> callApi.login(initData).enqueue(LoginLoggingCallback(listener, this, userId, password))
                }
            }
            else -> {
                // Flavors other than "normerel" always use userService and report through
                // LoginCallback.
                if (forceLogin)
                    // LoginCallback receives the same listener, instance, userId and password that
                    // LoginLoggingCallback gets in the normerel branch.
                    this.userService.forceLogin(initData).enqueue(LoginCallback(listener, this, userId, password))
                else
                    this.userService.login(initData).enqueue(LoginCallback(listener, this, userId, password))
            }
        }
    }

    /**
     * Called only from getDeviceToken, and only when deviceRefresherMap has no entry for deviceId.
     * When userRefresher is unset, notLoggedIn reports FAIL to the wrapped listener.
     */
    private fun retrieveDeviceToken(deviceId: String, listener: ResponseListener<DeviceTokenData>) {

        // Refreshes the user token first if it has expired.
        if (!this::userRefresher.isInitialized) return notLoggedIn(listener)

        // if token is expired, refresh and retry
        if (userRefresher.isTokenExpired()) {
            // The rerun keeps the same deviceId and the same wrapped listener.
            userRefresher.refreshToken {
                retrieveDeviceToken(deviceId, listener)
                "retrieveDeviceToken"
            }
            return
        }
        // userRefresher.token is read after the expiry check, so the request carries the current
        // user token. RetrieveDeviceTokenCallback also receives this instance and deviceId.
        val call =  userService.retrieveDeviceToken(DeviceTokenData(
                userToken = userRefresher.token,
                deviceId = deviceId,
                appId = appId
        ))

        call.enqueue(RetrieveDeviceTokenCallback(listener, this, deviceId))
    }

    /**
     * The shared failure reply sends a null payload, RequestStatus.FAIL and an exception with a
     * fixed message. The star projection lets it serve listeners of any payload type, since only
     * null is passed.
     */
    private fun notLoggedIn(listener: ResponseListener<*>) =
            listener.onNotify(null, RequestStatus.FAIL, Exception("no available token, not logged in yet"))

    /**
     * Locks on this UserApiImp instance. It returns null when deviceId has no refresher, which
     * sends getDeviceToken down the server path.
     */
    @Synchronized
    private fun getDeviceRefresher(deviceId: String): DeviceTokenRefresher? {
        return deviceRefresherMap[deviceId]
    }

    /********************************************************************************************
    // HTTPS CLIENT CUSTOMIZATIONS
    ********************************************************************************************/
    private companion object Constants {
        /**
         * 20 * 1000 = 20000 ms applies to connect, read and write on clientBuilder,
         * portalUserService, portalService and forceLoginService. gsUserService uses its own 30000
         * ms.
         */
        const val CONNECTION_TIMEOUT : Long = 20 * 1000
    }
}

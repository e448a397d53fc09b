/*
 * Implements the device API on top of a lazily built Retrofit DeviceService. Every operation
 * except refreshUserToken first asks userApiImp for a device token. The token listener, either a
 * per-operation retriever class or an inline object, then fills the request, enqueues it and turns
 * the reply into one listener call keyed by the device id. The retriever classes reach back into
 * deviceService, so they need this instance. Replies arrive through mainThreadExecutor.
 */
package com.normerel.cloud.tsc.device

import com.normerel.cloud.mainThreadExecutor
import com.normerel.cloud.CloudLogger
import com.normerel.cloud.interceptor.JsonInterceptor
import com.normerel.cloud.interceptor.OkHttpLoggingInterceptor
import com.normerel.cloud.tsc.NewResponseData
import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.device.data.ClipListData
import com.normerel.cloud.tsc.device.data.ConfigurationData
import com.normerel.cloud.tsc.device.data.ConfigurationGetData
import com.normerel.cloud.tsc.device.data.InformationGetData
import com.normerel.cloud.tsc.device.internal.DeviceService
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener1
import com.normerel.cloud.tsc.user.UserApiImp
import com.normerel.cloud.tsc.user.data.UserTokenData
import com.normerel.cloud.tsc.utils.TscPreconditions
import com.normerel.cloud.tsc.verify.NormerelHostnameVerifier
import com.normerel.cloud.tsc.verify.NormerelSslSocketFactory
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal class DeviceApiImp(endpoint: String, private val userApiImp: UserApiImp) : DeviceApi{
    private companion object Constants {
        /**
         * Timeouts are in milliseconds: 30 s for connect and read, 20 s for write.
         */
        private const val CONNECTION_TIMEOUT = 30000L
        private const val READ_TIMEOUT = 30000L
        private const val WRITE_TIMEOUT = 20000L
    }
    init {
        CloudLogger.log("DeviceApi", "INITIALIZED")
    }

    /**
     * Built on first access, not at construction. LazyThreadSafetyMode.NONE adds no locking, so
     * first use from two threads at once could build it twice. verifiedInformation and endpoint
     * are read only here, so later changes to them do not reach an existing service.
     */
    internal val deviceService: DeviceService by lazy( LazyThreadSafetyMode.NONE ){
        val sslFactories = NormerelSslSocketFactory(userApiImp.verifiedInformation)
        val builder = OkHttpClient.Builder().apply {
            connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
            readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
            writeTimeout(WRITE_TIMEOUT, TimeUnit.MILLISECONDS)
            // Host checks are tied to the endpoint and to the CA PEM held in verifiedInformation.
            hostnameVerifier(NormerelHostnameVerifier(endpoint, userApiImp.verifiedInformation.caPem))
            sslSocketFactory(sslFactories.getSslSocketFactory(), sslFactories.getX509TrustManger())
            // Application interceptors run in the order they are added, so the JSON interceptor
            // sees each request before the debug logger does.
            addInterceptor(JsonInterceptor())
            if (CloudLogger.debug) {
                addInterceptor(OkHttpLoggingInterceptor.getInterceptor())
            }
        }
        return@lazy Retrofit.Builder().apply {
            baseUrl(endpoint)
            client(builder.build())
            addConverterFactory(GsonConverterFactory.create())
            // Retrofit runs every Callback through this executor, so listener calls in this
            // package happen wherever mainThreadExecutor runs them.
            callbackExecutor(mainThreadExecutor)
        }.build().create(DeviceService::class.java)
    }

    /**
     * The caller's builder only receives the token and is built inside the token callback. Changes
     * made to it before the token arrives are therefore included in the request.
     */
    override fun setConfiguration(
        builder: ConfigurationData.Builder,
        listener: ResponseListener1<String, ResponseData>
    ){
        // id is read now, before the token arrives, and names the device in every notification.
        val id = builder.id
        val tokenListener = object : ResponseListener<String> {
            override fun onNotify(token: String?, requestStatus: RequestStatus, e: Exception?) {
                if (token != null) {
                    builder.token(token)
                    deviceService.setConfiguration(builder.build()).enqueue(object : Callback<ResponseData>{
                        override fun onResponse(
                            call: Call<ResponseData>,
                            response: Response<ResponseData>
                        ) {
                            // The explicit return is needed because no else separates this branch
                            // from the body handling.
                            if (response.code() >= 500){
                                listener.onNotify(id,null,RequestStatus.IO_EXCEPTION,Exception("unknown"))
                                return
                            }
                            response.body()?.let {
                                val status = RequestStatus.fromValue(it.status)
                                // As in the callback classes, return@let falls through to the
                                // fallback for an unmapped status, while the return below ends
                                // onResponse.
                                if (status == null) return@let
                                listener.onNotify(id, it, status,
                                    TscPreconditions.checkException(it.reason))
                                return
                            }
                            listener.onNotify(id,null,RequestStatus.IO_EXCEPTION,Exception("unknown"))
                        }

                        override fun onFailure(call: Call<ResponseData>, t: Throwable) {
                            listener.onNotify(id,null,RequestStatus.IO_EXCEPTION,Exception(t))
                        }
                    })
                }else {
                    listener.onNotify(id,
                        null,
                        RequestStatus.IO_EXCEPTION,
                        Exception("Can't retrieve device token for device: $id"))
                }
            }
        }
        userApiImp.getDeviceToken(id, tokenListener)
    }

    /**
     * Sends the id and refresh token directly, with no device-token lookup. There is no 500 check,
     * so every unsuccessful reply goes through the errorBody branch.
     */
    override fun refreshUserToken(id: String, refreshToken: String, listener: ResponseListener<UserTokenData>) {
        deviceService.refreshToken(UserTokenData(id, refreshToken))
            .enqueue(object : Callback<UserTokenData>{
                override fun onResponse(
                    call: Call<UserTokenData>,
                    response: Response<UserTokenData>
                ) {
                    response.body()?.let {
                        val status = RequestStatus.fromValue(it.status)
                        // OK delivers the body with no exception. Any other status delivers the
                        // body together with an exception built from reason.
                        if (status == RequestStatus.OK) {
                            listener.onNotify(it, status, null)
                        }else if (it != null){
                            listener.onNotify(it, status, Exception(it.reason))
                        }else{
                            listener.onNotify(null, status, Exception("Unknown reason while refresh token"))
                        }
                        return
                    }
                    // Non-2xx replies leave body() null, so the error JSON is parsed here as
                    // NewResponseData, and its reasons go to TscPreconditions.checkException.
                    response.errorBody()?.let {
                        try {
                            val gson = GsonBuilder().create()
                            // string() consumes the error stream. Any read or parse exception
                            // lands in the catch and becomes IO_EXCEPTION.
                            val data: NewResponseData = gson.fromJson(it.string(), NewResponseData::class.java)
                            val status = RequestStatus.fromValue(data.status)
                            listener.onNotify(null, status, TscPreconditions.checkException(data.reasons))
                            return
                        }catch (e : Exception){
                            listener.onNotify(null,RequestStatus.IO_EXCEPTION,Exception("unknown"))
                            return
                        }
                    }
                    // Reached only when both body and errorBody are null.
                    listener.onNotify(null,RequestStatus.IO_EXCEPTION,Exception("unknown"))
                }

                override fun onFailure(call: Call<UserTokenData>, t: Throwable) {
                    listener.onNotify(null,RequestStatus.IO_EXCEPTION,Exception(t))
                }
            })
    }

    /**
     * This and each later operation only start the token lookup. The retriever passed in sends the
     * request and reports to the listener.
     */
    override fun getInformation(id: String, listener: ResponseListener1<String, InformationGetData>) {
        userApiImp.getDeviceToken(id, InformationRetriever(id, listener, this))
    }

    override fun reboot(id: String, listener: ResponseListener1<String, ResponseData>) {
        userApiImp.getDeviceToken(id, RebootRetriever(id, listener, this))
    }

    override fun recordClip(id: String, channel: String, listener: ResponseListener1<String, ResponseData>){
        userApiImp.getDeviceToken(id, RecordClipRetriever(channel, id, listener, this))
    }

    override fun getClipList(
        id: String,
        channel: String,
        offset: Int?,
        limit: Int?,
        listener: ResponseListener1<String, ClipListData>
    ) {
        // Arguments follow the retriever's constructor order, with limit before listener and
        // offset after it.
        userApiImp.getDeviceToken(id, ClipListRetriever(channel, id, limit, listener, offset, this))
    }

    override fun deleteClips(id: String, clipIds: List<String>, listener: ResponseListener1<String, ResponseData>){
        userApiImp.getDeviceToken(id, DeleteClipsRetriever(clipIds, id, listener, this))
    }

    override fun getConfiguration(id: String, listener: ResponseListener1<String, ConfigurationGetData>){
        userApiImp.getDeviceToken(id, ConfigurationRetriever(id, listener, this))
    }

}

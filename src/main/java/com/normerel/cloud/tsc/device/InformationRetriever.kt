/*
 * Acts as the token listener for an information request. On a token it enqueues getInformation
 * with an InformationCallback, so the caller's listener is answered by that callback. Otherwise it
 * answers the caller directly.
 */
package com.normerel.cloud.tsc.device

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.device.data.DeviceData
import com.normerel.cloud.tsc.device.data.InformationGetData
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener1

/**
 * Sends getInformation once the device token arrives. Only the token and id are set.
 */
internal class InformationRetriever(
    private val id: String,
    private val listener: ResponseListener1<String, InformationGetData>,
    private val deviceApi: DeviceApiImp
) : ResponseListener<String> {
    /**
     * Only a non-null token counts; the lookup's status and exception are not read.
     */
    override fun onNotify(response: String?, requestStatus: RequestStatus, exception: Exception?) {
        if (response != null) {
            deviceApi.deviceService.getInformation(
                DeviceData(
                    token = response,
                    id = id
                )
            ).enqueue(InformationCallback(listener, id))
        } else {
            // The reported message is built from the id alone, not from the lookup's exception.
            listener.onNotify(id, null, RequestStatus.IO_EXCEPTION, Exception("Can't retrieve device token for device: $id"))
        }
    }
}

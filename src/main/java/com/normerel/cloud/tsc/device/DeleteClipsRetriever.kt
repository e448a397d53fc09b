/*
 * Once a device token arrives, sends deleteClips with the given clip ids and routes the reply
 * through a DeleteClipsCallback. Without a token, the listener gets IO_EXCEPTION immediately.
 */
package com.normerel.cloud.tsc.device

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.device.data.DeleteClipsData
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener1

/**
 * clipIds is forwarded unchanged; an empty list is still sent.
 */
internal class DeleteClipsRetriever(
    private val clipIds: List<String>,
    private val id: String,
    private val listener: ResponseListener1<String, ResponseData>,
    private val deviceApi: DeviceApiImp
) : ResponseListener<String> {
    /**
     * The decision rests solely on a non-null token.
     */
    override fun onNotify(response: String?, requestStatus: RequestStatus, exception: Exception?) {
        if (response != null) {
            deviceApi.deviceService.deleteClips(
                DeleteClipsData(
                    token = response,
                    id = id,
                    clipIds = clipIds
                )
            ).enqueue(DeleteClipsCallback(listener, id))
        } else {
            // The message identifies the device; the lookup's exception is dropped.
            listener.onNotify(id, null, RequestStatus.IO_EXCEPTION, Exception("Can't retrieve device token for device: $id"))
        }
    }
}

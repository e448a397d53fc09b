/*
 * Bridges the device-token lookup to the clip-list request. The retriever is itself the token
 * listener: when a token arrives it enqueues getClipList with a ClipListCallback, which answers
 * the caller's listener. Each path ends in one call to that listener.
 */
package com.normerel.cloud.tsc.device

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.device.data.ClipListData
import com.normerel.cloud.tsc.device.data.DeviceData
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener1

/**
 * Sends getClipList once the device token arrives. Null offset and limit are sent as null.
 */
internal class ClipListRetriever(
    private val channel: String,
    private val id: String,
    private val limit: Int?,
    private val listener: ResponseListener1<String, ClipListData>,
    private val offset: Int?,
    private val deviceApi: DeviceApiImp
) : ResponseListener<String> {
    /**
     * The branch depends only on whether a token came back. The lookup's own status and exception
     * are not consulted.
     */
    override fun onNotify(response: String?, requestStatus: RequestStatus, exception: Exception?) {
        if (response != null) {
            deviceApi.deviceService.getClipList(
                DeviceData(
                    token = response,
                    id = id,
                    offset = offset,
                    limit = limit,
                    channel = channel
                )
            ).enqueue(ClipListCallback(listener, id))
        } else {
            // The lookup's exception is not passed on; the message names the device instead.
            listener.onNotify(id, null, RequestStatus.IO_EXCEPTION, Exception("Can't retrieve device token for device: $id"))
        }
    }
}

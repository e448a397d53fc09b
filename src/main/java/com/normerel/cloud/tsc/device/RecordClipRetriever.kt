/*
 * Listens for the device token, then sends notifyDevice with watchDog "start_recording" on the
 * requested channel. The reply is handled by a RecordClipCallback. A null token is reported
 * straight away as IO_EXCEPTION.
 */
package com.normerel.cloud.tsc.device

import com.normerel.cloud.tsc.RequestStatus
import com.normerel.cloud.tsc.ResponseData
import com.normerel.cloud.tsc.device.data.NotifyCameraData
import com.normerel.cloud.tsc.listeners.ResponseListener
import com.normerel.cloud.tsc.listeners.ResponseListener1

internal class RecordClipRetriever(
    private val channel: String,
    private val id: String,
    private val listener: ResponseListener1<String, ResponseData>,
    private val deviceApi: DeviceApiImp
) : ResponseListener<String> {
    override fun onNotify(response: String?, requestStatus: RequestStatus, exception: Exception?) {
        if (response != null) {
            // This is the same endpoint the reboot flow uses. Only the channel and watchDog values
            // differ, and the id travels as uuid.
            deviceApi.deviceService.notifyDevice(
                NotifyCameraData(
                    token = response,
                    uuid = id,
                    channel = channel,
                    watchDog = "start_recording"
                )
            ).enqueue(RecordClipCallback(listener, id))
        } else {
            // The lookup's exception is dropped in favour of a message naming the device.
            listener.onNotify(id, null, RequestStatus.IO_EXCEPTION, Exception("Can't retrieve device token for device: $id"))
        }
    }
}

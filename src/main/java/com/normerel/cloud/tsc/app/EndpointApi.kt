package com.normerel.cloud.tsc.app

import com.normerel.cloud.tsc.app.data.EndpointData
import com.normerel.cloud.tsc.listeners.ResponseListener

/**
 * Asks the config server for the table of user and portal servers per environment.
 */
interface EndpointApi {
    fun getEndpoint(listener: ResponseListener<in EndpointData>)
}

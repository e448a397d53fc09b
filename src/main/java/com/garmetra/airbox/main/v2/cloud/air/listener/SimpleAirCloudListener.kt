/*
 * Combines the history listener and the typed cloud listener into one interface.
 */
package com.garmetra.airbox.main.v2.cloud.air.listener

interface SimpleAirCloudListener<T> : IAirCloudHistoryListener, IAirCloudListener<T> {

}

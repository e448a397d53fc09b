/*
 * Builds a "set" request carrying a device's latitude, longitude and fuzzy flag, and sends it to
 * that device through the receiver's customCGI call. The secondary constructor stores the device
 * and coordinates. execute wraps a LocationData in GsonHelper's envelope, keyed by the device MAC.
 * It then picks the target DUID from the login state, logs the payload and dispatches it.
 * getCommandName reports the same code that execute sends.
 */
package com.garmetra.airbox.main.v2.device.command.custom

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.GarmetraCommand
import com.garmetra.airbox.main.v2.device.data.LocationData
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils

class SetLocationCommand(baseReceiver: AirBoxReceiver?, private val specificCode: Int) : GarmetraCommand<AirBoxReceiver?>(baseReceiver) {

    private var dataSet: DeviceDataSet? = null

    private var lat: String? = null
    private var lon: String? = null
    private var fuzzyEnabled = 0

    /**
     * Delegates with specificCode 0, so commands built here send and report code 7.
     */
    constructor(baseReceiver: AirBoxReceiver?, dataSet: DeviceDataSet?, lat: String?, lon: String?, fuzzyEnabled: Int) : this(baseReceiver, 0) {

        this.dataSet = dataSet
        this.lat = lat
        this.lon = lon
        this.fuzzyEnabled = fuzzyEnabled
    }

    override fun execute() {
        // Counts every attempt, as SetNameCommand does; the presenter's retry cap reads it.
        ++commandExecutedTime
        // execute needs dataSet, which only the secondary constructor sets; with the primary
        // constructor it stays null and the !! throws.
        var payload = GsonHelper.createGarmetraJson(
                dataSet!!.mac, "set",
                LocationData(lat, lon, fuzzyEnabled)
        )

        var duid: String?

        // Logged-in users reach the device through its favourite entry, otherwise through the stored DUID
        duid =
                if (KeyStoreUtils.getInstance(AirBoxApplication.Companion.getAirBoxApplicationContext()).isLogin) {
                    // When no favourite entry matches, duid becomes null and is still passed on to
                    // customCGI.
                    receiver!!.lifeService.getFavoriteData(dataSet!!.deviceID!!)?.deviceID

                } else {
                    dataSet!!.dataBaseData!!.strDUID;
                }



        MyLog.e("Location", "JOB_SET_DEVICE_LOCATION =$payload")
        // The offset 7 must stay equal to the one in getCommandName.
        receiver!!.customCGI(duid, specificCode + 7, payload)

    }

    override fun getCommandName(): Any? {
        return specificCode + 7
    }

    override fun toString(): String {
        return "Set location"
    }


}

/*
 * Builds a "set" request carrying a new device name and sends it through the receiver's customCGI
 * call. It follows the same flow as setting a location: the secondary constructor stores the
 * device and name, and execute wraps a NameData in GsonHelper's envelope, keyed by the MAC. The
 * target DUID is then chosen from the login state, and the request goes out under specificCode +
 * 6.
 */
package com.garmetra.airbox.main.v2.device.command.custom

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.GarmetraCommand
import com.garmetra.airbox.main.v2.device.data.NameData
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils

class SetNameCommand(baseReceiver: AirBoxReceiver?, private val specificCode: Int) : GarmetraCommand<AirBoxReceiver?>(baseReceiver) {

    private var dataSet: DeviceDataSet? = null
    private var newName: String? = null

    /**
     * Delegates with specificCode 0, so commands built here send and report code 6.
     */
    constructor(
            baseReceiver: AirBoxReceiver?, dataSet: DeviceDataSet?, newName: String?, maxNameLength: Int)
: this(baseReceiver, 0) {

        this.dataSet = dataSet
        this.newName = newName
    }

    override fun execute() {
        ++commandExecutedTime
        val payload = GsonHelper.createGarmetraJson(
                dataSet!!.mac, "set", NameData(
                    newName!!
                )
        )

        var duid: String?

        // Logged-in users reach the device through its favourite entry, otherwise through the stored DUID
        duid =
            if (KeyStoreUtils.getInstance(AirBoxApplication.Companion.getAirBoxApplicationContext()).isLogin) {
                receiver!!.lifeService.getFavoriteData(dataSet!!.deviceID!!)?.deviceID

            } else {
                dataSet!!.dataBaseData!!.strDUID;
            }



        receiver!!.customCGI(duid, specificCode + 6, payload)
    }

    override fun getCommandName(): Any? {
        return specificCode + 6
    }

    override fun toString(): String {
        return "Set name"
    }
}

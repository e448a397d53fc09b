/*
 * Sends a reboot request to one device through the receiver's customCGI call. The JSON payload is
 * built first from an empty RebootData with action "do", and then the target ID is picked by login
 * state. The code passed to customCGI is specificCode + 8, the same value getCommandName returns.
 */
package com.garmetra.airbox.main.v2.device.command.custom

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.GarmetraCommand
import com.garmetra.airbox.main.v2.device.data.RebootData
import com.garmetra.airbox.main.v2.userlogin.data.UserFavData
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils

class DoRebootCommand: GarmetraCommand<AirBoxReceiver> {
    private var dataSet: DeviceDataSet? = null
    private val specificCode: Int

    constructor(baseReceiver: AirBoxReceiver?, specificCode: Int) : super(baseReceiver) {
        this.specificCode = specificCode
    }

    /**
     * Uses specificCode 0, so both the CGI code and the command name are 8.
     */
    constructor(baseReceiver: AirBoxReceiver?, dataSet: DeviceDataSet?) : this(baseReceiver, 0) {
        this.dataSet = dataSet
    }

    override fun execute() {
        val rebootData = RebootData()
        // The payload is keyed by the device MAC, as LoginCommand does, even when the target ID below
        // comes from the favorite entry.
        val garmetraJson = GsonHelper.createGarmetraJson(dataSet!!.mac,"do",rebootData)

        val deviceID: String?


        deviceID =
            if (KeyStoreUtils.getInstance(AirBoxApplication.getAirBoxApplicationContext()).isLogin()) {
                val userFavData: UserFavData? = receiver!!.lifeService.getFavoriteData(dataSet!!.deviceID!!)
                // With a login but no favorite entry, deviceID is null and customCGI is still
                // called with it.
                userFavData?.deviceID
            } else {
                // Without a login, a missing dataBaseData throws here before customCGI runs.
                val dataBaseData = dataSet!!.dataBaseData!!
                dataBaseData.strDUID
            }

        receiver!!.customCGI(deviceID, specificCode + 8, garmetraJson)
    }

    override fun getCommandName(): Int {
        return specificCode + 8
    }

    override fun toString(): String {
        return "Reboot"
    }
}

/*
 * Disconnects one device through the receiver, picking the device ID by login state. When logged
 * in, it uses the favorite entry's deviceID; otherwise it uses the stored database record's
 * strDUID. Unlike the connect and login commands, it does not raise commandExecutedTime.
 */
package com.garmetra.airbox.main.v2.device.command.custom

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.GarmetraCommand
import com.garmetra.airbox.main.v2.userlogin.data.UserFavData
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils

class DisconnectCommand: GarmetraCommand<AirBoxReceiver> {
    private var dataSet: DeviceDataSet? = null
    private val specificCode: Int

    constructor(baseReceiver: AirBoxReceiver?, specificCode: Int) : super(baseReceiver) {
        this.specificCode = specificCode
    }

    constructor(baseReceiver: AirBoxReceiver?, dataSet: DeviceDataSet?) : this(baseReceiver, 0) {
        this.dataSet = dataSet
    }

    override fun execute() {
        var deviceID: String?
        deviceID = if (KeyStoreUtils.getInstance(AirBoxApplication.getAirBoxApplicationContext()).isLogin()) {
            var userFavData: UserFavData? = receiver!!.lifeService.getFavoriteData(dataSet!!.deviceID!!)
            if(userFavData != null) userFavData.deviceID
            else null
        } else {
            dataSet!!.dataBaseData!!.strDUID
        }

        // deviceID!! throws when the logged-in path finds no favorite entry or the entry has a
        // null deviceID, so disConnect is reached only with a non-null ID.
        receiver!!.disConnect(deviceID!!)
    }

    override fun getCommandName(): Any {
        return specificCode + 3
    }

    override fun toString(): String {
        return "Disconnect"
    }
}

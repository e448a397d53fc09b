/*
 * Requests device status through the receiver's customCGI call. An empty DeviceInfoData is wrapped
 * with action "get" and the dataset's MAC, then sent to a device ID chosen by login state. The
 * code passed to customCGI, specificCode + 5, matches getCommandName, and the three-argument
 * constructor lets a caller shift both together.
 */
package com.garmetra.airbox.main.v2.device.command.custom

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.GarmetraCommand
import com.garmetra.airbox.main.v2.device.data.DeviceInfoData
import com.garmetra.airbox.main.v2.userlogin.data.UserFavData
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils

class GetDeviceStatusCommand: GarmetraCommand<AirBoxReceiver> {
    private var dataSet: DeviceDataSet? = null
    private val specificCode: Int

    constructor(baseReceiver: AirBoxReceiver?, specificCode: Int) : super(baseReceiver) {
        this.specificCode = specificCode
    }

    constructor(baseReceiver: AirBoxReceiver?, dataSet: DeviceDataSet?) : this(baseReceiver, 0) {
        this.dataSet = dataSet
    }

    constructor(baseReceiver: AirBoxReceiver?, dataSet: DeviceDataSet?, specificCode: Int) : this(baseReceiver, specificCode) {
        this.dataSet = dataSet
    }

    override fun execute() {
        val getDeviceStatus = DeviceInfoData()
        // The payload uses dataSet.mac as is, with no fallback to the device ID like the one
        // ConnectCommand applies.
        val garmetraJson = GsonHelper.createGarmetraJson(dataSet!!.mac,"get",getDeviceStatus)

        val deviceID: String?

        deviceID =
            if (KeyStoreUtils.getInstance(AirBoxApplication.getAirBoxApplicationContext()).isLogin()) {
                val userFavData: UserFavData? = receiver!!.lifeService.getFavoriteData(dataSet!!.deviceID!!)
                // A missing favorite entry yields a null deviceID, which customCGI receives
                // unchanged.
                userFavData?.deviceID
            } else {
                val dataBaseData = dataSet!!.dataBaseData!!
                dataBaseData.strDUID
            }

        receiver!!.customCGI(deviceID, specificCode + 5, garmetraJson)
    }

    override fun getCommandName(): Int {
        // Example: the dataSet-only constructor sets specificCode 0, giving 5; passing 10 through
        // the three-argument constructor gives 15.
        return specificCode + 5
    }

    override fun toString(): String {
        return "Get device status"
    }
}

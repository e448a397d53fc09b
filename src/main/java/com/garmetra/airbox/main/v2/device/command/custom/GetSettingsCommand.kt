/*
 * Fetches device settings by sending a login that carries a "get" SettingData payload, rather than
 * a CGI call. When logged in, credentials come from the favorite entry with user "admin";
 * otherwise they come from the stored database record. Every login field is forced non-null with
 * !!, so a missing value throws before the receiver is called.
 */
package com.garmetra.airbox.main.v2.device.command.custom

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.GarmetraCommand
import com.garmetra.airbox.main.v2.device.data.SettingData
import com.garmetra.airbox.main.v2.userlogin.data.UserFavData
import com.garmetra.airbox.main.v2.utils.GsonHelper
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils

class GetSettingsCommand: GarmetraCommand<AirBoxReceiver> {
    private var dataSet: DeviceDataSet? = null

    constructor(baseReceiver: AirBoxReceiver?, dataSet: DeviceDataSet?) : this(baseReceiver, 0) {
        this.dataSet = dataSet
    }

    /**
     * The specificCode argument is not stored, since this class keeps no such field and
     * getCommandName does not depend on it.
     */
    constructor(baseReceiver: AirBoxReceiver?, specificCode: Int) : super(baseReceiver)

    override fun execute() {
        // Counted like the other logins, so the presenters' retry limit ends.
        commandExecutedTime++
        val settingData = SettingData()
        val garmetraJson = GsonHelper.createGarmetraJson(dataSet!!.mac,"get",settingData)

        if (KeyStoreUtils.getInstance(AirBoxApplication.getAirBoxApplicationContext()).isLogin()) {
            var userFavData: UserFavData? = receiver!!.lifeService.getFavoriteData(dataSet!!.deviceID!!)
            // If the favorite entry is missing, the method returns without logging or sending
            // anything.
            if(userFavData != null){
                MyLog.e("123", "GetSettingsCommand jsonData=$garmetraJson")
                // The login ID here is the favorite entry's deviceID, whereas LoginCommand uses
                // the dataset's deviceID.
                receiver!!.login(userFavData.deviceID!!, "admin", userFavData.pwd!!, garmetraJson)
            }
        } else {
            val loginData = dataSet!!.dataBaseData!!
            receiver!!.login(loginData.strDUID!!, loginData.strUsername!!, loginData.strPassword!!, garmetraJson)
        }
    }

    override fun getCommandName(): Int {
        // Returns the constant 4 whatever the constructor arguments were.
        return 2+2
    }

    override fun toString(): String {
        return "Get settings"
    }
}

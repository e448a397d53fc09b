/*
 * Logs in to one device through the receiver, sending a "get" LoginData payload built by DataMaker
 * along with the credentials. When the keystore reports a login, it uses the dataset's deviceID
 * with user "admin" and the favorite entry's password. Otherwise every login field comes from the
 * stored database record. commandExecutedTime rises at the start of each execute, before any null
 * check can throw.
 */
package com.garmetra.airbox.main.v2.device.command.custom

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.main.apmode.data.DataMaker
import com.garmetra.airbox.main.apmode.data.LoginData
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.GarmetraCommand
import com.garmetra.airbox.main.v2.userlogin.data.UserFavData
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils

class LoginCommand: GarmetraCommand<AirBoxReceiver> {
    private val TAG = "LoginCommand"
    private var dataSet: DeviceDataSet? = null
    private val specificCode: Int

    constructor(baseReceiver: AirBoxReceiver?, specificCode: Int) : super(baseReceiver) {
        this.specificCode = specificCode
    }

    constructor(baseReceiver: AirBoxReceiver?, dataSet: DeviceDataSet?) : this(baseReceiver, 0) {
        this.dataSet = dataSet
    }

    /**
     * The three-argument form lets the caller offset the command name, while the two-argument
     * dataSet form fixes specificCode at 0.
     */
    constructor(baseReceiver: AirBoxReceiver?, dataSet: DeviceDataSet?, specificCode: Int) : this(baseReceiver, specificCode) {
        this.dataSet = dataSet
    }

    override fun execute() {
        commandExecutedTime++
        val loginData = LoginData()
        // The payload is keyed by dataSet.mac as is, with vendor "GARMETRA". There is no fallback to
        // the device ID here.
        val jsonData = DataMaker.create("GARMETRA",dataSet!!.mac,"get", loginData)
        if (KeyStoreUtils.getInstance(AirBoxApplication.getAirBoxApplicationContext()).isLogin()) {
            var userFavData: UserFavData? = receiver!!.lifeService.getFavoriteData(dataSet!!.deviceID!!)
            if(userFavData != null){
                // The favorite entry supplies only the password here, and pwd!! throws if the
                // entry has none.
                receiver!!.login(dataSet!!.deviceID!!, "admin", userFavData.pwd!!, jsonData)
            }else{
                MyLog.e(TAG, "no this device in favorite list")
            }
        } else {
            val connectDataBaseLoginData = dataSet!!.dataBaseData!!
            receiver!!.login(connectDataBaseLoginData.strDUID!!, connectDataBaseLoginData.strUsername!!, connectDataBaseLoginData.strPassword!!, jsonData)
        }
    }

    override fun getCommandName(): Any? {
        // Example: specificCode 0 returns 2.
        return specificCode + 2
    }

    override fun toString(): String {
        return "Login"
    }
}

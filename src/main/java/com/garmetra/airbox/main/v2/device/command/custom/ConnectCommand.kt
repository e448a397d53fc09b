/*
 * Sends a connect request for one device through the receiver's connect call. When the keystore
 * reports a login, it reads the receiver's favorite entry for the dataset's deviceID, fixes the
 * user to "admin", and prefers a 12-character MAC. Otherwise it takes the DUID, MAC, user name and
 * password from the dataset's stored database record. Each execute call raises commandExecutedTime
 * first, even if no connect is then sent.
 */
package com.garmetra.airbox.main.v2.device.command.custom

import com.garmetra.airbox.AirBoxApplication
import com.garmetra.airbox.main.v2.dataset.DeviceDataSet
import com.garmetra.airbox.main.v2.device.command.AirBoxReceiver
import com.garmetra.airbox.main.v2.device.command.GarmetraCommand
import com.garmetra.airbox.main.v2.userlogin.data.UserFavData
import com.garmetra.airbox.tools.MyLog
import com.garmetra.airbox.tools.keystore.cipher.KeyStoreUtils

class ConnectCommand: GarmetraCommand<AirBoxReceiver> {
    private val TAG = "ConnectCommand"
    /**
     * Only the dataSet constructors set this, and execute dereferences it with !!, so execute
     * requires a non-null value.
     */
    private var dataSet: DeviceDataSet? = null
    private val specificCode: Int

    constructor(baseReceiver: AirBoxReceiver?, specificCode: Int) : super(baseReceiver) {
        this.specificCode = specificCode
    }

    /**
     * Delegates with specificCode 0, so getCommandName returns 1 for commands built this way.
     */
    constructor(baseReceiver: AirBoxReceiver?, dataSet: DeviceDataSet?) : this(baseReceiver, 0) {
        this.dataSet = dataSet
    }

    constructor(baseReceiver: AirBoxReceiver?, dataSet: DeviceDataSet?, specificCode: Int) : this(baseReceiver, specificCode) {
        this.dataSet = dataSet
    }

    override fun execute() {
        commandExecutedTime++
        if (KeyStoreUtils.getInstance(AirBoxApplication.getAirBoxApplicationContext()).isLogin()) {
            // The favorite lookup is keyed by dataSet.deviceID, which must be non-null here.
            var userFavData: UserFavData? = receiver!!.lifeService.getFavoriteData(dataSet!!.deviceID!!)
            if(userFavData != null){
                var connectDataBaseDataMac = dataSet!!.mac
                // Fall back to the device ID when it looks like a MAC address
                if(connectDataBaseDataMac == null || connectDataBaseDataMac.length != 12){
                    // Example: a null or 10-character mac with a 12-character deviceID sends the
                    // deviceID as the MAC; with a shorter deviceID the original mac, even null, is
                    // passed unchanged.
                    if(dataSet!!.deviceID!!.length == 12){
                        connectDataBaseDataMac = dataSet!!.deviceID
                    }
                }
                MyLog.e("yoyo", "connect"
                        + ", duid = " + dataSet!!.deviceID
                        + ", mac = " + connectDataBaseDataMac
                        + ", acc = " + userFavData.acc
                        + ",vendor="+"GARMETRA")
                receiver!!.connect(dataSet!!.deviceID, connectDataBaseDataMac, "admin", userFavData.pwd)
            }else{
                MyLog.e(TAG, "no this device in favorite list")
            }
        } else {
            // Without a login, a missing database record sends nothing and logs nothing.
            val connectDataBaseData = dataSet!!.dataBaseData
            if(connectDataBaseData != null){
                receiver!!.connect(connectDataBaseData.strDUID, connectDataBaseData.mac, connectDataBaseData.strUsername, connectDataBaseData.strPassword)
            }
        }
    }

    override fun getCommandName(): Any? {
        // Example: specificCode 0 returns 1; the declared type is Any?, so callers receive a boxed
        // Int.
        return specificCode + 1
    }

    override fun toString(): String {
        return "Connect"
    }
}

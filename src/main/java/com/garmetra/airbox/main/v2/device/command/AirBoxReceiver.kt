package com.garmetra.airbox.main.v2.device.command

import com.garmetra.airbox.service.LifeService

/**
 * What the device commands act on: passes each command to LifeService, which answers later
 * through the visible page's onLifeCallback (connect nJob 1, login 10, custom job 11).
 */
class AirBoxReceiver(private val service: LifeService?) {

    val lifeService: LifeService
        get() = service!!

    fun connect(duid: String?, mac: String?, user: String?, pwd: String?) {
        lifeService.doConnect(duid, mac, "GARMETRA", user, pwd, 5)
    }

    fun login(duid: String?, user: String?, pwd: String?, json: String) {
        lifeService.doLogin(duid, user, pwd, json)
    }

    fun customCGI(duid: String?, customId: Int, json: String) {
        lifeService.doCustomJob(duid, customId, json)
    }

    fun disConnect(duid: String) {
        lifeService.disconnect(duid)
    }
}

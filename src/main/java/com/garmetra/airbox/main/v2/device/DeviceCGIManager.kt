/*
 * Singleton over BaseCGIManager whose connect call passes device credentials to LifeService along
 * with fixed extra arguments. Saving command jobs does nothing. getInstance uses double-checked
 * locking on a volatile field, so concurrent first callers still get a single instance.
 */
package com.garmetra.airbox.main.v2.device

import com.garmetra.airbox.service.LifeService
import com.garmetra.airbox.tools.cgimanager.BaseCGIManager

class DeviceCGIManager private constructor() : BaseCGIManager() {
    override fun saveCommandJob(customJobInfo: CustomJobInfo?) {}

    fun doConnect(lifeAPI: LifeService, commdDuid : String?,
                  mac: String?, userName: String?, password: String?) {
        lifeAPI.doConnect(commdDuid, mac, "GARMETRA", userName, password, 5)
    }

    companion object {
        @Volatile
        private var instance: DeviceCGIManager? = null
        fun getInstance(): DeviceCGIManager? {
            if (instance == null) {
                synchronized(DeviceCGIManager::class.java) {
                    if (instance == null) {
                        instance = DeviceCGIManager()
                    }
                }
            }
            return instance
        }
    }
}

package com.garmetra.airbox.tools.cgimanager

import com.garmetra.airbox.main.v2.device.CustomJobInfo

/**
 * Base of the device CGI managers.
 */
abstract class BaseCGIManager {
    open fun saveCommandJob(customJobInfo: CustomJobInfo?) {}
}

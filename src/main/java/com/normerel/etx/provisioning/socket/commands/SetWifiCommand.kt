package com.normerel.etx.provisioning.socket.commands

import com.normerel.etx.provisioning.socket.Constants

/**
 * The device's "set_wifi" command; its reply carries only the result.
 */
internal class SetWifiCommand : TsIotCommand(Constants.Commands.SET_WIFI)

package com.normerel.etx.provisioning.socket.commands

import com.normerel.etx.provisioning.socket.Constants

/**
 * The device's "close_ap_mode" command; its reply carries only the result.
 */
internal class CloseApModeCommand : TsIotCommand(Constants.Commands.CLOSE_AP_MODE)

package com.normerel.etx.provisioning.socket.commands

import com.normerel.etx.provisioning.socket.Constants

/**
 * The device's "set_validate_data" command; its reply carries only the result.
 */
internal class SetValidationCommand : TsIotCommand(Constants.Commands.SET_VALIDATION)

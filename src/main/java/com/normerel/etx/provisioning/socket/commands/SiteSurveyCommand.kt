package com.normerel.etx.provisioning.socket.commands

import com.normerel.etx.provisioning.socket.Constants

/**
 * The device's "site_survey" command; its reply carries only the result.
 */
internal class SiteSurveyCommand : TsIotCommand(Constants.Commands.SITE_SURVEY)

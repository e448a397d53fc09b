package com.garmetra.airbox.main.v2.device

/**
 * A device job that a CGI manager may keep (DeviceCGIManager keeps none).
 */
class CustomJobInfo

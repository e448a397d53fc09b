package com.normerel.etx.provisioning.socket.internal

/**
 * A pending step and the JSON to send for it.
 */
class TaskWrapper(val task: SetupTask, val payload: String? = null)

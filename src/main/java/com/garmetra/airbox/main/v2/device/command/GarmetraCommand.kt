package com.garmetra.airbox.main.v2.device.command

import com.garmetra.airbox.tools.patterns.command.ICommand

/**
 * Base of the device commands. A command equals its command code (and any command with the same
 * code), which is how AirBoxRemoter finds, counts and removes the queued commands.
 */
abstract class GarmetraCommand<R>(val receiver: R?) : ICommand {

    /** How often execute ran; the presenters compare it with their retry limits. */
    var commandExecutedTime: Int = 0

    abstract override fun execute()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is GarmetraCommand<*>) return getCommandName() == other.getCommandName()
        return getCommandName() == other
    }

    override fun hashCode(): Int = getCommandName()?.hashCode() ?: 0
}

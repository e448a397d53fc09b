/*
 * Holds commands in a shared blocking queue, where they are looked up, run and removed; each
 * access here locks on the queue object itself.
 */
package com.garmetra.airbox.tools.patterns.command

import java.util.concurrent.BlockingQueue

abstract class BaseCommandInvoker<T : ICommand>(val commandQueue: BlockingQueue<T>) {


    fun addCommandWithUnLimited(command: T) {

        // Only adds when no queued entry equals command.commandName.
        if(!this.containsCommand(command.commandName)){
            this.addItem(command)
        }
    }

    fun removeSpecificCommand(commandName: Any) {
        val command = getCommand(commandName)

        command?.let {
            removeItem(it)
        }
    }

    fun getCommand(commandName: Any): T? {

        synchronized(commandQueue) {
            for (cmd in commandQueue) {
                // Compares each entry against the key with the entry's own equals, so the first
                // match in queue order wins.
                if (cmd == commandName) {
                    return cmd
                }
            }
        }
        return null
    }


    fun containsCommand(commandName: Any?): Boolean {

        synchronized(commandQueue) {
            for (cmd in commandQueue) {
                if (cmd == commandName) {
                    return true
                }
            }
        }
        return false
    }


    /**
     * Returns false when nothing matches; execute runs outside the lock, and if it throws, a
     * disposable command stays queued.
     */
    fun doSpecificCommand(commandName: Any, isDisposable: Boolean): Boolean {

        val command = getCommand(commandName)

        var ret = false

        command?.let {
            ret = true
            it.execute()

            if (isDisposable) {
                removeItem(it)
            }
        }

        return ret
    }

    fun addItem(item: T) {
        synchronized(commandQueue) {
            commandQueue.add(item)
        }
    }

    fun removeItem(item: T) {
        synchronized(commandQueue) {
            commandQueue.remove(item)
        }
    }
}

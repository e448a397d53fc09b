/*
 * Command invoker that runs queued GarmetraCommand entries by ID on a scheduled thread pool after
 * a delay. Each doCommandWithDelay wraps the ID in a CommandRunnable that calls doSpecificCommand
 * on this remoter, and the second overload also reports the EasyRun0 result to a callback.
 * Executed times are read and written by matching queue entries against the given ID. The pool is
 * shut down under a class-wide lock.
 */
package com.garmetra.airbox.main.v2.device.command

import com.garmetra.airbox.tools.patterns.command.BaseCommandInvoker
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.callback.RunCallback
import com.ns.greg.library.fasthook.functions.EasyRun0

import java.lang.ref.WeakReference
import java.util.concurrent.BlockingQueue

class AirBoxRemoter(iCommands: BlockingQueue<GarmetraCommand<*>>?) : BaseCommandInvoker<GarmetraCommand<*>>(
    iCommands!!
) {

    private val scheduleThreadManager: PnvScheduleThreadManager? = PnvScheduleThreadManager()

    fun executorServiceShutDownNow() {
        synchronized(AirBoxRemoter::class.java) {
            // The isShutdown check under the lock stops repeated calls from shutting the pool down
            // again; monitoring is switched off along with it.
            if (scheduleThreadManager != null && !scheduleThreadManager!!.isShutdown) {
                scheduleThreadManager!!.shutDownNowThreadPool()
                scheduleThreadManager!!.isMonitorEnable = false
            }
        }
    }

    fun doCommandWithDelay(delayTime: Long, commandID: Int, isProgressSupport: Boolean) {
        scheduleThreadManager!!.addTask(CommandRunnable(this, commandID, isProgressSupport))
            .addDelayTime(delayTime)
            .start()
    }

    fun doCommandWithDelay(
        delayTime: Long, commandID: Int, isProgressSupport: Boolean,
        runCallback: RunCallback<EasyRun0<Boolean>>?
    ) {
        scheduleThreadManager!!.addTask(CommandRunnable(this, commandID, isProgressSupport))
            .addDelayTime(delayTime)
            .addCallback(runCallback)
            .start()
    }

    fun <T> getCommandExecutedTime(commandID: T): Int {
        // Returns the first match's executed time, or -1 when no queued command equals the ID.
        for (iCommand in commandQueue) {
            if (iCommand == commandID) {
                return iCommand!!.commandExecutedTime
            }
        }
        return -1
    }

    fun <T> setCommandExecutedTime(commandID: T, executedTime: Int) {
        // Unlike the getter, every matching command is updated, not only the first.
        for (iCommand in commandQueue) {
            if (iCommand == commandID) {
                iCommand!!.commandExecutedTime = executedTime
            }
        }
    }

    private class CommandRunnable(
        airBoxRemoter: AirBoxRemoter,
        private val commandID: Int,
        private val isProgressSupport: Boolean
    ) : BaseRunnable<EasyRun0<Boolean>>() {
        private val instance: AirBoxRemoter?

        init {
            instance = WeakReference(airBoxRemoter).get()
        }

        override fun runImp(): EasyRun0<Boolean> {
            instance!!.doSpecificCommand(commandID, isProgressSupport)
            return EasyRun0(true)
        }

        /**
         * An interrupted run reports false; a completed run reports true.
         */
        override fun interruptedImp(): EasyRun0<Boolean> {
            return EasyRun0(false)
        }

        override fun getThreadName(): String {
            // For example, command ID 7 gives the thread name CommandRunnable-7.
            return String.format("CommandRunnable-%s", commandID)
        }

    }
}

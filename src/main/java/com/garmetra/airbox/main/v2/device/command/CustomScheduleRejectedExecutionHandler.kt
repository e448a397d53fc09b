package com.garmetra.airbox.main.v2.device.command

import com.ns.greg.library.fancy_logger.FancyLogger
import com.ns.greg.library.fasthook.executionHandler.BaseRejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor

/**
 * Rejected-task handler of the device command pool. A scheduled pool hands over its own wrapper of
 * the job, not the BaseRunnable, so any Runnable is taken. It only logs: a command sent after the
 * remoter was shut down is dropped.
 */
class CustomScheduleRejectedExecutionHandler : BaseRejectedExecutionHandler<Runnable>() {

    override fun customRejectedExecutionImp(r: Runnable, executor: ThreadPoolExecutor) {
        FancyLogger.e("CustomScheduleRejectedExecutionHandler", "$r is rejected", 1)
    }
}

/*
 * The logging override below is all this handler does with a job the thread pool refuses: it
 * writes the job's toString to FancyLogger at error level and does not run or requeue the job.
 */
package com.garmetra.airbox.main.v2.handle

import com.ns.greg.library.fancy_logger.FancyLogger
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.executionHandler.BaseRejectedExecutionHandler
import java.util.concurrent.ThreadPoolExecutor

class CustomRejectedExecutionHandler : BaseRejectedExecutionHandler<BaseRunnable<*>>() {

    override fun customRejectedExecutionImp(r: BaseRunnable<*>, executor: ThreadPoolExecutor) {
        FancyLogger.e("CustomRejectedExecutionHandler", "$r is rejected", 1)
    }

}

package com.garmetra.airbox.main.v2.handle

import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.BaseThreadTask

/**
 * The task that GreenHook and PnvScheduleThreadManager wrap each job in.
 */
class CustomTask(job: BaseRunnable<*>?) : BaseThreadTask(job)

/*
 * Checks GreenHook's task pool: a task runs off the test thread, its result or failure goes to the
 * registered observers and to the task's own callback, and release shuts the pool down.
 * ThreadNameRunnable answers command type 12 with the name of the thread it ran on, or throws when
 * fail is set, and the test expects the failing task to reach onError with the 13 that
 * interruptedImp returns. The test polls with a 5 s deadline, idling the main looper on each pass
 * so work posted there runs.
 */
package com.garmetra.airbox.main.v2.handle

import android.os.Looper
import com.ns.greg.library.fasthook.BaseRunnable
import com.ns.greg.library.fasthook.exception.EasyException
import com.ns.greg.library.fasthook.functions.BaseRun
import com.ns.greg.library.fasthook.functions.EasyRun1
import com.ns.greg.library.fasthook.observer.BaseObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GreenHookTest {

    private class ThreadNameRunnable(private val fail: Boolean) : BaseRunnable<EasyRun1<Int, String>>() {
        override fun runImp(): EasyRun1<Int, String> {
            if (fail) throw IllegalStateException("no data")
            // result1 carries the running thread's name, which the test compares with its own
            // thread.
            return EasyRun1(12, Thread.currentThread().name)
        }

        override fun interruptedImp(): EasyRun1<Int, String> = EasyRun1(13, null)
    }

    @Test
    fun aTaskRunsOnThePoolAndItsResultReachesTheObservers() {
        val completed = mutableListOf<BaseRun>()
        val failed = mutableListOf<BaseRun>()
        val observer = object : BaseObserver<BaseRun> {
            override fun onCompleted(data: BaseRun) { completed += data }
            override fun onError(data: BaseRun) { failed += data }
        }
        val hook = GreenHook.getInstance()
        hook.addObserver(observer)
        val errors = mutableListOf<EasyException?>()
        // Each callback records its exception: null for the task that succeeds, an EasyException
        // for the one that throws.
        hook.addTask(ThreadNameRunnable(false)).addCallback { _, e -> errors += e }.start()
        hook.addTask(ThreadNameRunnable(true)).addCallback { _, e -> errors += e }.start()

        val deadline = System.currentTimeMillis() + 5000
        // The loop ends once both observer calls arrived or after 5000 ms, after which the asserts
        // report what is missing.
        while (completed.size + failed.size < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf<Any?>(12), completed.map { it.commandType })
        assertNotEquals(Thread.currentThread().name, (completed[0] as EasyRun1<*, *>).result1)
        assertEquals(listOf<Any?>(13), failed.map { it.commandType })
        // Exactly one callback saw null and another saw a non-null EasyException, one per task.
        assertEquals(1, errors.count { it == null })
        assertNotNull(errors.firstOrNull { it != null })

        // release is called on the class, and the instance from getInstance reports isShutdown
        // afterwards.
        GreenHook.release()
        assertTrue(hook.isShutdown)
    }
}

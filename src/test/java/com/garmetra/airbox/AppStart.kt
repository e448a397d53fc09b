package com.garmetra.airbox

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garmetra.airbox.service.LifeService
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInAirCloud
import standin.StandInCloud

/**
 * Starts the app as Android would under Robolectric, which runs no service by itself: the stand-in
 * clouds run, LifeService ([service], a new one unless given) is handed to MainActivity's bindService,
 * then MainActivity is launched and the main looper idled (the tabs are built when the service connects).
 */
object AppStart {
    fun launch(service: LifeService = Robolectric.setupService(LifeService::class.java)): ActivityController<MainActivity> {
        // each Robolectric sandbox (one per graphics mode) has its own shared servers, and the
        // settings that point the app at them are the JVM's: point them at this sandbox's
        StandInCloud.shared.useForSdk()
        StandInAirCloud.shared.useForApp()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LifeService::class.java), service.onBind(null))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper (with the cloud and the worker threads) until [done] holds, [millis] at most. */
    fun waitFor(what: String, millis: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }
}

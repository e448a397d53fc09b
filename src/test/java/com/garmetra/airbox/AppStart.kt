package com.garmetra.airbox

import android.app.Application
import android.content.ComponentName
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.garmetra.airbox.service.LifeService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app as Android would under Robolectric, which runs no service by itself: LifeService
 * is created and handed to MainActivity's bindService, then MainActivity is launched and the main
 * looper idled (the tabs are built when the service connects).
 */
object AppStart {
    fun launch(): ActivityController<MainActivity> {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LifeService::class.java),
            Robolectric.setupService(LifeService::class.java).onBind(null))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        return controller
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

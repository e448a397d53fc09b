package com.garmetra.airbox

import android.app.Application
import android.content.Context
import com.garmetra.airbox.main.preference.SPMaker

/**
 * The app's Application: keeps the application context that the tree reads statically, and opens
 * the preferences (SPMaker) before any page reads them.
 */
class AirBoxApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
        SPMaker.init(this)
    }

    companion object {
        private var context: Context? = null

        @get:JvmName("airBoxApplicationContext")
        val airBoxApplicationContext: Context
            get() = context!!

        fun getAirBoxApplicationContext(): Context = airBoxApplicationContext
    }
}

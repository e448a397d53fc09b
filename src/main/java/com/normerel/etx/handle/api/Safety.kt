package com.normerel.etx.handle.api

import com.normerel.cloud.tsc.user.UserApi
import com.normerel.cloud.tsc.user.UserApiImp
import com.normerel.cloud.tsc.verify.VerifiedInformation
import java.util.Properties

/**
 * Entry point of the cloud SDK: the app's one UserApi, built from the settings. The settings are
 * safety.properties beside this class; a JVM system property of the same name overrides each
 * value (runs and tests point them at the stand-in cloud, see README).
 */
object Safety {
    private val shipped = Properties().apply {
        Safety::class.java.getResourceAsStream("safety.properties")?.use { load(it) }
    }

    /** The named setting: the system property when set, else the shipped value, else "". */
    fun setting(name: String): String = System.getProperty(name) ?: shipped.getProperty(name, "")

    /** The app's client certificate, its private key and the cloud servers' CA, as PEM. */
    val verifiedInformation: VerifiedInformation by lazy {
        VerifiedInformation(setting("normerel.client.cert"), setting("normerel.client.key"), setting("normerel.ca"))
    }

    /** The cloud environment the app is set up for. */
    enum class Flavor { PROD, QA_EDI }

    object Plugin {
        fun getFlavor(): Flavor = Flavor.valueOf(setting("normerel.flavor").ifEmpty { Flavor.PROD.name })
    }

    object Plugin_2 {
        private val userApi: UserApi by lazy {
            UserApiImp(setting("normerel.user.url"), setting("normerel.portal.url"), verifiedInformation,
                setting("normerel.app.id"), Plugin.getFlavor().name)
        }

        fun userApi(): UserApi = userApi
    }
}

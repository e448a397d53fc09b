package com.garmetra.airbox.tools.keystore.cipher

import android.content.Context
import android.content.SharedPreferences

/**
 * The cloud user's account, password, role and logged-in flag, kept in the app's private
 * preferences so that they survive a restart.
 */
class KeyStoreUtils private constructor(private val context: Context) {

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /** Read as `isLogin` or `isLogin()`; set by the login page after a login. */
    @get:JvmName("isLoginProperty")
    val isLogin: Boolean
        get() = preferences.getBoolean(KEY_LOGIN, false)

    fun isLogin(): Boolean = isLogin

    fun setLogin(login: Boolean) {
        preferences.edit().putBoolean(KEY_LOGIN, login).apply()
    }

    /** True once an account has been stored. */
    fun isLoginOnce(): Boolean = !userName.isNullOrEmpty()

    val userName: String?
        get() = preferences.getString(KEY_USER, null)

    val password: String?
        get() = preferences.getString(KEY_PASSWORD, null)

    var userRole: String?
        get() = preferences.getString(KEY_ROLE, null)
        set(value) {
            preferences.edit().putString(KEY_ROLE, value).apply()
        }

    /** Stores the account; the login flag is left as it is. */
    fun saveAccount(user: String?, password: String?) {
        preferences.edit().putString(KEY_USER, user).putString(KEY_PASSWORD, password).apply()
    }

    /** Forgets the account, the role and the login flag. */
    fun deleteUserData() {
        preferences.edit().remove(KEY_USER).remove(KEY_ROLE).remove(KEY_LOGIN).apply()
    }

    fun unRemeberPass() {
        preferences.edit().remove(KEY_PASSWORD).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "keystore.utils"
        private const val KEY_LOGIN = "login"
        private const val KEY_USER = "user"
        private const val KEY_PASSWORD = "password"
        private const val KEY_ROLE = "role"

        @Volatile
        private var instance: KeyStoreUtils? = null

        /** The one instance of the application [context] belongs to. */
        fun getInstance(context: Context): KeyStoreUtils {
            val application = context.applicationContext
            return instance?.takeIf { it.context === application } ?: synchronized(KeyStoreUtils::class.java) {
                instance?.takeIf { it.context === application } ?: KeyStoreUtils(application).also { instance = it }
            }
        }
    }
}

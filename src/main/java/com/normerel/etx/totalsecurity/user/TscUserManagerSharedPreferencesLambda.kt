/*
 * Each call opens the app-private preferences file named by the manager's SP_SOURCE constant.
 */
package com.normerel.etx.totalsecurity.user

import android.content.Context
import android.content.SharedPreferences

internal class TscUserManagerSharedPreferencesLambda(val context: Context): () -> SharedPreferences {
    override fun invoke(): SharedPreferences =
        context.getSharedPreferences(TscUserManager.Constants.SP_SOURCE, Context.MODE_PRIVATE)
}

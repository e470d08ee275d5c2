package com.pelnevex.denverzoomobile

import android.content.Context
import android.preference.PreferenceManager

/**
 * Sign-in state as LoginActivity stores it: a ContactKey above 0 and the contact JSON.
 */
class LoginHelper {

    companion object {
        fun isLoggedIn(context: Context): Boolean {
            return PreferenceManager.getDefaultSharedPreferences(context).getInt(Constants.Preferences.CONTACT_KEY, 0) > 0
        }

        /**
         * Forgets the signed-in contact; the device's mobile user stays.
         */
        fun logout(context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(Constants.Preferences.CONTACT_KEY)
                .remove(Constants.Preferences.ATMS_CONTACT)
                .apply()
        }
    }
}

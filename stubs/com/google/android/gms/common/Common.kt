// Stand-in for play-services-base's GoogleApiAvailability (ConnectionResult is the real one, from play-services-basement).
package com.google.android.gms.common

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager

/** Answers from whether the Play services package is installed on the device. */
class GoogleApiAvailability private constructor() {
    fun isGooglePlayServicesAvailable(context: Context): Int = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    fun isUserResolvableError(errorCode: Int) = errorCode == ConnectionResult.SERVICE_MISSING

    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? =
        AlertDialog.Builder(activity)
            .setMessage("Google Play services are missing (error $errorCode).")
            .setPositiveButton(android.R.string.ok, null)
            .create()

    companion object {
        private val instance = GoogleApiAvailability()

        fun getInstance() = instance
    }
}

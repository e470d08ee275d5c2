// Stand-in for fused location (play-services-location): fixes and settings come from the platform LocationManager.
package com.google.android.gms.location

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
    fun getSettingsClient(context: Context) = SettingsClient(context)
}

private fun locationManager(context: Context) = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

/**
 * Listens to every enabled provider except the passive one and hands each fix to the callback.
 */
class FusedLocationProviderClient(private val context: Context) {
    private val listeners = HashMap<LocationCallback, LocationListener>()

    /**
     * Ignores priority and fastestInterval and takes each enabled platform provider except the
     * passive one at request.interval, unlike the real client, which fuses its sources by
     * priority.
     */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper): Task<Void> {
        removeLocationUpdates(callback)
        val manager = locationManager(context)
        val listener = LocationListener { callback.onLocationResult(LocationResult(listOf(it))) }
        listeners[callback] = listener
        for (provider in manager.getProviders(true)) {
            if (provider != LocationManager.PASSIVE_PROVIDER) {
                manager.requestLocationUpdates(provider, request.interval, 0f, listener, looper)
            }
        }
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { locationManager(context).removeUpdates(it) }
        return Tasks.forResult(null)
    }
}

class LocationRequest {
    var interval = 0L
    var fastestInterval = 0L
    var priority = PRIORITY_HIGH_ACCURACY

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
    }
}

class LocationResult(val locations: List<Location>) {
    /**
     * Throws on an empty list in this stub; the real lastLocation gives null.
     */
    val lastLocation: Location get() = locations.last()
}

open class LocationCallback {
    open fun onLocationResult(locationResult: LocationResult) {}
}

class LocationSettingsRequest private constructor(val locationRequests: List<LocationRequest>) {
    class Builder {
        private val requests = ArrayList<LocationRequest>()

        fun addLocationRequest(request: LocationRequest) = apply { requests.add(request) }
        fun build() = LocationSettingsRequest(requests.toList())
    }
}

class LocationSettingsResponse

/**
 * The check succeeds when the GPS or network provider is enabled; else it fails with a
 * ResolvableApiException (served by play-services-basement) whose resolution opens the location settings.
 */
class SettingsClient(private val context: Context) {
    /**
     * The request is ignored here; the real client checks the device settings against the
     * requested priority.
     */
    fun checkLocationSettings(request: LocationSettingsRequest): Task<LocationSettingsResponse> {
        val manager = locationManager(context)
        return if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            Tasks.forResult(LocationSettingsResponse())
        else {
            val settings = PendingIntent.getActivity(context, 0, Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE)
            Tasks.forException(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, "Location is off", settings)))
        }
    }
}

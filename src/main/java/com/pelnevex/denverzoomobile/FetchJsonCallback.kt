package com.pelnevex.denverzoomobile

import android.view.View

import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.squareup.picasso.Picasso

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Reply to MapsActivity.fetchJson. Stores the locations and replaces the map's markers with one
 * per location shown on the map; without a usable reply it switches to the offline map, which
 * onStart switches back.
 */
class FetchJsonCallback(private val activity: MapsActivity) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val locations = response.use {
            if (it.isSuccessful) Gson().fromJson(it.body!!.string(), Array<Location>::class.java) else null
        } ?: return showOfflineMap()

        activity.runOnUiThread {
            activity.locations = locations.toMutableList()
            // A refetch replaces the markers instead of doubling them.
            activity.markers.forEach { it.remove() }
            activity.markers.clear()
            activity.targets.clear()

            for (location in locations.filter { it.active && it.showOnMap }) {
                val options = MarkerOptions().position(LatLng(location.latitude, location.longitude)).title(location.title)
                val marker = activity.mMap.addMarker(options) ?: continue
                marker.tag = location.id
                activity.markers.add(marker)

                val target = activity.PicassoMarker(marker)
                activity.targets.add(target)
                Picasso.get().load(location.icon).into(target)
            }
        }
    }

    override fun onFailure(call: Call, e: IOException) = showOfflineMap()

    /**
     * Hides the map, the category card and the location button and shows the offline map image.
     */
    private fun showOfflineMap() = activity.runOnUiThread {
        (activity.supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment).view!!.visibility = View.GONE
        activity.findViewById<View>(R.id.cardView).visibility = View.GONE
        activity.findViewById<View>(R.id.map_location_button).visibility = View.GONE
        activity.findViewById<View>(R.id.imageView_offline_map_map).visibility = View.VISIBLE
    }
}

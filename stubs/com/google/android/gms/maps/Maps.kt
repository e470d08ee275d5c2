// Stand-in for Google Maps (play-services-maps): the map fragment, the map and camera updates.
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.GroundOverlayOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

/**
 * A fragment with a plain view; callbacks get its GoogleMap as soon as the view exists.
 */
class SupportMapFragment : Fragment() {
    /** The map this fragment hands out, readable by a run. */
    val map = GoogleMap()
    private val pending = ArrayList<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        pending.forEach { it.onMapReady(map) }
        pending.clear()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) callback.onMapReady(map) else pending.add(callback)
    }
}

/**
 * Keeps what is put on the map (markers, ground overlays), the camera, the zoom limits and the
 * listeners; nothing is drawn.
 */
class GoogleMap {
    internal val markerList = ArrayList<Marker>()
    private val overlayList = ArrayList<GroundOverlayOptions>()
    private var minZoom = 2f
    private var maxZoom = 21f

    val markers: List<Marker> get() = markerList
    val groundOverlays: List<GroundOverlayOptions> get() = overlayList
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), minZoom)
        private set
    var markerClickListener: OnMarkerClickListener? = null
        private set
    var infoWindowAdapter: InfoWindowAdapter? = null
        private set
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()

    fun addMarker(options: MarkerOptions): Marker = Marker(this, options).also { markerList.add(it) }

    fun addGroundOverlay(options: GroundOverlayOptions) {
        overlayList.add(options)
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = CameraPosition(update.target ?: cameraPosition.target, update.zoom ?: cameraPosition.zoom)
        clampZoom()
    }

    /** A minimum above the maximum raises the maximum too, and the other way round. */
    fun setMinZoomPreference(zoom: Float) {
        minZoom = zoom
        maxZoom = maxOf(maxZoom, zoom)
        clampZoom()
    }

    fun setMaxZoomPreference(zoom: Float) {
        maxZoom = zoom
        minZoom = minOf(minZoom, zoom)
        clampZoom()
    }

    private fun clampZoom() {
        cameraPosition = cameraPosition.copy(zoom = cameraPosition.zoom.coerceIn(minZoom, maxZoom))
    }

    fun setOnMarkerClickListener(listener: OnMarkerClickListener?) {
        markerClickListener = listener
    }

    fun setInfoWindowAdapter(adapter: InfoWindowAdapter?) {
        infoWindowAdapter = adapter
    }

    fun interface OnMarkerClickListener {
        fun onMarkerClick(marker: Marker): Boolean
    }

    interface InfoWindowAdapter {
        fun getInfoWindow(marker: Marker): View?
        fun getInfoContents(marker: Marker): View?
    }
}

class UiSettings {
    var isMyLocationButtonEnabled = true
}

/** A camera move: a new target and/or zoom. */
class CameraUpdate internal constructor(val target: LatLng?, val zoom: Float?)

object CameraUpdateFactory {
    fun newLatLngZoom(latLng: LatLng, zoom: Float) = CameraUpdate(latLng, zoom)
}

// Stand-in for Google Maps' model classes (play-services-maps): positions, markers, overlays, icons.
package com.google.android.gms.maps.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.GoogleMap

/** Parcelable, so it can travel in an Intent extra. */
data class LatLng(val latitude: Double, val longitude: Double) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<LatLng> {
            override fun createFromParcel(source: Parcel) = LatLng(source.readDouble(), source.readDouble())
            override fun newArray(size: Int) = arrayOfNulls<LatLng>(size)
        }
    }
}

/** Rectangle between two corners; a box whose west edge lies east of its east edge crosses 180°. */
data class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    fun contains(point: LatLng): Boolean {
        val lng = point.longitude
        val inLng = if (southwest.longitude <= northeast.longitude) lng in southwest.longitude..northeast.longitude
            else lng >= southwest.longitude || lng <= northeast.longitude
        return inLng && point.latitude in southwest.latitude..northeast.latitude
    }
}

data class CameraPosition(val target: LatLng, val zoom: Float)

/** Remembers what it was made from (a resource id or a Bitmap), so icons can be told apart. */
data class BitmapDescriptor(val source: Any)

object BitmapDescriptorFactory {
    fun fromResource(resourceId: Int) = BitmapDescriptor(resourceId)
    fun fromBitmap(image: Bitmap) = BitmapDescriptor(image)
}

class MarkerOptions {
    internal var latLng = LatLng(0.0, 0.0)
    internal var text: String? = null
    internal var descriptor: BitmapDescriptor? = null

    fun position(latLng: LatLng) = apply { this.latLng = latLng }
    fun title(title: String?) = apply { text = title }
    fun icon(icon: BitmapDescriptor?) = apply { descriptor = icon }
}

/** A marker on [map]; remove takes it off the map's list. */
class Marker internal constructor(private val map: GoogleMap, options: MarkerOptions) {
    var position = options.latLng
    var title = options.text
    var tag: Any? = null
    var isVisible = true
    var icon = options.descriptor
        private set
    var isInfoWindowShown = false
        private set

    fun setIcon(icon: BitmapDescriptor?) {
        this.icon = icon
    }

    fun showInfoWindow() {
        isInfoWindowShown = true
    }

    fun remove() {
        map.markerList.remove(this)
    }
}

class GroundOverlayOptions {
    var image: BitmapDescriptor? = null
        private set
    var bounds: LatLngBounds? = null
        private set
    var bearing = 0f
        private set

    fun image(image: BitmapDescriptor) = apply { this.image = image }
    fun positionFromBounds(bounds: LatLngBounds) = apply { this.bounds = bounds }
    fun bearing(bearing: Float) = apply { this.bearing = bearing }
}

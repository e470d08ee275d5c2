/*
 * Supplies map marker info windows from a single layout, inflated once per adapter and reused for
 * every marker. Because getInfoWindow returns a view, the Maps library uses it as the whole window
 * and does not ask getInfoContents.
 */
package com.pelnevex.denverzoo

import android.content.Context
import android.view.LayoutInflater
import android.view.View

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.pelnevex.denverzoomobile.R

class CustomInfoWindowAdapter(private val mContext: Context) : GoogleMap.InfoWindowAdapter {

    private val mWindow: View = LayoutInflater.from(mContext).inflate(R.layout.species_popup_window, null)

    override fun getInfoWindow(marker: Marker): View {
        renderWindowText(marker, mWindow)
        return mWindow
    }

    override fun getInfoContents(marker: Marker): View {
        renderWindowText(marker, mWindow)
        return mWindow

    }

    private fun renderWindowText(marker: Marker, view: View) {
    }
}

/*
 * A map info-window adapter that inflates the species popup layout once, when it is constructed.
 * It hands that same view back for every marker. Because getInfoWindow returns a non-null view,
 * Google Maps uses it as the whole window and never asks for getInfoContents.
 */
package com.pelnevex.denverzoomobile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker

class CustomInfoWindowAdapter(private val mContext: Context) : GoogleMap.InfoWindowAdapter {
    private val mWindow: View

    init {
        //our own window contents
        mWindow = LayoutInflater.from(mContext).inflate(R.layout.species_popup_window, null)
    }

    private fun renderWindowText(marker: Marker, view: View) {

    }

    override fun getInfoWindow(marker: Marker): View {
        //return our view
        renderWindowText(marker, mWindow)
        return mWindow
    }

    override fun getInfoContents(marker: Marker): View {
        //return our view
        renderWindowText(marker, mWindow)
        return mWindow
    }

}

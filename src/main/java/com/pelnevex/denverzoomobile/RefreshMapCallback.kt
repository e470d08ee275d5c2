package com.pelnevex.denverzoomobile

import android.util.Log

import com.google.gson.Gson

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Reply to MapsActivity.refreshMap: the mobile user as the backend holds it. When its
 * speciesChanged flag is set, species and locations are fetched again.
 */
class RefreshMapCallback(private val activity: MapsActivity) : Callback {

    override fun onResponse(call: Call, response: Response) {
        val mobileUser = response.use {
            if (it.isSuccessful) Gson().fromJson(it.body!!.string(), MobileUser::class.java) else null
        }
        if (mobileUser?.speciesChanged == true) {
            activity.fetchSpeciesJson()
            activity.fetchJson()
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        Log.e("RefreshMapCallback", "Map refresh failed", e)
    }
}

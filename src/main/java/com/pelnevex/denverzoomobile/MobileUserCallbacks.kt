package com.pelnevex.denverzoomobile

import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * Closes the reply of a mobile user upload and logs a failure, named by request.
 */
open class MobileUserCallback(private val request: String) : Callback {

    override fun onResponse(call: Call, response: Response) {
        if (!response.isSuccessful) Log.e("MobileUser", "$request failed: ${response.code}")
        response.close()
    }

    override fun onFailure(call: Call, e: IOException) {
        Log.e("MobileUser", "$request failed", e)
    }
}

/**
 * Reply of the track point post.
 */
class MobileUserTrackCallback : MobileUserCallback("Track post")

/**
 * Reply of the mobile user PUT.
 */
class MobileUserUpdateCallback : MobileUserCallback("User update")

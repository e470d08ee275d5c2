/*
 * Parses an OkHttp reply with Gson into an object, or yields null. Also builds a red, localized
 * offline Snackbar whose action either runs a given retry or dismisses the bar.
 */
package com.pelnevex.denverzoomobile

import android.graphics.Color
import android.view.View

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.JsonParseException

import okhttp3.Response

/**
 * The reply's [body] as [type], or null when the status is an error or the body is empty or of
 * another shape; the callers then take their failure path.
 */
fun <T> Gson.fromReply(response: Response, body: String?, type: Class<T>): T? =
    if (!response.isSuccessful) null else try { fromJson(body, type) } catch (e: JsonParseException) { null }

class Utils {
    companion object {
        fun getOfflineSnackbar(parent: View, retryAction: View.OnClickListener? = null): Snackbar {
            // LENGTH_INDEFINITE keeps the bar up until it is dismissed. The caller must call
            // show() on the returned bar.
            val snackbar = Snackbar.make(parent, LocaleStringHelper.localeStringResource(R.string.snackbar_offline_message, parent.context), Snackbar.LENGTH_INDEFINITE)
                .setBackgroundTint(ContextCompat.getColor(parent.context,R.color.colorRed))
                .setTextColor(Color.WHITE)
                .setActionTextColor(Color.WHITE)
            // With a retryAction the button runs it, and without one the button only dismisses.
            if (retryAction != null) {
                snackbar.setAction(LocaleStringHelper.localeStringResource(R.string.snackbar_offline_retry, parent.context), retryAction)
            } else {
                snackbar.setAction(LocaleStringHelper.localeStringResource(R.string.snackbar_offline_dismiss, parent.context)) {
                    snackbar.dismiss()
                }
            }
            // A tap anywhere on the bar also dismisses it, whichever action was set.
            snackbar.view.setOnClickListener { snackbar.dismiss() }
            return snackbar
        }
    }
}

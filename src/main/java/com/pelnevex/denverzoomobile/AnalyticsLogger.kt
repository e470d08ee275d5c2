/*
 * Sends app usage events to Firebase Analytics. The class holds one FirebaseAnalytics instance for
 * the given context. Each view method builds a Bundle with one identifying string, such as a
 * species common name or an attraction title, and logs it under a fixed event name such as
 * "ViewSpecies".
 */
package com.pelnevex.denverzoomobile

import android.content.Context
import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsLogger(val context: Context) {

    /**
     * FirebaseAnalytics.getInstance returns the app-wide shared instance, so creating several
     * loggers does not create several analytics clients.
     */
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context)

    fun logSpecies(species: Species) {
        val params = Bundle()
        params.putString("species", species.commonName)
        firebaseAnalytics.logEvent("ViewSpecies", params)
    }

    fun logAttraction(title: String) {
        val params = Bundle()
        params.putString("title", title)
        firebaseAnalytics.logEvent("ViewAttraction", params)
    }

    fun logRestaurant(title: String) {
        val params = Bundle()
        params.putString("title", title)
        firebaseAnalytics.logEvent("ViewRestaurant", params)
    }

    fun logAnimal(animal: Animal) {
        val params = Bundle()
        params.putString("name", animal.name)
        firebaseAnalytics.logEvent("ViewAnimal", params)
    }

    fun logLogin(username: String, contactKey: Int) {
        val params = Bundle()
        params.putString("username", username)
        params.putInt("contactKey", contactKey)
    }
}

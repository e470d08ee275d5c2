/*
 * Application class that gets multidex support from its base class; onCreate adds nothing.
 */
package com.pelnevex.denverzoomobile

import androidx.multidex.MultiDexApplication

class DenverZooApplication : MultiDexApplication() {
    override fun onCreate() {
        super.onCreate()
    }
}

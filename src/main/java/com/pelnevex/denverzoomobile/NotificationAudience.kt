/*
 * String constants naming three notification audiences: Park, NonPark and All.
 */
package com.pelnevex.denverzoomobile

class NotificationAudience {
    companion object {
        const val PARK = "Park"
        const val NON_PARK = "NonPark"
        const val ALL = "All"
    }
}

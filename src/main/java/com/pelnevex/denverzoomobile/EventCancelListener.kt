/*
 * Callback through which a listener is told that an Event was cancelled.
 */
package com.pelnevex.denverzoomobile

interface EventCancelListener {
    fun onEventCancelled(event: Event)
}

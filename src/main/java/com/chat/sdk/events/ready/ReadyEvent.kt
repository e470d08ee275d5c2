package com.chat.sdk.events.ready

/** Added by the app to hear the widget's ready event. */
fun interface ReadyEventListener {
    fun onReady()
}

/** Called by the widget page's JavaScript bridge on the ready event. */
interface ReadyEventHandler {
    fun onReady()
}

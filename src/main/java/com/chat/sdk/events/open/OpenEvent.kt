package com.chat.sdk.events.open

/** Added by the app to hear the widget's open event. */
fun interface OpenEventListener {
    fun onOpen(status: String?)
}

/** Called by the widget page's JavaScript bridge on the open event. */
interface OpenEventHandler {
    fun onOpen(status: String?)
}

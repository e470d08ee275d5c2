package com.chat.sdk.events.start_callme

/** Added by the app to hear the widget's start_callme event. */
fun interface StartCallmeEventListener {
    fun onStartCallme(phone: String?)
}

/** Called by the widget page's JavaScript bridge on the start_callme event. */
interface StartCallmeEventHandler {
    fun onStartCallme(phone: String?)
}

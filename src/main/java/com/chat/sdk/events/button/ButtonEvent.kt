package com.chat.sdk.events.button

/** Added by the app to hear the widget's button event. */
fun interface ButtonEventListener {
    fun onButton()
}

/** Called by the widget page's JavaScript bridge on the button event. */
interface ButtonEventHandler {
    fun onButton()
}

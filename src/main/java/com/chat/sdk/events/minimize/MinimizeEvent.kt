package com.chat.sdk.events.minimize

/** Added by the app to hear the widget's minimize event. */
fun interface MinimizeEventListener {
    fun onMinimize(isMinimized: Boolean?, chatType: String?, boxType: String?)
}

/** Called by the widget page's JavaScript bridge on the minimize event. */
interface MinimizeEventHandler {
    fun onMinimize(isMinimized: Boolean, chatType: String?, boxType: String?)
}

package com.chat.sdk.events.close

/** Added by the app to hear the widget's close event. */
fun interface CloseEventListener {
    fun onClose(type: String?, status: String?)
}

/** Called by the widget page's JavaScript bridge on the close event. */
interface CloseEventHandler {
    fun onClose(type: String?, status: String?)
}

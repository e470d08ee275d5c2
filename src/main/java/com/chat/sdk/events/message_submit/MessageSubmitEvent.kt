package com.chat.sdk.events.message_submit

/** Added by the app to hear the widget's message_submit event. */
fun interface MessageSubmitEventListener {
    fun onMessageSubmit(email: String?, message: String?)
}

/** Called by the widget page's JavaScript bridge on the message_submit event. */
interface MessageSubmitEventHandler {
    fun onMessageSubmit(email: String?, message: String?)
}

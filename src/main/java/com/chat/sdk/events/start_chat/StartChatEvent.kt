package com.chat.sdk.events.start_chat

/** Added by the app to hear the widget's start_chat event. */
fun interface StartChatEventListener {
    fun onStartChat(email: String?, message: String?, type: String?)
}

/** Called by the widget page's JavaScript bridge on the start_chat event. */
interface StartChatEventHandler {
    fun onStartChat(email: String?, message: String?, type: String?)
}

package com.chat.sdk.events.chat_message_received

/** Added by the app to hear the widget's chat_message_received event. */
fun interface ChatMessageReceivedEventListener {
    fun onChatMessageReceived(agent: String?, message: String?)
}

/** Called by the widget page's JavaScript bridge on the chat_message_received event. */
interface ChatMessageReceivedEventHandler {
    fun onChatMessageReceived(agent: String?, message: String?)
}

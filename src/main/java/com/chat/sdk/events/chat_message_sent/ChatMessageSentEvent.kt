package com.chat.sdk.events.chat_message_sent

/** Added by the app to hear the widget's chat_message_sent event. */
fun interface ChatMessageSentEventListener {
    fun onChatMessageSent(message: String?)
}

/** Called by the widget page's JavaScript bridge on the chat_message_sent event. */
interface ChatMessageSentEventHandler {
    fun onChatMessageSent(message: String?)
}

package com.chat.sdk.events.open_proactive

/** Added by the app to hear the widget's open_proactive event. */
fun interface OpenProactiveEventListener {
    fun onOpenProactive(agent: String?, message: String?)
}

/** Called by the widget page's JavaScript bridge on the open_proactive event. */
interface OpenProactiveEventHandler {
    fun onOpenProactive(agent: String?, message: String?)
}

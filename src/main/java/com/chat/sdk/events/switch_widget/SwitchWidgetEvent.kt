package com.chat.sdk.events.switch_widget

/** Added by the app to hear the widget's switch_widget event. */
fun interface SwitchWidgetEventListener {
    fun onSwitchWidget(widgetId: String?)
}

/** Called by the widget page's JavaScript bridge on the switch_widget event. */
interface SwitchWidgetEventHandler {
    fun onSwitchWidget(widgetId: String?)
}

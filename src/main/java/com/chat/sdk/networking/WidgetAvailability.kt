package com.chat.sdk.networking

/**
 * The chat service's answer to whether a widget can take chats now
 * (GET {serviceUrl}/widgets/{widgetId}/availability → {"online": true}).
 */
data class WidgetAvailability(val widgetId: String, val online: Boolean)

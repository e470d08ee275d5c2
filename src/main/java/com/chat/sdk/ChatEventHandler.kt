/*
 * Gathers all twelve per-event handler interfaces from the events packages into one internal type,
 * so that a single object can receive every widget event kind.
 */
package com.chat.sdk

import com.chat.sdk.events.button.ButtonEventHandler
import com.chat.sdk.events.chat_message_received.ChatMessageReceivedEventHandler
import com.chat.sdk.events.chat_message_sent.ChatMessageSentEventHandler
import com.chat.sdk.events.close.CloseEventHandler
import com.chat.sdk.events.message_submit.MessageSubmitEventHandler
import com.chat.sdk.events.minimize.MinimizeEventHandler
import com.chat.sdk.events.open.OpenEventHandler
import com.chat.sdk.events.open_proactive.OpenProactiveEventHandler
import com.chat.sdk.events.ready.ReadyEventHandler
import com.chat.sdk.events.start_callme.StartCallmeEventHandler
import com.chat.sdk.events.start_chat.StartChatEventHandler
import com.chat.sdk.events.switch_widget.SwitchWidgetEventHandler

/**
 * Declares no members of its own, so a class implementing it must implement every listed handler.
 * A new event kind needs its handler added here too.
 */
internal interface ChatEventHandler :
    CloseEventHandler,
    ChatMessageReceivedEventHandler,
    ButtonEventHandler,
    ChatMessageSentEventHandler,
    MessageSubmitEventHandler,
    MinimizeEventHandler,
    OpenEventHandler,
    OpenProactiveEventHandler,
    StartCallmeEventHandler,
    StartChatEventHandler,
    SwitchWidgetEventHandler,
    ReadyEventHandler

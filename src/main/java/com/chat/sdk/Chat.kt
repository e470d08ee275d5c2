package com.chat.sdk

import android.webkit.ValueCallback
import com.chat.sdk.error_handling.ErrorListener
import com.chat.sdk.events.button.ButtonEventListener
import com.chat.sdk.events.chat_message_received.ChatMessageReceivedEventListener
import com.chat.sdk.events.chat_message_sent.ChatMessageSentEventListener
import com.chat.sdk.events.close.CloseEventListener
import com.chat.sdk.events.message_submit.MessageSubmitEventListener
import com.chat.sdk.events.minimize.MinimizeEventListener
import com.chat.sdk.events.open.OpenEventListener
import com.chat.sdk.events.open_proactive.OpenProactiveEventListener
import com.chat.sdk.events.ready.ReadyEventListener
import com.chat.sdk.events.start_callme.StartCallmeEventListener
import com.chat.sdk.events.start_chat.StartChatEventListener
import com.chat.sdk.events.switch_widget.SwitchWidgetEventListener
import com.chat.sdk.networking.WidgetAvailability

/**
 * The chat widget's public calls. Listeners are called on the main thread; the result callbacks
 * receive the widget script call's result as evaluateJavascript gives it.
 */
interface Chat {

    /**
     * Where the widget comes from and how the page talks to it.
     *
     * @param widgetId the chat widget to show
     * @param scriptUrl folder of the widget scripts; the page loads `scriptUrl/widgetId.js`
     * @param apiName global name of the widget script's API (startLink, showButton, ...)
     * @param baseUrl address the page is loaded under
     * @param serviceUrl the chat service, asked for the widget's availability
     * @param customVariables JavaScript globals set before the widget script runs
     */
    data class Configuration(
        val widgetId: String,
        val scriptUrl: String,
        val apiName: String,
        val baseUrl: String,
        val serviceUrl: String,
        val customVariables: CustomVariables?
    ) {
        val scriptAddress get() = "${scriptUrl.trimEnd('/')}/$widgetId.js"
    }

    fun addButtonEventListener(listener: ButtonEventListener)
    fun addChatMessageReceivedListener(listener: ChatMessageReceivedEventListener)
    fun addChatMessageSentListener(listener: ChatMessageSentEventListener)
    fun addCloseListener(listener: CloseEventListener)
    fun addErrorListener(listener: ErrorListener)
    fun addMessageSubmitListener(listener: MessageSubmitEventListener)
    fun addMinimizeListener(listener: MinimizeEventListener)
    fun addOpenListener(listener: OpenEventListener)
    fun addOpenProactiveListener(listener: OpenProactiveEventListener)
    fun addReadyEventListener(listener: ReadyEventListener)
    fun addStartCallMeListener(listener: StartCallmeEventListener)
    fun addStartChatListener(listener: StartChatEventListener)
    fun addSwitchWidgetListener(listener: SwitchWidgetEventListener)

    fun removeButtonEventListener(listener: ButtonEventListener)
    fun removeChatMessageReceivedListener(listener: ChatMessageReceivedEventListener)
    fun removeChatMessageSentListener(listener: ChatMessageSentEventListener)
    fun removeCloseListener(listener: CloseEventListener)
    fun removeErrorListener(listener: ErrorListener)
    fun removeMessageSubmitListener(listener: MessageSubmitEventListener)
    fun removeMinimizeListener(listener: MinimizeEventListener)
    fun removeOpenListener(listener: OpenEventListener)
    fun removeOpenProactiveListener(listener: OpenProactiveEventListener)
    fun removeReadyEventListener(listener: ReadyEventListener)
    fun removeStartCallMeListener(listener: StartCallmeEventListener)
    fun removeStartChatListener(listener: StartChatEventListener)
    fun removeSwitchWidgetListener(listener: SwitchWidgetEventListener)

    /**
     * Asks the chat service whether the widget can take chats; blocking, so call it off the main
     * thread. Throws NetworkException when the service cannot answer, InternalException when no
     * configuration is set.
     */
    fun checkWidgetAvailability(): WidgetAvailability
    fun checkWidgetAvailability(widgetId: String): WidgetAvailability

    fun clearAllCookies(resultCallback: ValueCallback<String>?)
    fun hideButton(resultCallback: ValueCallback<String>?)
    fun showButton(resultCallback: ValueCallback<String>?)
    fun startLink(resultCallback: ValueCallback<String>?)

    /** True once the widget reported ready. */
    fun isReady(): Boolean
    fun reload()

    /** Validates the configuration (a rejected one reaches onInternalError) and loads the page. */
    fun setConfiguration(configuration: Chat.Configuration)
    fun setShowFileChooserListener(showFileChooserListener: ShowFileChooserListener)
}

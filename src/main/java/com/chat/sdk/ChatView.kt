/*
 * Exposes the chat widget as an ordinary Android layout: a FrameLayout that implements Chat by
 * holding one ChatWebView and forwarding each call to it unchanged. Listener registration and
 * removal, configuration, availability checks, cookie clearing, showing and hiding the button, and
 * starting a link all pass straight through. Their results, threading and callback timing are
 * whatever ChatWebView gives. The layout starts hidden, and none of its methods change its
 * visibility, so the host must make it visible.
 */
package com.chat.sdk

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.webkit.ValueCallback
import android.widget.FrameLayout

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
 * The primary constructor is private so the web view can be handed in directly. Outside callers
 * use the public constructor, which always builds a new ChatWebView.
 */
class ChatView private constructor(
  context: Context,
  attributeSet: AttributeSet? = null,
  private val chat: ChatWebView
) : FrameLayout(context, attributeSet), Chat {

  /**
   * Offers the (Context, AttributeSet) signature that layout inflation calls. The web view is
   * created from the same context as this layout, and attributeSet defaults to null when the view
   * is built in code.
   */
  constructor(context: Context, attributeSet: AttributeSet? = null) : this(context, attributeSet, ChatWebView(context))

  init {
    // The web view fills this layout in both directions and is its only child at construction, so
    // it is the whole visible surface.
    addView(chat, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    // GONE means the layout takes no space in its parent until the host sets it visible.
    visibility = View.GONE
  }

  /**
   * Each add/remove method below hands the listener object straight to ChatWebView. This wrapper
   * keeps no list of its own, so all registration state lives in ChatWebView.
   */
  override fun addButtonEventListener(listener: ButtonEventListener) {
    chat.addButtonEventListener(listener)
  }

  override fun addChatMessageReceivedListener(listener: ChatMessageReceivedEventListener) {
    chat.addChatMessageReceivedListener(listener)
  }

  override fun addChatMessageSentListener(listener: ChatMessageSentEventListener) {
    chat.addChatMessageSentListener(listener)
  }

  override fun addCloseListener(listener: CloseEventListener) {
    chat.addCloseListener(listener)
  }

  override fun addErrorListener(listener: ErrorListener) {
    chat.addErrorListener(listener)
  }

  override fun addMessageSubmitListener(listener: MessageSubmitEventListener) {
    chat.addMessageSubmitListener(listener)
  }

  override fun addMinimizeListener(listener: MinimizeEventListener) {
    chat.addMinimizeListener(listener)
  }

  override fun addOpenListener(listener: OpenEventListener) {
    chat.addOpenListener(listener)
  }

  override fun addOpenProactiveListener(listener: OpenProactiveEventListener) {
    chat.addOpenProactiveListener(listener)
  }

  override fun addReadyEventListener(listener: ReadyEventListener) {
    chat.addReadyEventListener(listener)
  }

  override fun addStartCallMeListener(listener: StartCallmeEventListener) {
    chat.addStartCallMeListener(listener)
  }

  override fun addStartChatListener(listener: StartChatEventListener) {
    chat.addStartChatListener(listener)
  }

  override fun addSwitchWidgetListener(listener: SwitchWidgetEventListener) {
    chat.addSwitchWidgetListener(listener)
  }

  /**
   * Both availability overloads return ChatWebView's answer directly to the caller. This one
   * passes no widget id, while the overload below passes the caller's widgetId.
   */
  override fun checkWidgetAvailability(): WidgetAvailability {
    return chat.checkWidgetAvailability()
  }

  override fun checkWidgetAvailability(widgetId: String): WidgetAvailability {
    return chat.checkWidgetAvailability(widgetId)
  }

  /**
   * The nullable ValueCallback is forwarded as given, null included. The same holds for
   * hideButton, showButton and startLink.
   */
  override fun clearAllCookies(resultCallback: ValueCallback<String>?) {
    chat.clearAllCookies(resultCallback)
  }

  override fun hideButton(resultCallback: ValueCallback<String>?) {
    chat.hideButton(resultCallback)
  }

  /**
   * Nothing is cached here, so each call asks the web view again.
   */
  override fun isReady(): Boolean {
    return chat.isReady()
  }

  /**
   * Returning the forwarded call is the same as just making it, since both sides return Unit.
   */
  override fun reload() {
    return chat.reload()
  }

  override fun removeButtonEventListener(listener: ButtonEventListener) {
    chat.removeButtonEventListener(listener)
  }

  override fun removeChatMessageReceivedListener(listener: ChatMessageReceivedEventListener) {
    chat.removeChatMessageReceivedListener(listener)
  }

  override fun removeChatMessageSentListener(listener: ChatMessageSentEventListener) {
    chat.removeChatMessageSentListener(listener)
  }

  override fun removeCloseListener(listener: CloseEventListener) {
    chat.removeCloseListener(listener)
  }

  override fun removeErrorListener(listener: ErrorListener) {
    chat.removeErrorListener(listener)
  }

  override fun removeMessageSubmitListener(listener: MessageSubmitEventListener) {
    chat.removeMessageSubmitListener(listener)
  }

  override fun removeMinimizeListener(listener: MinimizeEventListener) {
    chat.removeMinimizeListener(listener)
  }

  override fun removeOpenListener(listener: OpenEventListener) {
    chat.removeOpenListener(listener)
  }

  override fun removeOpenProactiveListener(listener: OpenProactiveEventListener) {
    chat.removeOpenProactiveListener(listener)
  }

  override fun removeReadyEventListener(listener: ReadyEventListener) {
    chat.removeReadyEventListener(listener)
  }

  override fun removeStartCallMeListener(listener: StartCallmeEventListener) {
    chat.removeStartCallMeListener(listener)
  }

  override fun removeStartChatListener(listener: StartChatEventListener) {
    chat.removeStartChatListener(listener)
  }

  override fun removeSwitchWidgetListener(listener: SwitchWidgetEventListener) {
    chat.removeSwitchWidgetListener(listener)
  }

  /**
   * Configuration is forwarded at once. This class imposes no order between it and listener
   * registration, so any ordering rule comes from ChatWebView.
   */
  override fun setConfiguration(configuration: Chat.Configuration) {
    chat.setConfiguration(configuration)
  }

  /**
   * There is one file-chooser listener, set rather than added, unlike the event listeners above. A
   * second call goes to ChatWebView in the same way.
   */
  override fun setShowFileChooserListener(showFileChooserListener: ShowFileChooserListener) {
    chat.setShowFileChooserListener(showFileChooserListener)
  }

  override fun showButton(resultCallback: ValueCallback<String>?) {
    chat.showButton(resultCallback)
  }

  override fun startLink(resultCallback: ValueCallback<String>?) {
    chat.startLink(resultCallback)
  }
}

package com.chat.sdk.utils

import android.content.Context
import android.webkit.WebView
import com.chat.sdk.Chat
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * Loads the widget page into the web view under the configuration's base address: the custom
 * variables block, the widget script (scriptUrl/widgetId.js) and glue that subscribes to each
 * widget event through the widget API's on(event, callback) and reports it to the JavaScript
 * interface named BRIDGE. Expects a validated configuration.
 */
class DefaultContentLoader(
    private val webView: WebView,
    private val assembler: JavascriptVariablesBlockAssembler = DefaultJavascriptVariablesBlockAssembler()
) : ContentLoader {

    override fun load(context: Context, configuration: Chat.Configuration) {
        val variables = assembler.assemble(configuration.customVariables?.jsVariables.orEmpty())
        val glue = EVENTS.joinToString("\n") { (event, call) -> "api.on('$event', function (a, b, c) { bridge.$call; });" }
        val page = """<!DOCTYPE html>
<html><head><meta name="viewport" content="width=device-width, initial-scale=1"></head><body>
${if (variables == null) "" else "<script>\n$variables\n</script>"}
<script src="${configuration.scriptAddress.toHttpUrl()}"></script>
<script>
(function (api, bridge) {
if (!api) return;
function s(v) { return v == null ? null : String(v); }
$glue
})(window.${configuration.apiName}, window.$BRIDGE);
</script>
</body></html>"""
        webView.loadDataWithBaseURL(configuration.baseUrl, page, "text/html", "utf-8", null)
    }

    companion object {
        /** Name of ChatWebView's JavaScript interface in the page. */
        const val BRIDGE = "ChatSdkBridge"

        /** Widget event name → the bridge call it makes (a, b, c are the event's arguments). */
        private val EVENTS = listOf(
            "button" to "onButton()",
            "chat_message_received" to "onChatMessageReceived(s(a), s(b))",
            "chat_message_sent" to "onChatMessageSent(s(a))",
            "close" to "onClose(s(a), s(b))",
            "message_submit" to "onMessageSubmit(s(a), s(b))",
            "minimize" to "onMinimize(!!a, s(b), s(c))",
            "open" to "onOpen(s(a))",
            "open_proactive" to "onOpenProactive(s(a), s(b))",
            "ready" to "onReady()",
            "start_callme" to "onStartCallme(s(a))",
            "start_chat" to "onStartChat(s(a), s(b), s(c))",
            "switch_widget" to "onSwitchWidget(s(a))"
        )
    }
}

/*
 * Tests the chat dialog opened from the login screen's menu and the SDK's ChatView used on its
 * own, driving the WebView through Robolectric's shadow. Page events enter by calling the
 * JavaScript interface object registered as ChatSdkBridge, and load failures by calling the web
 * view client directly. Script calls are read back from the shadow's last evaluated JavaScript and
 * its callback. ChatServiceStub answers widget-availability queries. Recorder implements every
 * listener and error interface and logs each call as name:method(args), so one list shows which
 * listeners fired and in what order.
 */
package com.pelnevex.denverzoomobile

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import com.chat.sdk.Chat
import com.chat.sdk.ChatView
import com.chat.sdk.CustomVariables
import com.chat.sdk.CustomVariables.JsVariable
import com.chat.sdk.error_handling.ErrorListener
import com.chat.sdk.error_handling.InternalException
import com.chat.sdk.error_handling.NetworkException
import com.chat.sdk.events.button.ButtonEventListener
import com.chat.sdk.events.chat_message_received.ChatMessageReceivedEventListener
import com.chat.sdk.events.chat_message_sent.ChatMessageSentEventListener
import com.chat.sdk.events.close.CloseEventHandler
import com.chat.sdk.events.close.CloseEventListener
import com.chat.sdk.events.message_submit.MessageSubmitEventListener
import com.chat.sdk.events.minimize.MinimizeEventHandler
import com.chat.sdk.events.minimize.MinimizeEventListener
import com.chat.sdk.events.open.OpenEventListener
import com.chat.sdk.events.open_proactive.OpenProactiveEventListener
import com.chat.sdk.events.ready.ReadyEventHandler
import com.chat.sdk.events.ready.ReadyEventListener
import com.chat.sdk.events.start_callme.StartCallmeEventListener
import com.chat.sdk.events.start_chat.StartChatEventListener
import com.chat.sdk.events.switch_widget.SwitchWidgetEventListener
import com.chat.sdk.networking.WidgetAvailability
import com.chat.sdk.utils.DefaultConfigurationValidator
import com.chat.sdk.utils.DefaultJavascriptVariablesBlockAssembler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.chat.ChatServiceStub

@RunWith(RobolectricTestRunner::class)
class ChatTest : AppTest() {
    /**
     * A configuration that passes validation; tests derive failing ones with copy, and swap in the
     * stub's URL where availability is queried.
     */
    private val config = Chat.Configuration("zoo-desk", "https://chat.example/js", "ZooChat", "https://zoo.example",
        "http://127.0.0.1:9", CustomVariables(listOf(JsVariable("visitor", "Alex"))))

    @Test
    fun chatActionOpensTheDialogWhichShowsWhenReadyAndGoesOnCloseMinimizeOrError() {
        val screen = launch(LoginActivity::class.java).get()
        // Runs pending fragment transactions after the menu click so the dialog fragment can be
        // found by its tag at once.
        fun open(): ChatDialogFragment {
            shadowOf(screen).clickMenuItem(R.id.action_chat)
            screen.supportFragmentManager.executePendingTransactions()
            return screen.supportFragmentManager.findFragmentByTag("chat_dialog_fragment") as ChatDialogFragment
        }
        // settle stops early once the fragment is detached; isAdded is read again so a timeout
        // gives false.
        fun gone(dialog: ChatDialogFragment): Boolean {
            settle { !dialog.isAdded }
            return !dialog.isAdded
        }
        var dialog = open()
        var chat = dialog.requireView().findViewById<ChatView>(R.id.chat_view)
        var web = chat.getChildAt(0) as WebView
        assertTrue(dialog.dialog!!.isShowing)
        // The chat view starts hidden and the close button invisible until the widget reports
        // ready.
        assertEquals(View.GONE, chat.visibility)
        assertEquals(View.INVISIBLE, dialog.requireView().findViewById<View>(R.id.chat_close_button).visibility)
        (bridge(web) as ReadyEventHandler).onReady()
        settle { shadowOf(web).lastEvaluatedJavascript != null }
        assertTrue(shadowOf(web).lastEvaluatedJavascript.endsWith(".startLink();"))
        // Answers that script's callback; only then does the chat view turn visible.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("null")
        assertEquals(View.VISIBLE, chat.visibility)
        (bridge(web) as CloseEventHandler).onClose("chat", "ended")
        assertTrue(gone(dialog))

        dialog = open()
        (bridge(dialog.requireView().findViewById<ChatView>(R.id.chat_view).getChildAt(0) as WebView) as MinimizeEventHandler)
            .onMinimize(true, "chat", "box")
        assertTrue(gone(dialog))

        // The widget script fails to load; then a rejected configuration: each shows the close button and the toast.
        for (scriptFails in listOf(true, false)) {
            dialog = open()
            chat = dialog.requireView().findViewById(R.id.chat_view)
            web = chat.getChildAt(0) as WebView
            val close = dialog.requireView().findViewById<Button>(R.id.chat_close_button)
            // Clears earlier toasts so the assertion sees this pass's toast.
            ShadowToast.reset()
            // Extracts the widget script's src URL from the loaded page and reports that URL as
            // failed to the web view client.
            if (scriptFails) loadError(web, Regex("src=\"([^\"]+)\"").find(shadowOf(web).lastLoadDataWithBaseURL.data)!!.groupValues[1])
            else chat.setConfiguration(config.copy(widgetId = "no such widget"))
            settle { close.visibility == View.VISIBLE }
            assertEquals(View.VISIBLE, close.visibility)
            assertEquals("Unable to start chat", ShadowToast.getTextOfLatestToast())
            close.performClick()
            assertTrue(gone(dialog))
        }
    }

    /**
     * ChatView built directly. A Recorder added and then removed must hear nothing. The
     * configuration loads a page holding the variables block and the widget script, and each
     * bridge call the page's glue makes reaches the kept Recorder.
     */
    @Test
    fun chatViewAsALibrary() {
        val service = ChatServiceStub(mapOf("zoo-desk" to true, "night-desk" to false))
        val chat = ChatView(app)
        val web = chat.getChildAt(0) as WebView
        val log = mutableListOf<String>()
        val kept = Recorder("kept", log)
        val dropped = Recorder("dropped", log)
        kept.addTo(chat)
        dropped.addTo(chat)
        dropped.removeFrom(chat)
        chat.setConfiguration(config.copy(serviceUrl = service.url))

        // setConfiguration loads the page at once with the configured base URL. The variables
        // block comes before the widget script, and the glue is passed the API object and the
        // bridge.
        val page = shadowOf(web).lastLoadDataWithBaseURL
        assertEquals("https://zoo.example", page.baseUrl)
        assertTrue(page.data.contains("<script>\nvar visitor = \"Alex\";\n</script>\n<script src=\"https://chat.example/js/zoo-desk.js\"></script>"))
        assertTrue(page.data.contains("(window.ZooChat, window.ChatSdkBridge)"))

        // Play the widget: each event the page's glue reports is called on the bridge as the glue calls it.
        assertFalse(chat.isReady())
        val bridge = bridge(web)
        // Finds each "bridge.name(" call in the page and requires a single @JavascriptInterface
        // method of that name. It invokes it with true for Boolean parameters and "a", "b", "c" by
        // position otherwise; onMinimize(Boolean, String, String) gets true, "b", "c", giving the
        // logged onMinimize(true,b,c).
        for (call in Regex("bridge\\.(\\w+)\\(").findAll(page.data)) {
            val method = bridge.javaClass.methods.single { it.name == call.groupValues[1] }
            assertTrue(method.name, method.isAnnotationPresent(JavascriptInterface::class.java))
            method.invoke(bridge, *method.parameterTypes.mapIndexed { i, type -> if (type == Boolean::class.java) true else "abc"[i].toString() }.toTypedArray())
        }
        // Playing onReady through the bridge is what makes isReady true.
        assertTrue(chat.isReady())
        // A failed image produces no error; the failed widget script gives onNetworkError and an
        // invalid API name gives onInternalError, the log's last two entries.
        loadError(web, "https://zoo.example/logo.png")
        loadError(web, "https://chat.example/js/zoo-desk.js")
        chat.setConfiguration(config.copy(apiName = "not an identifier"))
        settle(300)
        // Events appear in the order their calls occur in the page, all under "kept".
        assertEquals(listOf("onButton()", "onChatMessageReceived(a,b)", "onChatMessageSent(a)", "onClose(a,b)",
            "onMessageSubmit(a,b)", "onMinimize(true,b,c)", "onOpen(a)", "onOpenProactive(a,b)", "onReady()", "onStartCallme(a)",
            "onStartChat(a,b,c)", "onSwitchWidget(a)", "onNetworkError()", "onInternalError()").map { "kept:$it" }, log)

        // With no argument, the configured widget id is queried.
        assertEquals(WidgetAvailability("zoo-desk", true), chat.checkWidgetAvailability())
        assertEquals(WidgetAvailability("night-desk", false), chat.checkWidgetAvailability("night-desk"))
        service.stop()

        val result = ValueCallback<String> {}
        // Each command evaluates "ZooChat.name();" in the web view and hands over the caller's own
        // callback object, checked with assertSame.
        for ((call, name) in listOf(chat::showButton to "showButton", chat::hideButton to "hideButton",
                chat::startLink to "startLink", chat::clearAllCookies to "clearAllCookies")) {
            call(result)
            assertEquals("ZooChat.$name();", shadowOf(web).lastEvaluatedJavascript)
            assertSame(result, shadowOf(web).lastEvaluatedJavascriptCallback)
        }
        chat.reload()
        assertEquals(1, shadowOf(web).reloadInvocations)

        var chosen: ValueCallback<Array<Uri>>? = null
        // The listener captures the callback it is given and returns true.
        chat.setShowFileChooserListener { callback, _ -> chosen = callback; true }
        val pick = ValueCallback<Array<Uri>> {}
        // The web chrome client passes its file callback to the listener and returns the
        // listener's true.
        assertTrue(shadowOf(web).webChromeClient.onShowFileChooser(web, pick, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }))
        assertSame(pick, chosen)
    }

    /**
     * Valid configurations pass, including one with a null variable list. Each bad one must throw
     * InternalException, with its text as the assertion message naming the failing case.
     */
    @Test
    fun validatorRejectsWhatCannotGoIntoThePageAndVariablesAreQuoted() {
        val validator = DefaultConfigurationValidator()
        validator.validate(config)
        validator.validate(config.copy(widgetId = "Desk_2-b", customVariables = null))
        for (bad in listOf(config.copy(widgetId = ""), config.copy(widgetId = "a\"b"), config.copy(scriptUrl = "ftp://chat.example"),
                config.copy(baseUrl = "zoo.example"), config.copy(serviceUrl = ""), config.copy(apiName = "Zoo.Chat"),
                config.copy(apiName = "1Chat"), config.copy(customVariables = CustomVariables(listOf(JsVariable("visitor-name", "x"))))))
            assertThrows(bad.toString(), InternalException::class.java) { validator.validate(bad) }

        val assembler = DefaultJavascriptVariablesBlockAssembler()
        // No variables yields null, not an empty block.
        assertNull(assembler.assemble(emptyList()))
        // Values are quoted with escapes: say "hi" becomes "say \"hi\"" and </script> becomes
        // "<\/script>", so a value cannot end the page's script tag.
        assertEquals("var a = \"say \\\"hi\\\"\";\nvar b = \"<\\/script>\";",
            assembler.assemble(listOf(JsVariable("a", "say \"hi\""), JsVariable("b", "</script>"))))
    }

    /**
     * Before any configuration, availability checks throw InternalException, while startLink
     * reports onInternalError to listeners instead of throwing. Once configured, an unknown widget
     * throws NetworkException, as does any query after the stub stops.
     */
    @Test
    fun unconfiguredOrUnanswerableCallsFail() {
        val chat = ChatView(app)
        val errors = mutableListOf<String>()
        Recorder("chat", errors).addTo(chat)
        assertThrows(InternalException::class.java) { chat.checkWidgetAvailability() }
        chat.startLink(null)
        settle { errors.isNotEmpty() }
        assertEquals(listOf("chat:onInternalError()"), errors)
        val service = ChatServiceStub(mapOf("zoo-desk" to true))
        chat.setConfiguration(config.copy(serviceUrl = service.url))
        assertThrows(NetworkException::class.java) { chat.checkWidgetAvailability("closed-desk") }
        service.stop()
        assertThrows(NetworkException::class.java) { chat.checkWidgetAvailability() }
    }

    /**
     * The object registered under ChatSdkBridge; tests cast it to the SDK's handler interfaces or
     * call its methods by reflection.
     */
    private fun bridge(web: WebView): Any = shadowOf(web).getJavascriptInterface("ChatSdkBridge")

    /** The web view's client hears that the page's resource [url] failed to load. */
    private fun loadError(web: WebView, url: String) =
        shadowOf(web).webViewClient.onReceivedError(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = false
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }, object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        })

    /** Hears every chat event and error, logging "name:call(arguments)". */
    private class Recorder(val name: String, val log: MutableList<String>) : ButtonEventListener,
        ChatMessageReceivedEventListener, ChatMessageSentEventListener, CloseEventListener, MessageSubmitEventListener,
        MinimizeEventListener, OpenEventListener, OpenProactiveEventListener, ReadyEventListener, StartCallmeEventListener,
        StartChatEventListener, SwitchWidgetEventListener, ErrorListener {
        // Null arguments join as "null"; hear("onOpen", "a") from the kept Recorder logs
        // "kept:onOpen(a)".
        private fun hear(call: String, vararg args: Any?) { log += "$name:$call(${args.joinToString(",")})" }
        override fun onButton() = hear("onButton")
        override fun onChatMessageReceived(agent: String?, message: String?) = hear("onChatMessageReceived", agent, message)
        override fun onChatMessageSent(message: String?) = hear("onChatMessageSent", message)
        override fun onClose(type: String?, status: String?) = hear("onClose", type, status)
        override fun onMessageSubmit(email: String?, message: String?) = hear("onMessageSubmit", email, message)
        override fun onMinimize(isMinimized: Boolean?, chatType: String?, boxType: String?) = hear("onMinimize", isMinimized, chatType, boxType)
        override fun onOpen(status: String?) = hear("onOpen", status)
        override fun onOpenProactive(agent: String?, message: String?) = hear("onOpenProactive", agent, message)
        override fun onReady() = hear("onReady")
        override fun onStartCallme(phone: String?) = hear("onStartCallme", phone)
        override fun onStartChat(email: String?, message: String?, type: String?) = hear("onStartChat", email, message, type)
        override fun onSwitchWidget(widgetId: String?) = hear("onSwitchWidget", widgetId)
        override fun onNetworkError(networkException: NetworkException) = hear("onNetworkError")
        override fun onInternalError(internalException: InternalException) = hear("onInternalError")

        // Registers on all thirteen listener kinds; removeFrom below undoes each one, so a removed
        // Recorder hears nothing.
        fun addTo(chat: ChatView) = with(chat) {
            val r = this@Recorder
            addButtonEventListener(r); addChatMessageReceivedListener(r); addChatMessageSentListener(r)
            addCloseListener(r); addMessageSubmitListener(r); addMinimizeListener(r)
            addOpenListener(r); addOpenProactiveListener(r); addReadyEventListener(r)
            addStartCallMeListener(r); addStartChatListener(r); addSwitchWidgetListener(r)
            addErrorListener(r)
        }

        fun removeFrom(chat: ChatView) = with(chat) {
            val r = this@Recorder
            removeButtonEventListener(r); removeChatMessageReceivedListener(r); removeChatMessageSentListener(r)
            removeCloseListener(r); removeMessageSubmitListener(r); removeMinimizeListener(r)
            removeOpenListener(r); removeOpenProactiveListener(r); removeReadyEventListener(r)
            removeStartCallMeListener(r); removeStartChatListener(r); removeSwitchWidgetListener(r)
            removeErrorListener(r)
        }
    }
}

/*
 * Hosts the chat widget in a web view and carries traffic in both directions. setConfiguration
 * validates and stores a Chat.Configuration, clears the ready flag and has the loader build the
 * page. The page's glue then calls the @JavascriptInterface methods, and each one posts its event
 * through fire to the listeners registered for that listener type. Commands go the other way:
 * callApi runs them with evaluateJavascript on the configured API object, and
 * checkWidgetAvailability asks the service over HTTP. Both need a configuration first; until one
 * is set, callApi reports an InternalException and checkWidgetAvailability throws one.
 */
package com.chat.sdk

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.chat.sdk.error_handling.ErrorListener
import com.chat.sdk.error_handling.InternalException
import com.chat.sdk.error_handling.NetworkException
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
import com.chat.sdk.utils.ConfigurationValidator
import com.chat.sdk.utils.ContentLoader
import com.chat.sdk.utils.DefaultConfigurationValidator
import com.chat.sdk.utils.DefaultContentLoader
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

/**
 * The web view that runs the chat widget. It is its own JavaScript interface (DefaultContentLoader.BRIDGE):
 * the page's glue calls the ChatEventHandler methods from the bridge thread, and each event is
 * handed to the listeners added for it on the main thread.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class ChatWebView(
    context: Context,
    private val validator: ConfigurationValidator = DefaultConfigurationValidator()
) : WebView(context), Chat, ChatEventHandler {

    /**
     * The loader gets this view and loads the built page into it through loadDataWithBaseURL.
     */
    private val loader: ContentLoader = DefaultContentLoader(this)
    /**
     * fire posts through this main-looper handler, so listeners run on the main thread even though
     * the bridge methods are called on the JavaScript bridge thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by the listener interface's Class as fixed by the reified T in add, remove and fire;
     * only fire's posted runnables read it, on the main thread.
     */
    private val listeners = HashMap<Class<*>, MutableSet<Any>>()
    /**
     * Null until a configuration passes validation; callApi, both availability checks and
     * onReceivedError read it.
     */
    private var configuration: Chat.Configuration? = null
    private var showFileChooserListener: ShowFileChooserListener? = null
    /**
     * Written by onReady on the bridge thread and read by isReady from the app's thread, hence
     * volatile; setConfiguration resets it for each new page.
     */
    @Volatile private var ready = false

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Registered before any page is loaded, under the same name the loader's glue reads as
        // window.BRIDGE; the page can reach only the @JavascriptInterface methods.
        addJavascriptInterface(this, DefaultContentLoader.BRIDGE)
        webViewClient = object : WebViewClient() {
            // The page itself comes from loadDataWithBaseURL, so the widget script is what can fail.
            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Failures of other resources, such as images, are ignored; only the main frame or
                // a request whose URL string equals scriptAddress is reported.
                if (request.isForMainFrame || request.url.toString() == configuration?.scriptAddress)
                    fire<ErrorListener> { it.onNetworkError(NetworkException("${request.url}: ${error.description}")) }
            }
        }
        webChromeClient = object : WebChromeClient() {
            // With no listener set this returns false, which tells WebView the chooser was not
            // handled.
            override fun onShowFileChooser(
                webView: WebView, filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: FileChooserParams
            ) = showFileChooserListener?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false
        }
    }

    private inline fun <reified T : Any> add(listener: T) {
        // T is the declared parameter type of the calling override, so an object implementing two
        // listener interfaces is stored under each type it was added as; the set ignores a second
        // add of the same object and keeps the order of adding.
        listeners.getOrPut(T::class.java) { LinkedHashSet() }.add(listener)
    }

    private inline fun <reified T : Any> remove(listener: T) {
        // Removing an unknown listener, or one of a type never added, does nothing.
        listeners[T::class.java]?.remove(listener)
    }

    /** Calls every listener of type T on the main thread. */
    private inline fun <reified T : Any> fire(crossinline call: (T) -> Unit) {
        // The set is looked up when the runnable runs, not when fire is called, and is copied with
        // toList, so a listener that removes itself during the call does not disturb the loop; the
        // cast holds because only add<T> fills the set under T.
        main.post { listeners[T::class.java]?.toList()?.forEach { call(it as T) } }
    }

    /** Runs `apiName.function()` of the widget script. */
    private fun callApi(function: String, resultCallback: ValueCallback<String>?) {
        val apiName = configuration?.apiName
        // When unconfigured the result callback is never called. Otherwise, with apiName "Widget",
        // startLink evaluates "Widget.startLink();".
        if (apiName == null) fire<ErrorListener> { it.onInternalError(InternalException("Chat is not configured")) }
        else evaluateJavascript("$apiName.$function();", resultCallback)
    }

    override fun setConfiguration(configuration: Chat.Configuration) {
        try {
            // The validator signals rejection by throwing InternalException.
            validator.validate(configuration)
        } catch (e: InternalException) {
            fire<ErrorListener> { it.onInternalError(e) }
            // A rejected configuration leaves the previous configuration and page in place and
            // reaches error listeners instead of the caller.
            return
        }
        this.configuration = configuration
        // Cleared before loading, so isReady stays false until the new page's widget sends ready.
        ready = false
        // Runs after the configuration is stored, because onReceivedError compares failing
        // requests against its scriptAddress during this load.
        loader.load(context, configuration)
    }

    override fun setShowFileChooserListener(showFileChooserListener: ShowFileChooserListener) {
        // Replaces any earlier listener; only one is held.
        this.showFileChooserListener = showFileChooserListener
    }

    override fun isReady() = ready

    /**
     * Each command calls the same-named function of the widget API through callApi.
     */
    override fun startLink(resultCallback: ValueCallback<String>?) = callApi("startLink", resultCallback)
    override fun showButton(resultCallback: ValueCallback<String>?) = callApi("showButton", resultCallback)
    override fun hideButton(resultCallback: ValueCallback<String>?) = callApi("hideButton", resultCallback)
    override fun clearAllCookies(resultCallback: ValueCallback<String>?) = callApi("clearAllCookies", resultCallback)

    /**
     * Throws before any network call when unconfigured.
     */
    override fun checkWidgetAvailability() =
        checkWidgetAvailability(configuration?.widgetId ?: throw InternalException("Chat is not configured"))

    override fun checkWidgetAvailability(widgetId: String): WidgetAvailability {
        // Even with an explicit widget id, the service address still comes from the configuration.
        val serviceUrl = configuration?.serviceUrl ?: throw InternalException("Chat is not configured")
        // addPathSegment appends and encodes each segment: a service address with path "/api" and
        // widget "abc" gives "/api/widgets/abc/availability".
        val url = serviceUrl.toHttpUrl().newBuilder()
            .addPathSegment("widgets").addPathSegment(widgetId).addPathSegment("availability").build()
        try {
            // execute blocks the calling thread; use closes the response on every path out.
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                if (!response.isSuccessful) throw NetworkException("$url: HTTP ${response.code}")
                // A reply that is not JSON, or that has no boolean "online", throws JSONException,
                // which the IOException catch does not take.
                return WidgetAvailability(widgetId, JSONObject(response.body!!.string()).getBoolean("online"))
            }
        } catch (e: IOException) {
            // Connection and read failures are wrapped with the URL, keeping the cause; a
            // NetworkException thrown above is not an IOException and passes through unchanged.
            throw NetworkException("$url: ${e.message}", e)
        }
    }

    /**
     * Each add fixes T to its parameter's interface, which is the key fire later looks up.
     */
    override fun addButtonEventListener(listener: ButtonEventListener) = add(listener)
    override fun addChatMessageReceivedListener(listener: ChatMessageReceivedEventListener) = add(listener)
    override fun addChatMessageSentListener(listener: ChatMessageSentEventListener) = add(listener)
    override fun addCloseListener(listener: CloseEventListener) = add(listener)
    override fun addErrorListener(listener: ErrorListener) = add(listener)
    override fun addMessageSubmitListener(listener: MessageSubmitEventListener) = add(listener)
    override fun addMinimizeListener(listener: MinimizeEventListener) = add(listener)
    override fun addOpenListener(listener: OpenEventListener) = add(listener)
    override fun addOpenProactiveListener(listener: OpenProactiveEventListener) = add(listener)
    override fun addReadyEventListener(listener: ReadyEventListener) = add(listener)
    override fun addStartCallMeListener(listener: StartCallmeEventListener) = add(listener)
    override fun addStartChatListener(listener: StartChatEventListener) = add(listener)
    override fun addSwitchWidgetListener(listener: SwitchWidgetEventListener) = add(listener)

    override fun removeButtonEventListener(listener: ButtonEventListener) = remove(listener)
    override fun removeChatMessageReceivedListener(listener: ChatMessageReceivedEventListener) = remove(listener)
    override fun removeChatMessageSentListener(listener: ChatMessageSentEventListener) = remove(listener)
    override fun removeCloseListener(listener: CloseEventListener) = remove(listener)
    override fun removeErrorListener(listener: ErrorListener) = remove(listener)
    override fun removeMessageSubmitListener(listener: MessageSubmitEventListener) = remove(listener)
    override fun removeMinimizeListener(listener: MinimizeEventListener) = remove(listener)
    override fun removeOpenListener(listener: OpenEventListener) = remove(listener)
    override fun removeOpenProactiveListener(listener: OpenProactiveEventListener) = remove(listener)
    override fun removeReadyEventListener(listener: ReadyEventListener) = remove(listener)
    override fun removeStartCallMeListener(listener: StartCallmeEventListener) = remove(listener)
    override fun removeStartChatListener(listener: StartChatEventListener) = remove(listener)
    override fun removeSwitchWidgetListener(listener: SwitchWidgetEventListener) = remove(listener)

    // ChatEventHandler: called by the page's glue (on the JavaScript bridge thread).

    @JavascriptInterface
    override fun onButton() = fire<ButtonEventListener> { it.onButton() }

    /**
     * The glue's s() turns null or undefined into null and anything else into String(v), so these
     * strings may be null.
     */
    @JavascriptInterface
    override fun onChatMessageReceived(agent: String?, message: String?) =
        fire<ChatMessageReceivedEventListener> { it.onChatMessageReceived(agent, message) }

    @JavascriptInterface
    override fun onChatMessageSent(message: String?) = fire<ChatMessageSentEventListener> { it.onChatMessageSent(message) }

    @JavascriptInterface
    override fun onClose(type: String?, status: String?) = fire<CloseEventListener> { it.onClose(type, status) }

    @JavascriptInterface
    override fun onMessageSubmit(email: String?, message: String?) =
        fire<MessageSubmitEventListener> { it.onMessageSubmit(email, message) }

    /**
     * The glue passes !!a, so isMinimized always arrives as a boolean even though the listener
     * accepts null.
     */
    @JavascriptInterface
    override fun onMinimize(isMinimized: Boolean, chatType: String?, boxType: String?) =
        fire<MinimizeEventListener> { it.onMinimize(isMinimized, chatType, boxType) }

    @JavascriptInterface
    override fun onOpen(status: String?) = fire<OpenEventListener> { it.onOpen(status) }

    @JavascriptInterface
    override fun onOpenProactive(agent: String?, message: String?) =
        fire<OpenProactiveEventListener> { it.onOpenProactive(agent, message) }

    @JavascriptInterface
    override fun onReady() {
        // Set before firing, so a ready listener that calls isReady already sees true.
        ready = true
        fire<ReadyEventListener> { it.onReady() }
    }

    @JavascriptInterface
    override fun onStartCallme(phone: String?) = fire<StartCallmeEventListener> { it.onStartCallme(phone) }

    @JavascriptInterface
    override fun onStartChat(email: String?, message: String?, type: String?) =
        fire<StartChatEventListener> { it.onStartChat(email, message, type) }

    @JavascriptInterface
    override fun onSwitchWidget(widgetId: String?) = fire<SwitchWidgetEventListener> { it.onSwitchWidget(widgetId) }

    companion object {
        /**
         * One client for all instances, so they share its connection pool.
         */
        private val http = OkHttpClient()
    }
}

package com.chat.sdk

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Receives the chat page's file chooser requests (e.g. an attachment). Returns true when it will
 * call filePathCallback, as WebChromeClient.onShowFileChooser does.
 */
fun interface ShowFileChooserListener {
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean
}

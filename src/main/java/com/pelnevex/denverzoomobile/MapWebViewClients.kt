package com.pelnevex.denverzoomobile

import android.webkit.WebViewClient

/**
 * Web view client of the attraction dialog; links in the content open inside the dialog.
 */
class AttractionWebViewClient : WebViewClient()

/**
 * Web view client of the shop and dining dialog; links in the content open inside the dialog.
 */
class ShoppingWebViewClient : WebViewClient()

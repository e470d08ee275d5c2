/*
 * Converts an HTML string to plain text, using the flagged fromHtml overload on API 24 and above.
 */
package com.pelnevex.denverzoomobile

import android.os.Build
import android.text.Html

class HtmlHelper {
    fun stripHtml(html: String): String {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString()
        } else {
            Html.fromHtml(html).toString()
        }
    }
}

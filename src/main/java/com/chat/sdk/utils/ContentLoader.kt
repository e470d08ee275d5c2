/*
 * Declares one load step taking an Android Context and Chat.Configuration.
 */
package com.chat.sdk.utils

import android.content.Context
import com.chat.sdk.Chat

interface ContentLoader {

    fun load(
        context: Context,
        configuration: Chat.Configuration
    )
}

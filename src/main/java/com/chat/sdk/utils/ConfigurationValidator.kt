/*
 * Declares a single check on a Chat.Configuration that may throw InternalException.
 */
package com.chat.sdk.utils

import com.chat.sdk.Chat
import com.chat.sdk.error_handling.InternalException

interface ConfigurationValidator {

    @Throws(InternalException::class)
    fun validate(configuration: Chat.Configuration)
}

package com.chat.sdk.utils

import com.chat.sdk.Chat
import com.chat.sdk.error_handling.InternalException
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Accepts a configuration whose values can go into the page as they are: a widget id of letters,
 * digits, '_' and '-', http(s) addresses, and JavaScript identifiers for the API and variable names.
 */
class DefaultConfigurationValidator : ConfigurationValidator {

    override fun validate(configuration: Chat.Configuration) {
        val identifier = Regex("[A-Za-z_$][\\w$]*")
        with(configuration) {
            check(widgetId.matches(Regex("[\\w-]+")), "widget id", widgetId)
            for (url in listOf(scriptUrl, baseUrl, serviceUrl)) check(url.toHttpUrlOrNull() != null, "address", url)
            check(apiName.matches(identifier), "API name", apiName)
            customVariables?.jsVariables?.forEach { check(it.name.matches(identifier), "variable name", it.name) }
        }
    }

    private fun check(ok: Boolean, what: String, value: String) {
        if (!ok) throw InternalException("Invalid chat $what: '$value'")
    }
}

/*
 * Declares turning a list of JsVariable entries into a nullable String.
 */
package com.chat.sdk.utils

import com.chat.sdk.CustomVariables

interface JavascriptVariablesBlockAssembler {

    fun assemble(customVariables: List<CustomVariables.JsVariable>): String?
}

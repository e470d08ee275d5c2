package com.chat.sdk.utils

import com.chat.sdk.CustomVariables
import org.json.JSONObject

/**
 * One `var name = "value";` line per variable (values quoted as JSON strings, so they cannot end
 * the script element); null when there are none.
 */
class DefaultJavascriptVariablesBlockAssembler : JavascriptVariablesBlockAssembler {

    override fun assemble(customVariables: List<CustomVariables.JsVariable>): String? =
        if (customVariables.isEmpty()) null
        else customVariables.joinToString("\n") { "var ${it.name} = ${JSONObject.quote(it.value)};" }
}

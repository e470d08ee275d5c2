package com.chat.sdk

/**
 * Variables declared as JavaScript globals in the chat page before the widget script runs.
 */
data class CustomVariables(val jsVariables: List<JsVariable>) {

    /** One global: `var name = "value";`. The name must be a JavaScript identifier. */
    data class JsVariable(val name: String, val value: String)
}

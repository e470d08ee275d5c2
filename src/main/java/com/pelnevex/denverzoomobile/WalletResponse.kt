/*
 * Carries one nullable token string, so readers must handle null.
 */
package com.pelnevex.denverzoomobile

class WalletResponse (
    val token: String?
)

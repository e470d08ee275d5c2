/*
 * Formats a numeric string as a dollar amount with two decimals.
 */
package com.pelnevex.denverzoomobile

import java.math.BigDecimal

class CurrencyHelper() {
    companion object {
        public fun formatForDisplay(currency: String?) : String {
            // Null throws; "12.5" becomes "$12.50".
            val bigDecimal = BigDecimal(currency!!)
            return "$" + String.format("%.2f", bigDecimal)
        }
    }
}

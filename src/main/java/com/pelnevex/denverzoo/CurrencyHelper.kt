/*
 * Formats a numeric string as dollars with two decimals: "12.5" becomes "$12.50".
 */
package com.pelnevex.denverzoo

import java.math.BigDecimal

class CurrencyHelper {

    companion object {
        fun formatForDisplay(currency: String?): String{
            val bigDecimal = BigDecimal(currency!!)

            return "$" + "%.2f".format(bigDecimal)
        }
    }
}

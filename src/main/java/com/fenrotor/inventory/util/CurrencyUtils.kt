/*
 * Formats a number as money with two decimals and comma grouping, prefixed by the session's
 * currency symbol or, when that is blank, a fixed default.
 */
package com.fenrotor.inventory.util

import android.content.Context
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

object CurrencyUtils {
    fun format(context: Context, value: Double): String {
        val session = SessionManager(context)
        return format(session.getCurrencySymbol(), value)
    }

    fun format(symbol: String, value: Double): String {
        // The pattern always gives exactly two decimals, so 1234.5 becomes 1,234.50 and 0 becomes
        // 0.00.
        val formatter = DecimalFormat("#,##0.00", DecimalFormatSymbols(Locale.US).apply {
            groupingSeparator = ','
            decimalSeparator = '.'
        })
        return "${symbol.ifBlank { "₱" }}${formatter.format(value)}"
    }
}

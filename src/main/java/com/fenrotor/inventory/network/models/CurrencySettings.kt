/*
 * Currency display settings read from JSON; updated_at may be null.
 */
package com.fenrotor.inventory.network.models

data class CurrencySettings(
    val currency_symbol: String,
    val currency_code: String,
    val currency_name: String,
    val updated_at: String? = null
)

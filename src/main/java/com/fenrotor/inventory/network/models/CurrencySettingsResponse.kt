/*
 * Wraps a currency settings result in a success flag, an optional payload and an optional message.
 */
package com.fenrotor.inventory.network.models

data class CurrencySettingsResponse(
    val success: Boolean,
    val data: CurrencySettings? = null,
    val message: String? = null
)

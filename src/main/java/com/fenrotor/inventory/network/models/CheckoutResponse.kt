/*
 * Checkout reply; sale is null when the reply carries no receipt.
 */
package com.fenrotor.inventory.network.models

data class CheckoutResponse(
    val success: Boolean,
    val message: String,
    val sale: SaleReceipt? = null
)

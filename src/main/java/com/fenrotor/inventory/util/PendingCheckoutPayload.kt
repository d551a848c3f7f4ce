package com.fenrotor.inventory.util

/**
 * A queued checkout: the locally assigned [localSaleId], the payment, the notes and the [cart] lines.
 */
data class PendingCheckoutPayload(
    val localSaleId: Int,
    val paymentAmount: Double,
    val notes: String,
    val cart: List<PendingCheckoutLine>
)

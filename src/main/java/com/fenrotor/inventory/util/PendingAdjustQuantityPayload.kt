package com.fenrotor.inventory.util

/**
 * Offline stock adjustment. [deltaQuantity] is a change to the stock level, not an absolute total.
 */
data class PendingAdjustQuantityPayload(
    val itemId: Int,
    val deltaQuantity: Int,
    val reason: String
)

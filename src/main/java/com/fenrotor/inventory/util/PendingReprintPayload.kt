package com.fenrotor.inventory.util

/** A queued receipt reprint for the sale [saleId]. */
data class PendingReprintPayload(
    val saleId: Int
)

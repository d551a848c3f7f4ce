package com.fenrotor.inventory.util

/** One line of a queued checkout. */
data class PendingCheckoutLine(
    val itemId: Int,
    val quantity: Int,
    val price: Double
)

package com.fenrotor.inventory.util

/**
 * A queued action on the sale [saleId], with the [reason] given for it.
 */
data class PendingSaleActionPayload(
    val saleId: Int,
    val reason: String
)

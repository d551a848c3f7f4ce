/*
 * Holds a receipt search result: a success flag, summaries defaulting to an empty list, and an
 * optional message.
 */
package com.fenrotor.inventory.network.models

data class ReceiptSearchResponse(
    val success: Boolean,
    val data: List<ReceiptSummary> = emptyList(),
    val message: String? = null
)

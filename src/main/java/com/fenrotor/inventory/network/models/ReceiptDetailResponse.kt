/*
 * Pairs a single sale receipt with a success flag; data and message default to null.
 */
package com.fenrotor.inventory.network.models

data class ReceiptDetailResponse(
    val success: Boolean,
    val data: SaleReceipt? = null,
    val message: String? = null
)

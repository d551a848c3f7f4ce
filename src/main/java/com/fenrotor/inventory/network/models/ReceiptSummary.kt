/*
 * Summarizes one sale for listing, carrying the same header fields as SaleReceipt but no line
 * items.
 */
package com.fenrotor.inventory.network.models

data class ReceiptSummary(
    val sale_id: Int,
    val receipt_no: String,
    val total_amount: Double,
    val payment_amount: Double,
    val change_amount: Double,
    val sale_datetime: String,
    val cashier_name: String,
    val sale_status: String = "active",
    val pending_void_request: Boolean = false
)

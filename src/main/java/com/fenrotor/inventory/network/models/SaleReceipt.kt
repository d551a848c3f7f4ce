/*
 * Full receipt for one sale: ReceiptSummary's header fields, plus status reason, notes and its
 * SaleLine items.
 */
package com.fenrotor.inventory.network.models

data class SaleReceipt(
    val sale_id: Int,
    val receipt_no: String,
    val total_amount: Double,
    val payment_amount: Double,
    val change_amount: Double,
    val sale_datetime: String,
    val cashier_name: String,
    val sale_status: String = "active",
    val status_reason: String? = null,
    val notes: String? = null,
    val items: List<SaleLine> = emptyList()
)

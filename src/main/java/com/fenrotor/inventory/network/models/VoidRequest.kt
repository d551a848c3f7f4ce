/*
 * Describes one request to void a sale, tied to its receipt number.
 */
package com.fenrotor.inventory.network.models

/**
 * When omitted, status defaults to pending and total amount to zero.
 */
data class VoidRequest(
    val request_id: Int,
    val sale_id: Int,
    val receipt_no: String,
    val requester_name: String,
    val request_reason: String,
    val request_status: String = "pending",
    val admin_note: String? = null,
    val created_at: String,
    val total_amount: Double = 0.0
)

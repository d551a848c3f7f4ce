/*
 * Describes one item line of a sale, and repeats the sale's receipt, time, cashier and total on
 * every line.
 */
package com.fenrotor.inventory.network.models

data class CustomReportRow(
    val sale_id: Int,
    val receipt_no: String,
    val sale_datetime: String,
    val item_name: String,
    val sku: String,
    val quantity: Int,
    val price: Double,
    val line_total: Double,
    val cashier_name: String,
    val sale_total: Double
)

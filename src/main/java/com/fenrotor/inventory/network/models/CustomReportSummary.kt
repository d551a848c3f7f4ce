/*
 * Holds sales, order, line and quantity totals for a from–to date range, with a nullable item
 * name.
 */
package com.fenrotor.inventory.network.models

data class CustomReportSummary(
    val total_sales: Double,
    val total_orders: Int,
    val total_lines: Int,
    val total_quantity: Int,
    val from_date: String,
    val to_date: String,
    val item_name: String? = null,
    val generated_at: String
)

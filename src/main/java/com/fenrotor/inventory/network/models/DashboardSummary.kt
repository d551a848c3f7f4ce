/*
 * Holds dashboard totals for stock and sales; pending_void_requests defaults to zero when not
 * supplied.
 */
package com.fenrotor.inventory.network.models

data class DashboardSummary(
    val total_items: Int,
    val total_stock_value: Double,
    val low_stock_count: Int,
    val today_sales: Double,
    val today_orders: Int,
    val month_sales: Double,
    val generated_at: String,
    val pending_void_requests: Int = 0
)

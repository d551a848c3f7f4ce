/*
 * Holds the summed sale amount and order count for one sale date.
 */
package com.fenrotor.inventory.network.models

data class DailySalesPoint(
    val sale_date: String,
    val total_amount: Double,
    val total_orders: Int
)

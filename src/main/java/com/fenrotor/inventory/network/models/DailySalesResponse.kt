/*
 * Wraps daily sales points with a success flag and a message; the points default to an empty list.
 */
package com.fenrotor.inventory.network.models

data class DailySalesResponse(
    val success: Boolean,
    val data: List<DailySalesPoint> = emptyList(),
    val message: String? = null
)

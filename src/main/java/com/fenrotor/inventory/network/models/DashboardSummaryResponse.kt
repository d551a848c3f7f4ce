/*
 * Pairs a success flag with an optional summary and message, both defaulting to null.
 */
package com.fenrotor.inventory.network.models

data class DashboardSummaryResponse(
    val success: Boolean,
    val data: DashboardSummary? = null,
    val message: String? = null
)

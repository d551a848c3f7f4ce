/*
 * Carries a custom report result with a success flag, optional report data and an optional
 * message.
 */
package com.fenrotor.inventory.network.models

data class CustomReportResponse(
    val success: Boolean,
    val data: CustomReportData? = null,
    val message: String? = null
)

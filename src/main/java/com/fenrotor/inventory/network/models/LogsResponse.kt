/*
 * Pairs an activity log list with a success flag; data defaults to an empty list.
 */
package com.fenrotor.inventory.network.models

data class LogsResponse(
    val success: Boolean,
    val data: List<ActivityLog> = emptyList(),
    val message: String? = null
)

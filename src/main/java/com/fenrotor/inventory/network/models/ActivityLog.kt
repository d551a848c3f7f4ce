/*
 * Holds one activity log entry; property names double as Gson's JSON keys.
 */
package com.fenrotor.inventory.network.models

data class ActivityLog(
    val id: Int,
    val user_name: String,
    val role: String,
    val action: String,
    val details: String,
    val logged_at: String
)

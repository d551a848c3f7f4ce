package com.fenrotor.inventory.util

/**
 * Offline user change. [userId] identifies the user the change applies to.
 */
data class PendingUserPayload(
    val userId: Int,
    val fullName: String,
    val username: String,
    val password: String,
    val role: String
)

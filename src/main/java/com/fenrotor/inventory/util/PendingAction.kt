/*
 * One queued offline action: a type tag, a JSON payload, a random id and a creation time.
 */
package com.fenrotor.inventory.util

import java.util.UUID

data class PendingAction(
    val id: String = UUID.randomUUID().toString(),
    val type: String,
    val payload: String,
    val createdAt: Long = System.currentTimeMillis()
)

/*
 * Wraps an optional UpdateInfo payload with a success flag and message.
 */
package com.fenrotor.inventory.network.models

data class UpdateInfoResponse(
    val success: Boolean,
    val data: UpdateInfo? = null,
    val message: String? = null
)

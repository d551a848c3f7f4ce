/*
 * Wraps a list of void requests, empty by default, with a success flag.
 */
package com.fenrotor.inventory.network.models

data class VoidRequestsResponse(
    val success: Boolean,
    val data: List<VoidRequest> = emptyList(),
    val message: String? = null
)

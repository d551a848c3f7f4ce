/*
 * Holds one user's id, names, role and optional creation time.
 */
package com.fenrotor.inventory.network.models

data class User(
    val id: Int,
    val full_name: String,
    val username: String,
    val role: String,
    val created_at: String? = null
)

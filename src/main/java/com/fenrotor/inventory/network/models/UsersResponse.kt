/*
 * Wraps a list of users, empty by default, with a success flag.
 */
package com.fenrotor.inventory.network.models

data class UsersResponse(
    val success: Boolean,
    val data: List<User> = emptyList(),
    val message: String? = null
)

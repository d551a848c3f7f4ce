/*
 * Login result: message is required, while user is nullable and has no default.
 */
package com.fenrotor.inventory.network.models

data class LoginResponse(
    val success: Boolean,
    val message: String,
    val user: User?
)

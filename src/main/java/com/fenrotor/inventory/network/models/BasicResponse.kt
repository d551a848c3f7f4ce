/*
 * Minimal success flag and message reply returned by the write endpoints.
 */
package com.fenrotor.inventory.network.models

data class BasicResponse(val success: Boolean, val message: String)

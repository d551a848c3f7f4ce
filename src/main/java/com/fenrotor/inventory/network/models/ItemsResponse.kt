/*
 * Pairs a list of items with a success flag; data defaults to an empty list.
 */
package com.fenrotor.inventory.network.models

data class ItemsResponse(
    val success: Boolean,
    val data: List<Item> = emptyList(),
    val message: String? = null
)

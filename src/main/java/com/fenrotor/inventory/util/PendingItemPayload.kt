package com.fenrotor.inventory.util

/**
 * Offline item change. [itemId] identifies the item the change applies to.
 */
data class PendingItemPayload(
    val itemId: Int,
    val itemType: String,
    val sku: String,
    val barcode: String,
    val name: String,
    val description: String,
    val quality: String,
    val price: Double,
    val quantity: Int
)

/*
 * One item line of a sale, where item_id and sku may be null.
 */
package com.fenrotor.inventory.network.models

data class SaleLine(
    val item_id: Int? = null,
    val sku: String? = null,
    val name: String,
    val price: Double,
    val quantity: Int,
    val line_total: Double
)

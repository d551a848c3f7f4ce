/*
 * One inventory item; price and quantity default to zero, and item_type defaults to sale.
 */
package com.fenrotor.inventory.network.models

data class Item(
    val id: Int,
    val sku: String,
    val barcode: String? = null,
    val item_type: String = "sale",
    val name: String,
    val description: String? = null,
    val quality: String? = null,
    val price: Double = 0.0,
    val quantity: Int = 0,
    val updated_at: String? = null
) {
    /**
     * The match ignores case, so "SALE" counts too; isOtherInventory is simply its negation.
     */
    fun isSaleItem(): Boolean = item_type.equals("sale", ignoreCase = true)
    fun isOtherInventory(): Boolean = !isSaleItem()
}

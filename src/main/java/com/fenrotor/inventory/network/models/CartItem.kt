/*
 * Cart line with mutable quantity; lineTotal gives price times quantity, e.g. 2.5 and 4 give 10.0.
 */
package com.fenrotor.inventory.network.models

data class CartItem(
    val itemId: Int,
    val sku: String,
    val name: String,
    val price: Double,
    var quantity: Int
) {
    fun lineTotal(): Double = price * quantity
}

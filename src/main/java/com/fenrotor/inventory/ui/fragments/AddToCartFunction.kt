/*
 * Adapts PosFragment.addToCart into an (Item) -> Unit function value, passing each item straight
 * through.
 */
package com.fenrotor.inventory.ui.fragments

import com.fenrotor.inventory.network.models.Item

internal class AddToCartFunction(private val receiver: PosFragment) : (Item) -> Unit {
    override fun invoke(item: Item) {
        receiver.addToCart(item)
    }
}

/*
 * Adapts PosFragment.removeItem into a (CartItem) -> Unit function value for each cart row.
 */
package com.fenrotor.inventory.ui.fragments

import com.fenrotor.inventory.network.models.CartItem

internal class RemoveItemFunction(private val receiver: PosFragment) : (CartItem) -> Unit {
    override fun invoke(item: CartItem) {
        receiver.removeItem(item)
    }
}

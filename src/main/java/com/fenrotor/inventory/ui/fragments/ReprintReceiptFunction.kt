/*
 * Adapts PosFragment.reprintReceipt into a (ReceiptSummary) -> Unit function value, passing each
 * summary straight through.
 */
package com.fenrotor.inventory.ui.fragments

import com.fenrotor.inventory.network.models.ReceiptSummary

internal class ReprintReceiptFunction(private val receiver: PosFragment) : (ReceiptSummary) -> Unit {
    override fun invoke(receipt: ReceiptSummary) {
        receiver.reprintReceipt(receipt)
    }
}

package com.fenrotor.inventory.ui.fragments

import com.fenrotor.inventory.network.models.ReceiptSummary

/**
 * Lets PosFragment.showAdminReceiptMenu be passed where a (ReceiptSummary) -> Unit is expected.
 */
internal class ShowAdminReceiptMenuFunction(private val receiver: PosFragment) : (ReceiptSummary) -> Unit {
    override fun invoke(p1: ReceiptSummary) {
        receiver.showAdminReceiptMenu(p1)
    }
}

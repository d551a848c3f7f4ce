/*
 * Handles the server's answer to a checkout request for PosFragment. A response counts as a
 * completed sale only when it is HTTP-successful, has a body, reports success and carries a sale.
 * In that case the cart is applied to local stock, the receipt is stored offline, the cart is
 * emptied, and the views reload before a summary dialog offers printing. Any other response only
 * shows a message. A transport failure hands the captured payment and notes to the fragment's
 * offline checkout.
 */
package com.fenrotor.inventory.ui.fragments

import android.app.AlertDialog
import com.fenrotor.inventory.network.models.CheckoutResponse
import com.fenrotor.inventory.util.CurrencyUtils
import com.fenrotor.inventory.util.ReceiptPrinter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class CheckoutCallback(
    private val fragment: PosFragment,
    private val payment: Double,
    private val notes: String
) : Callback<CheckoutResponse> {
    override fun onResponse(call: Call<CheckoutResponse>, response: Response<CheckoutResponse>) {
        val body = response.body()
        if (response.isSuccessful && body != null && body.success && body.sale != null) {
            // Stock is adjusted from the cart before the cart is cleared below, because clearing
            // it first would leave nothing to apply.
            fragment.applyCartToLocalInventory(fragment.cart)
            fragment.offlineStore.addOrReplaceReceipt(body.sale)
            fragment.cart.clear()
            fragment.refreshCart()
            fragment.loadItems()
            fragment.showMessage(body.message)
            // If the fragment is detached, the completed sale is kept but no dialog is shown.
            val ctx = fragment.context ?: return
            AlertDialog.Builder(ctx)
                .setTitle("Sale completed")
                .setMessage(
                    "Receipt ${body.sale.receipt_no}\nTotal ${CurrencyUtils.format(ctx, body.sale.total_amount)}\nChange ${CurrencyUtils.format(ctx, body.sale.change_amount)}"
                )
                .setPositiveButton("Print") { _, _ ->
                    ReceiptPrinter.printReceipt(ctx, body.sale)
                    fragment.showMessage("Preparing receipt. If no printer is available, a PDF share window will open.")
                }
                .setNegativeButton("Close", null)
                .show()
        } else {
            fragment.showMessage(body?.message ?: "Checkout failed")
        }
    }

    override fun onFailure(call: Call<CheckoutResponse>, t: Throwable) {
        fragment.performOfflineCheckout(payment, notes)
    }
}

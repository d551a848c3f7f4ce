/*
 * Prints a receipt after a reprint request, whatever the server answers. Any response, including
 * an error status, prints at once. On a transport failure, the reprint is queued as a pending
 * action when the sale id is positive, a local log entry is written, and the receipt is then
 * printed. PosFragment supplies the JSON serializer, the offline store and the session used for
 * queuing and logging.
 */
package com.fenrotor.inventory.ui.fragments

import android.content.Context
import com.fenrotor.inventory.network.models.BasicResponse
import com.fenrotor.inventory.network.models.ReceiptSummary
import com.fenrotor.inventory.network.models.SaleReceipt
import com.fenrotor.inventory.util.PendingAction
import com.fenrotor.inventory.util.PendingReprintPayload
import com.fenrotor.inventory.util.ReceiptPrinter
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class ReprintReceiptCallback(
    private val ctx: Context,
    private val receipt: SaleReceipt,
    private val fragment: PosFragment,
    private val summary: ReceiptSummary
) : Callback<BasicResponse> {
    override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
        ReceiptPrinter.printReceipt(ctx, receipt)
        fragment.showMessage(
            "Preparing ${receipt.receipt_no}. If no printer is available, a PDF share window will open."
        )
    }

    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
        // Offline: queue the reprint so it is logged once the server is reachable again
        val saleId = summary.sale_id
        // A sale id of zero or below is not queued, but the local log entry and the printing below
        // still happen, so the receipt is printed either way.
        if (saleId > 0) {
            val payload = fragment.gson.toJson(PendingReprintPayload(saleId = saleId))
            fragment.offlineStore.enqueue(
                PendingAction(
                    type = "REPRINT",
                    payload = payload
                )
            )
        }
        fragment.offlineStore.addLocalLog(
            fragment.sessionManager,
            "OFFLINE_REPRINT",
            "Reprinted ${receipt.receipt_no}"
        )
        ReceiptPrinter.printReceipt(ctx, receipt)
        fragment.showMessage("Prepared receipt. Reprint log will sync automatically.")
    }
}

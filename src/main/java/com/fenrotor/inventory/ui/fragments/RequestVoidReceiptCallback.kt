/*
 * Handles the server's answer to a request to void one receipt. Only an HTTP-successful response
 * whose body reports success marks the sale as pending void in PosFragment and writes a local log
 * entry. Unlike the void and delete callbacks, a transport failure queues nothing and only shows
 * the error text, so the request must be sent again by hand.
 */
package com.fenrotor.inventory.ui.fragments

import com.fenrotor.inventory.network.models.BasicResponse
import com.fenrotor.inventory.network.models.ReceiptSummary
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class RequestVoidReceiptCallback(
    private val fragment: PosFragment,
    private val summary: ReceiptSummary
) : Callback<BasicResponse> {
    override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
        val body = response.body()
        if (response.isSuccessful && body != null && body.success) {
            fragment.updatePendingVoidFlag(summary.sale_id, pending = true)
            fragment.offlineStore.addLocalLog(
                fragment.sessionManager,
                "VOID_REQUEST",
                "Requested void for ${summary.receipt_no}"
            )
            fragment.showMessage(body.message)
        } else {
            fragment.showMessage(body?.message ?: fragment.apiErrorMessage(response, "Unable to send void request"))
        }
    }

    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
        fragment.showMessage(t.message ?: "Unable to send void request")
    }
}

/*
 * Reports the result of a void request for one receipt back to PosFragment. Only an
 * HTTP-successful response whose body reports success marks the sale voided locally with the given
 * reason. Other responses show the server's message or a fallback error, and a transport failure
 * queues the void through queueSaleStatusChange with isDelete false.
 */
package com.fenrotor.inventory.ui.fragments

import com.fenrotor.inventory.network.models.BasicResponse
import com.fenrotor.inventory.network.models.ReceiptSummary
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

internal class VoidReceiptCallback(
    private val fragment: PosFragment,
    private val summary: ReceiptSummary,
    private val reason: String
) : Callback<BasicResponse> {
    override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
        val body = response.body()
        if (response.isSuccessful && body != null && body.success) {
            fragment.applyLocalReceiptStatus(summary.sale_id, "voided", reason)
            fragment.showMessage(body.message)
        } else {
            fragment.showMessage(body?.message ?: fragment.apiErrorMessage(response, "Unable to void purchase"))
        }
    }

    override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
        fragment.queueSaleStatusChange(summary.sale_id, reason, isDelete = false)
    }
}

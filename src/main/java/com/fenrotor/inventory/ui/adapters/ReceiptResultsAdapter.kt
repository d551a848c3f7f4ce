/*
 * Shows receipt search results as rows with a receipt number, a date, cashier and total line, a
 * status label and action buttons that depend on the receipt's status. The three permission flags
 * are fixed at construction, and each bind combines them with the row's status to pick which
 * action groups show. Clicks go back to the host through the four callbacks, each receiving that
 * row's ReceiptSummary. updateData replaces the whole list and redraws every row.
 */
package com.fenrotor.inventory.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.fenrotor.inventory.R
import com.fenrotor.inventory.network.models.ReceiptSummary
import com.fenrotor.inventory.util.CurrencyUtils

class ReceiptResultsAdapter(
    private val items: MutableList<ReceiptSummary>,
    private val canReprint: Boolean,
    private val canAdminManage: Boolean,
    private val canRequestVoid: Boolean,
    private val onOpen: (ReceiptSummary) -> Unit,
    private val onReprint: (ReceiptSummary) -> Unit,
    private val onAdminMenu: (ReceiptSummary) -> Unit,
    private val onRequestVoid: (ReceiptSummary) -> Unit
) : RecyclerView.Adapter<ReceiptResultsAdapter.VH>() {

    /**
     * Clears and refills the list that was passed to the constructor, so the caller's list changes
     * as well; notifyDataSetChanged then rebinds all visible rows.
     */
    fun updateData(newItems: List<ReceiptSummary>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvReceiptNo: TextView = view.findViewById(R.id.tvReceiptNo)
        private val tvReceiptInfo: TextView = view.findViewById(R.id.tvReceiptInfo)
        private val tvReceiptStatus: TextView = view.findViewById(R.id.tvReceiptStatus)
        private val btnView: MaterialButton = view.findViewById(R.id.btnViewReceipt)
        private val btnReprint: MaterialButton = view.findViewById(R.id.btnReprintReceipt)
        private val adminActions: View = view.findViewById(R.id.layoutAdminReceiptActions)
        private val btnAdminMenu: MaterialButton = view.findViewById(R.id.btnAdminReceiptMenu)
        private val requestActions: View = view.findViewById(R.id.layoutRequestVoidActions)
        private val btnRequestVoid: MaterialButton = view.findViewById(R.id.btnRequestVoid)

        fun bind(item: ReceiptSummary) {
            // Any exception thrown while reading a field falls back to a default, and null or
            // blank text gets a readable placeholder.
            val safeReceiptNo = runCatching { item.receipt_no }.getOrNull().orEmpty().ifBlank { "(No receipt number)" }
            val safeCashier = runCatching { item.cashier_name }.getOrNull().orEmpty().ifBlank { "Unknown cashier" }
            val safeDateTime = runCatching { item.sale_datetime }.getOrNull().orEmpty().ifBlank { "Unknown date" }
            // A missing status counts as active, and lowercasing makes the checks below
            // case-insensitive: "VOIDED" becomes "voided".
            val safeStatus = runCatching { item.sale_status }.getOrNull().orEmpty().ifBlank { "active" }.lowercase()
            val safeTotal = runCatching { item.total_amount }.getOrDefault(0.0)
            val hasPendingVoid = runCatching { item.pending_void_request }.getOrDefault(false)
            // Only active receipts get reprint, admin or void actions; voided, deleted or any
            // other status hides all three groups.
            val isActive = safeStatus == "active"

            tvReceiptNo.text = safeReceiptNo
            tvReceiptInfo.text = "$safeDateTime • $safeCashier • ${CurrencyUtils.format(itemView.context, safeTotal)}"
            // A pending void is shown only while the receipt is still active. Any status other
            // than voided or deleted, such as an unrecognised one, is labelled ACTIVE.
            tvReceiptStatus.text = when {
                hasPendingVoid && isActive -> "PENDING VOID"
                safeStatus == "voided" -> "VOIDED"
                safeStatus == "deleted" -> "DELETED"
                else -> "ACTIVE"
            }

            btnView.setOnClickListener { onOpen(item) }

            // Holders are recycled, so a listener left by an earlier row is removed before the
            // visibility rules decide which buttons get a new one.
            btnReprint.setOnClickListener(null)
            btnAdminMenu.setOnClickListener(null)
            btnRequestVoid.setOnClickListener(null)

            btnReprint.visibility = if (canReprint && isActive) View.VISIBLE else View.GONE
            if (canReprint && isActive) {
                btnReprint.setOnClickListener { onReprint(item) }
            }

            adminActions.visibility = if (canAdminManage && isActive) View.VISIBLE else View.GONE
            if (canAdminManage && isActive) {
                btnAdminMenu.text = "Admin Menu"
                btnAdminMenu.setOnClickListener { onAdminMenu(item) }
            }

            // The request-void group is only for users who cannot manage as admins, so it never
            // shows together with the admin menu.
            requestActions.visibility = if (!canAdminManage && canRequestVoid && isActive) View.VISIBLE else View.GONE
            if (!canAdminManage && canRequestVoid && isActive) {
                // With a request already pending, the button stays visible but disabled and gets
                // no listener, which prevents a second request.
                btnRequestVoid.isEnabled = !hasPendingVoid
                btnRequestVoid.text = if (hasPendingVoid) "Void Requested" else "Request Void"
                if (!hasPendingVoid) {
                    btnRequestVoid.setOnClickListener { onRequestVoid(item) }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_receipt_result, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }
}

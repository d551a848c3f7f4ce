package com.fenrotor.inventory.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenrotor.inventory.databinding.ItemReportRowBinding
import com.fenrotor.inventory.network.models.CustomReportRow
import com.fenrotor.inventory.util.CurrencyUtils

/**
 * One row per sold line of the custom sales report.
 */
class CustomReportAdapter(private val rows: MutableList<CustomReportRow>) :
    RecyclerView.Adapter<CustomReportAdapter.VH>() {

    fun updateData(newRows: List<CustomReportRow>) {
        rows.clear()
        rows.addAll(newRows)
        notifyDataSetChanged()
    }

    inner class VH(private val binding: ItemReportRowBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(row: CustomReportRow) {
            val context = itemView.context
            binding.tvReceipt.text = "${row.receipt_no} • ${row.sale_datetime}"
            binding.tvItem.text = if (row.sku.isBlank()) row.item_name else "${row.item_name} (${row.sku})"
            binding.tvMeta.text = "${row.quantity} x ${CurrencyUtils.format(context, row.price)} • ${row.cashier_name}"
            binding.tvAmount.text = CurrencyUtils.format(context, row.line_total)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemReportRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = rows.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(rows[position])
    }
}

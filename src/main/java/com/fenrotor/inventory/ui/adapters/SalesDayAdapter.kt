/*
 * Lists daily sales totals, one row per DailySalesPoint, showing the date, the order count and the
 * formatted amount. Rows have no click handling, and updateData swaps in a new list and redraws
 * every row.
 */
package com.fenrotor.inventory.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrotor.inventory.R
import com.fenrotor.inventory.network.models.DailySalesPoint
import com.fenrotor.inventory.util.CurrencyUtils

class SalesDayAdapter(private val items: MutableList<DailySalesPoint>) :
    RecyclerView.Adapter<SalesDayAdapter.VH>() {

    /**
     * Empties and refills the constructor's list in place, which changes the caller's list too,
     * then rebinds every row.
     */
    fun updateData(newItems: List<DailySalesPoint>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvDate: TextView = view.findViewById(R.id.tvDate)
        private val tvOrders: TextView = view.findViewById(R.id.tvOrders)
        private val tvAmount: TextView = view.findViewById(R.id.tvAmount)

        fun bind(item: DailySalesPoint) {
            tvDate.text = item.sale_date
            // For example, total_orders 12 is shown as "12 orders".
            tvOrders.text = "${item.total_orders} orders"
            // CurrencyUtils gets the row's context along with the amount to produce the displayed
            // text.
            tvAmount.text = CurrencyUtils.format(itemView.context, item.total_amount)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_dashboard_day, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }
}

package com.fenrotor.inventory.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenrotor.inventory.databinding.ItemPosProductBinding
import com.fenrotor.inventory.network.models.Item
import com.fenrotor.inventory.util.CurrencyUtils

/**
 * Products on the POS screen. A tap on the row or its Add button reports the item; the button is
 * enabled only for sale items when canCheckout is true.
 */
class PosItemsAdapter(
    private val items: MutableList<Item>,
    private val canCheckout: Boolean,
    private val onTap: (Item) -> Unit
) : RecyclerView.Adapter<PosItemsAdapter.VH>() {

    fun updateData(newItems: List<Item>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    inner class VH(private val binding: ItemPosProductBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Item) {
            binding.tvName.text = item.name
            binding.tvDetails.text = if (item.isSaleItem()) {
                "${CurrencyUtils.format(itemView.context, item.price)} • Stock ${item.quantity}"
            } else {
                "Other inventory • not for sale"
            }
            binding.btnAdd.isEnabled = canCheckout && item.isSaleItem()
            binding.btnAdd.setOnClickListener { onTap(item) }
            binding.root.setOnClickListener { onTap(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemPosProductBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }
}

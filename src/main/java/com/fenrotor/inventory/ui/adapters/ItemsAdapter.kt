package com.fenrotor.inventory.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.fenrotor.inventory.R
import com.fenrotor.inventory.databinding.ItemInventoryBinding
import com.fenrotor.inventory.network.models.Item
import com.fenrotor.inventory.util.CurrencyUtils

/**
 * Rows for inventory items. Edit and delete are reached only through the row's popup menu, and
 * only when canEdit is true.
 */
class ItemsAdapter(
    private val items: MutableList<Item>,
    private val canEdit: Boolean,
    private val onEdit: (Item) -> Unit,
    private val onDelete: (Item) -> Unit
) : RecyclerView.Adapter<ItemsAdapter.VH>() {

    fun updateData(newItems: List<Item>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    inner class VH(private val binding: ItemInventoryBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: Item) {
            binding.tvName.text = item.name
            if (item.isSaleItem()) {
                binding.tvCode.text = "SKU: ${item.sku} • Barcode: ${item.barcode ?: "-"}"
                binding.tvMeta.text = "${CurrencyUtils.format(itemView.context, item.price)} • Qty ${item.quantity}"
            } else {
                binding.tvCode.text = "Other inventory • Ref: ${item.sku}"
                binding.tvMeta.text = "Quality: ${item.quality ?: "-"}"
            }
            binding.tvDescription.text = item.description ?: ""

            binding.btnMore.visibility = if (canEdit) View.VISIBLE else View.GONE
            if (!canEdit) {
                binding.btnMore.setOnClickListener(null)
                return
            }
            binding.btnMore.setOnClickListener {
                val popup = PopupMenu(itemView.context, binding.btnMore)
                popup.inflate(R.menu.menu_row_actions)
                popup.setOnMenuItemClickListener { mi ->
                    when (mi.itemId) {
                        R.id.action_edit -> onEdit(item)
                        R.id.action_delete -> onDelete(item)
                    }
                    true
                }
                popup.show()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemInventoryBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }
}

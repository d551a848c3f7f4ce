package com.fenrotor.inventory.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenrotor.inventory.databinding.ItemCartBinding
import com.fenrotor.inventory.network.models.CartItem
import com.fenrotor.inventory.util.CurrencyUtils

/**
 * Rows for the cart. The list is the caller's own cart, which the caller changes and then reports
 * through notifyChanged. The buttons act only when canCheckout is true.
 */
class CartAdapter(
    private val cart: MutableList<CartItem>,
    private val canCheckout: Boolean,
    private val onPlus: (CartItem) -> Unit,
    private val onMinus: (CartItem) -> Unit,
    private val onRemove: (CartItem) -> Unit
) : RecyclerView.Adapter<CartAdapter.VH>() {

    fun notifyChanged() = notifyDataSetChanged()

    inner class VH(private val binding: ItemCartBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(line: CartItem) {
            val context = itemView.context
            binding.tvName.text = line.name
            binding.tvPriceQty.text = "${CurrencyUtils.format(context, line.price)} x ${line.quantity}"
            binding.tvQuantity.text = line.quantity.toString()
            binding.tvLineTotal.text = CurrencyUtils.format(context, line.lineTotal())
            binding.btnPlus.isEnabled = canCheckout
            binding.btnMinus.isEnabled = canCheckout
            binding.btnRemove.isEnabled = canCheckout
            binding.btnPlus.setOnClickListener { onPlus(line) }
            binding.btnMinus.setOnClickListener { onMinus(line) }
            binding.btnRemove.setOnClickListener { onRemove(line) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemCartBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = cart.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(cart[position])
    }
}

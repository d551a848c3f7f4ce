/*
 * Lists user accounts with a name, a username and role line, and a creation date. When canModify
 * is set, each row has a more button that opens a popup menu, and its edit and delete entries call
 * onEdit or onDelete with that row's User. updateData replaces the list in place and redraws every
 * row.
 */
package com.fenrotor.inventory.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenrotor.inventory.R
import com.fenrotor.inventory.network.models.User

class UsersAdapter(
    private val items: MutableList<User>,
    private val canModify: Boolean,
    private val onEdit: (User) -> Unit,
    private val onDelete: (User) -> Unit
) : RecyclerView.Adapter<UsersAdapter.VH>() {

    /**
     * Replaces the contents of the constructor's list, so the caller's list is changed too, before
     * a full redraw.
     */
    fun updateData(newItems: List<User>) {
        items.clear()
        items.addAll(newItems)
        notifyDataSetChanged()
    }

    inner class VH(view: View) : RecyclerView.ViewHolder(view) {
        private val tvFullName: TextView = view.findViewById(R.id.tvFullName)
        private val tvUsernameRole: TextView = view.findViewById(R.id.tvUsernameRole)
        private val tvCreatedAt: TextView = view.findViewById(R.id.tvCreatedAt)
        private val btnMore: ImageButton = view.findViewById(R.id.btnMore)

        fun bind(item: User) {
            tvFullName.text = item.full_name
            tvUsernameRole.text = "${item.username} • ${item.role}"
            // A missing creation date shows as "Created: -".
            tvCreatedAt.text = "Created: ${item.created_at ?: "-"}"

            // Row actions are only offered when the user may modify entries
            btnMore.visibility = if (canModify) View.VISIBLE else View.GONE
            if (!canModify) {
                // The listener is cleared because a recycled holder could still carry one from an
                // earlier bind.
                btnMore.setOnClickListener(null)
                return
            }

            btnMore.setOnClickListener {
                // A new popup is built on each click, anchored to the more button, so each menu
                // reflects the current item.
                val popup = PopupMenu(itemView.context, btnMore)
                popup.inflate(R.menu.menu_row_actions)

                popup.setOnMenuItemClickListener { mi ->
                    when (mi.itemId) {
                        R.id.action_edit -> onEdit(item)
                        R.id.action_delete -> onDelete(item)
                    }
                    // Returning true marks every menu click as handled, including ids that match
                    // neither action.
                    true
                }

                popup.show()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_user, parent, false)
        return VH(v)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(items[position])
    }
}

package com.fenrotor.inventory.ui.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.fenrotor.inventory.databinding.ItemLogBinding
import com.fenrotor.inventory.network.models.ActivityLog

/**
 * One row per activity log entry.
 */
class LogsAdapter(private val logs: MutableList<ActivityLog>) :
    RecyclerView.Adapter<LogsAdapter.VH>() {

    fun updateData(newLogs: List<ActivityLog>) {
        logs.clear()
        logs.addAll(newLogs)
        notifyDataSetChanged()
    }

    inner class VH(private val binding: ItemLogBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(log: ActivityLog) {
            binding.tvAction.text = log.action
            binding.tvUser.text = "${log.user_name} • ${log.role}"
            binding.tvDetails.text = log.details
            binding.tvLoggedAt.text = log.logged_at
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(ItemLogBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun getItemCount(): Int = logs.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        holder.bind(logs[position])
    }
}

/*
 * Shows the user's activity logs five at a time, taken from the API when online and from the
 * offline cache otherwise. Every load, from network or cache, goes through renderLogs, which
 * replaces the whole list and resets to page one. The Prev and Next buttons then move through that
 * list with changePage. renderCurrentPage slices out the visible page and updates the labels and
 * button states. Callbacks check the nullable binding first, because a response can arrive after
 * onDestroyView has cleared it.
 */
package com.fenrotor.inventory.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.fenrotor.inventory.databinding.FragmentLogsBinding
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.ActivityLog
import com.fenrotor.inventory.network.models.LogsResponse
import com.fenrotor.inventory.ui.adapters.LogsAdapter
import com.fenrotor.inventory.util.NetworkUtils
import com.fenrotor.inventory.util.OfflineStore
import com.fenrotor.inventory.util.SessionManager

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LogsFragment : Fragment() {
    private var _binding: FragmentLogsBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; outside that window the !! throws.
     */
    private val binding get() = _binding!!

    private lateinit var adapter: LogsAdapter
    private lateinit var sessionManager: SessionManager
    private lateinit var offlineStore: OfflineStore
    /**
     * Holds the full result set, while the adapter only ever receives the current page's slice.
     */
    private val allLogs = mutableListOf<ActivityLog>()
    private var currentPage = 1
    private val pageSize = 5

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentLogsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        sessionManager = SessionManager(requireContext())
        offlineStore = OfflineStore(requireContext())
        adapter = LogsAdapter(mutableListOf())
        binding.recyclerLogs.adapter = adapter

        binding.swipeRefresh.setOnRefreshListener { loadLogs() }
        binding.btnLogsPrev.setOnClickListener { changePage(-1) }
        binding.btnLogsNext.setOnClickListener { changePage(1) }
        loadLogs()
    }

    private fun loadLogs() {
        val currentBinding = _binding ?: return
        currentBinding.swipeRefresh.isRefreshing = true
        if (!NetworkUtils.isOnline(requireContext())) {
            currentBinding.swipeRefresh.isRefreshing = false
            renderLogs(offlineStore.getLogs())
            showMessage("Offline mode: showing cached logs")
            return
        }
        // A successful payload is saved to the offline store before display, so later offline
        // loads show the latest fetched logs.
        ApiClient.service.getLogs(sessionManager.getUserId()).enqueue(object : Callback<LogsResponse> {
            override fun onResponse(call: Call<LogsResponse>, response: Response<LogsResponse>) {
                val responseBinding = _binding ?: return
                responseBinding.swipeRefresh.isRefreshing = false
                val data = response.body()
                if (response.isSuccessful && data?.success == true) {
                    offlineStore.saveLogs(data.data)
                    renderLogs(data.data)
                } else {
                    renderLogs(offlineStore.getLogs())
                    showMessage(data?.message ?: "Showing offline logs")
                }
            }

            override fun onFailure(call: Call<LogsResponse>, t: Throwable) {
                val failureBinding = _binding ?: return
                failureBinding.swipeRefresh.isRefreshing = false
                renderLogs(offlineStore.getLogs())
                showMessage("Offline mode: ${t.message ?: "showing cached logs"}")
            }
        })
    }

    private fun renderLogs(data: List<ActivityLog>) {
        allLogs.clear()
        allLogs.addAll(data)
        currentPage = 1
        renderCurrentPage()
    }

    private fun changePage(delta: Int) {
        val totalPages = calculatePageCount(allLogs.size)
        // The clamp keeps the page within 1..totalPages, so pressing Prev on page 1 stays on page
        // 1.
        currentPage = (currentPage + delta).coerceIn(1, totalPages)
        renderCurrentPage()
    }

    private fun renderCurrentPage() {
        val currentBinding = _binding ?: return
        val totalPages = calculatePageCount(allLogs.size)
        // Clamps again because a new data set may have fewer pages than the page last shown.
        currentPage = currentPage.coerceIn(1, totalPages)
        // Example: 12 logs on page 3 gives start 10 and end min(15, 12) = 12, so the label reads
        // "Showing 11-12 of 12 logs".
        val start = (currentPage - 1) * pageSize
        val end = minOf(start + pageSize, allLogs.size)
        val pageData = if (allLogs.isEmpty() || start >= allLogs.size) emptyList() else allLogs.subList(start, end)
        adapter.updateData(pageData)
        currentBinding.tvLogsPage.text = if (allLogs.isEmpty()) "Page 0 / 0" else "Page $currentPage / $totalPages"
        currentBinding.tvLogsCount.text = if (allLogs.isEmpty()) "Showing 0 of 0 logs" else "Showing ${start + 1}-$end of ${allLogs.size} logs"
        currentBinding.btnLogsPrev.isEnabled = currentPage > 1
        currentBinding.btnLogsNext.isEnabled = currentPage < totalPages
    }

    private fun calculatePageCount(size: Int): Int {
        // This is ceiling division with a floor of 1, so 12 logs give (12 + 4) / 5 = 3 pages, and
        // an empty list still gives 1, which keeps coerceIn's range valid.
        return maxOf(1, (size + pageSize - 1) / pageSize)
    }

    private fun showMessage(message: String) {
        _binding?.let { Snackbar.make(it.root, message, Snackbar.LENGTH_LONG).show() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding makes late network callbacks and showMessage return without
        // touching the destroyed view.
        _binding = null
    }
}

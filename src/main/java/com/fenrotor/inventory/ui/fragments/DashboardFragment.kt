/*
 * Shows a sales dashboard: a summary card set, a date-filtered item report paged five rows at a
 * time, report export and printing, and an admin flow for approving or rejecting pending void
 * requests. onViewCreated fills in default dates and calls loadData, which gets the summary from
 * the server or from OfflineStore and then calls searchCustomReport on every path.
 * searchCustomReport stores the result in currentCustomReport, which paging, export and print all
 * read afterwards. Every network callback checks _binding, so a response that arrives after
 * onDestroyView is ignored. A processed void request calls loadData again to refresh the whole
 * screen.
 */
package com.fenrotor.inventory.ui.fragments

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.fenrotor.inventory.databinding.FragmentDashboardBinding
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.BasicResponse
import com.fenrotor.inventory.network.models.CustomReportData
import com.fenrotor.inventory.network.models.CustomReportResponse
import com.fenrotor.inventory.network.models.CustomReportRow
import com.fenrotor.inventory.network.models.DashboardSummary
import com.fenrotor.inventory.network.models.DashboardSummaryResponse
import com.fenrotor.inventory.network.models.VoidRequest
import com.fenrotor.inventory.network.models.VoidRequestsResponse
import com.fenrotor.inventory.ui.adapters.CustomReportAdapter
import com.fenrotor.inventory.util.CurrencyUtils
import com.fenrotor.inventory.util.NetworkUtils
import com.fenrotor.inventory.util.OfflineStore
import com.fenrotor.inventory.util.ReportExporter
import com.fenrotor.inventory.util.SessionManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardFragment : Fragment() {

    /**
     * Non-null only between onCreateView and onDestroyView. The binding getter throws outside that
     * window, which is why callbacks test _binding before they touch any view.
     */
    private var _binding: FragmentDashboardBinding? = null
    private val binding get() = _binding!!
    private lateinit var sessionManager: SessionManager
    private lateinit var offlineStore: OfflineStore
    private lateinit var adapter: CustomReportAdapter

    /**
     * The report most recently rendered, from the server or from the offline store. It stays null
     * until the first search returns, and export, print and paging do nothing useful until then.
     */
    private var currentCustomReport: CustomReportData? = null
    /**
     * One-based page index into currentCustomReport.rows. It is reset to 1 whenever a new report
     * is rendered.
     */
    private var currentReportPage = 1
    private val reportPageSize = 5

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentDashboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The lateinit fields must be assigned before loadData runs, because its offline branch and
     * callbacks use sessionManager and offlineStore right away.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        sessionManager = SessionManager(requireContext())
        offlineStore = OfflineStore(requireContext())
        adapter = CustomReportAdapter(mutableListOf<CustomReportRow>())
        binding.recyclerDailySales.adapter = adapter

        binding.swipeRefresh.setOnRefreshListener { loadData() }
        binding.btnExportPdf.setOnClickListener { exportReport(ExportType.PDF) }
        binding.btnExportDocx.setOnClickListener { exportReport(ExportType.DOCX) }
        binding.btnExportXls.setOnClickListener { exportReport(ExportType.XLS) }
        binding.btnPrintReport.setOnClickListener { printReport() }
        binding.btnSearchReport.setOnClickListener { searchCustomReport() }
        binding.btnClearReportFilters.setOnClickListener { resetFiltersAndSearch() }
        binding.btnReportPrev.setOnClickListener { changeReportPage(-1) }
        binding.btnReportNext.setOnClickListener { changeReportPage(1) }
        binding.btnReviewVoidRequests.setOnClickListener { loadVoidRequestsAndShowDialog() }

        // The dates are filled in before the first load, so the initial search uses the default
        // seven-day range rather than blank fields.
        setDefaultDates()
        loadData()
    }

    /**
     * The range is today and the six days before it, seven calendar days inclusive, both in
     * yyyy-MM-dd form.
     */
    private fun setDefaultDates() {
        binding.etEndDate.setText(today())
        binding.etStartDate.setText(daysAgo(6))
    }

    /**
     * Clears the keyword and restores the default range before searching, so the report returns to
     * the unfiltered last seven days.
     */
    private fun resetFiltersAndSearch() {
        binding.etItemName.setText("")
        setDefaultDates()
        searchCustomReport()
    }

    /**
     * All three outcomes (offline, server error, network failure) render some summary and then run
     * searchCustomReport. Only the successful server response skips the cached summary.
     */
    private fun loadData() {
        if (_binding == null) return
        binding.swipeRefresh.isRefreshing = true
        val online = NetworkUtils.isOnline(requireContext())

        if (!online) {
            binding.swipeRefresh.isRefreshing = false
            renderSummary(offlineStore.buildDashboardSummary())
            searchCustomReport()
            showMessage("Offline mode: showing cached dashboard data")
            return
        }

        ApiClient.service.getDashboardSummary(sessionManager.getUserId())
            .enqueue(object : Callback<DashboardSummaryResponse> {
                override fun onResponse(call: Call<DashboardSummaryResponse>, response: Response<DashboardSummaryResponse>) {
                    if (_binding == null) return
                    binding.swipeRefresh.isRefreshing = false
                    val summary = response.body()?.data
                    // A summary is used only when the HTTP status is successful and the body
                    // carries data. Anything else falls back to the locally built summary and
                    // shows the server message if there is one.
                    if (response.isSuccessful && summary != null) {
                        renderSummary(summary)
                        searchCustomReport()
                    } else {
                        renderSummary(offlineStore.buildDashboardSummary())
                        searchCustomReport()
                        showMessage(response.body()?.message ?: "Showing offline dashboard data")
                    }
                }

                override fun onFailure(call: Call<DashboardSummaryResponse>, t: Throwable) {
                    if (_binding == null) return
                    binding.swipeRefresh.isRefreshing = false
                    renderSummary(offlineStore.buildDashboardSummary())
                    searchCustomReport()
                    showMessage("Offline mode: ${t.message ?: "showing cached dashboard data"}")
                }
            })
    }

    private fun renderSummary(summary: DashboardSummary) {
        // Returns early when either the view or the context is gone, because requireContext below
        // would throw once the fragment is detached.
        if (_binding == null || context == null) return
        binding.tvTodaySales.text = CurrencyUtils.format(requireContext(), summary.today_sales)
        binding.tvTodayOrders.text = "${summary.today_orders} orders"
        binding.tvMonthSales.text = CurrencyUtils.format(requireContext(), summary.month_sales)
        binding.tvStockValue.text = "Stock value ${CurrencyUtils.format(requireContext(), summary.total_stock_value)}"
        binding.tvItemCount.text = summary.total_items.toString()
        binding.tvLowStock.text = summary.low_stock_count.toString()
        binding.tvLastUpdated.text = "Generated ${summary.generated_at}"

        // The void-request card appears only for admins and only when the count is above zero. It
        // is hidden explicitly on every other render, so a stale card disappears after requests
        // are handled.
        if (sessionManager.isAdmin() && summary.pending_void_requests > 0) {
            binding.cardVoidRequestsAdmin.visibility = View.VISIBLE
            binding.tvPendingVoidRequests.text = "${summary.pending_void_requests} pending void request(s)"
        } else {
            binding.cardVoidRequestsAdmin.visibility = View.GONE
        }
    }

    /**
     * Blank date fields fall back to the default range for this request only; the fields
     * themselves are not rewritten. The captured fromDate, toDate and keyword are reused in the
     * fallback calls so the offline report matches the same filter.
     */
    private fun searchCustomReport() {
        if (_binding == null) return
        val fromDate = binding.etStartDate.text?.toString()?.trim().orEmpty()
            .ifBlank { daysAgo(6) }
        val toDate = binding.etEndDate.text?.toString()?.trim().orEmpty()
            .ifBlank { today() }
        val keyword = binding.etItemName.text?.toString()?.trim().orEmpty()

        binding.swipeRefresh.isRefreshing = true
        if (!NetworkUtils.isOnline(requireContext())) {
            binding.swipeRefresh.isRefreshing = false
            renderCustomReport(offlineStore.buildCustomReport(fromDate, toDate, keyword), offline = true)
            return
        }

        ApiClient.service.getCustomReport(sessionManager.getUserId(), fromDate, toDate, keyword)
            .enqueue(object : Callback<CustomReportResponse> {
                override fun onResponse(call: Call<CustomReportResponse>, response: Response<CustomReportResponse>) {
                    if (_binding == null) return
                    binding.swipeRefresh.isRefreshing = false
                    val body = response.body()
                    val report = body?.data
                    // Unlike the summary call, this also requires the body's success flag. A
                    // successful HTTP response that reports failure still falls back to the
                    // offline report.
                    if (response.isSuccessful && body?.success == true && report != null) {
                        renderCustomReport(report, offline = false)
                    } else {
                        renderCustomReport(offlineStore.buildCustomReport(fromDate, toDate, keyword), offline = true)
                        showMessage(body?.message ?: "Showing offline report data")
                    }
                }

                override fun onFailure(call: Call<CustomReportResponse>, t: Throwable) {
                    if (_binding == null) return
                    binding.swipeRefresh.isRefreshing = false
                    renderCustomReport(offlineStore.buildCustomReport(fromDate, toDate, keyword), offline = true)
                    showMessage("Offline mode: ${t.message ?: "showing cached report data"}")
                }
            })
    }

    /**
     * Every new report starts at page 1. Without the reset, a new search with fewer rows could
     * open on a page past its end until the clamp in renderReportPage corrects it.
     */
    private fun renderCustomReport(report: CustomReportData, offline: Boolean) {
        if (_binding == null || context == null) return
        currentCustomReport = report
        currentReportPage = 1
        renderReportPage()
        val summary = report.summary
        val source = if (offline) " • offline" else ""
        binding.tvReportSummary.text = "${summary.from_date} to ${summary.to_date} • ${summary.total_orders} receipts • ${summary.total_quantity} qty • ${CurrencyUtils.format(requireContext(), summary.total_sales)}$source"
    }

    /**
     * The target page is clamped to 1..maxPage. With 12 rows maxPage is 3, so pressing next on
     * page 3 stays on page 3.
     */
    private fun changeReportPage(delta: Int) {
        val report = currentCustomReport ?: return
        val maxPage = calculatePageCount(report.rows.size)
        currentReportPage = (currentReportPage + delta).coerceIn(1, maxPage)
        renderReportPage()
    }

    /**
     * Slices the stored rows for the current page and updates the labels and buttons. For 12 rows
     * on page 3, start is 10 and end is min(15, 12) = 12, so rows 10 and 11 are shown as "Showing
     * 11-12 of 12 results".
     */
    private fun renderReportPage() {
        if (_binding == null) return
        val rows = currentCustomReport?.rows ?: emptyList()
        val pageCount = calculatePageCount(rows.size)
        // The page is clamped again here so a page number carried over from a longer report can
        // never point past the last page.
        currentReportPage = currentReportPage.coerceIn(1, pageCount)
        val start = (currentReportPage - 1) * reportPageSize
        val end = minOf(start + reportPageSize, rows.size)
        val pageRows = if (rows.isEmpty() || start >= rows.size) emptyList() else rows.subList(start, end)

        adapter.updateData(pageRows)
        // An empty report shows "Page 0 / 0" even though pageCount is 1. Page 1 is neither above 1
        // nor below 1, so both paging buttons end up disabled.
        binding.tvReportPage.text = if (rows.isEmpty()) "Page 0 / 0" else "Page $currentReportPage / $pageCount"
        binding.tvReportResultCount.text = if (rows.isEmpty()) "Showing 0 of 0 results" else "Showing ${start + 1}-$end of ${rows.size} results"
        binding.btnReportPrev.isEnabled = currentReportPage > 1
        binding.btnReportNext.isEnabled = currentReportPage < pageCount
    }

    /**
     * Uses ceiling division with a floor of 1: 0 rows gives 1, 5 gives 1, and 6 gives 2. The floor
     * keeps the coerceIn ranges valid, because coerceIn throws when its maximum is below its
     * minimum.
     */
    private fun calculatePageCount(size: Int): Int {
        return maxOf(1, (size + reportPageSize - 1) / reportPageSize)
    }

    /**
     * Exports exactly the stored report, not whatever the filter fields now contain. The file is
     * built synchronously and then handed to ReportExporter.openFile with a MIME type matching its
     * format.
     */
    private fun exportReport(type: ExportType) {
        val report = currentCustomReport
        val ctx = context ?: return
        if (report == null) {
            showMessage("Search a report first.")
            return
        }
        val file = when (type) {
            ExportType.PDF -> ReportExporter.exportCustomPdf(ctx, report.summary, report.rows)
            ExportType.DOCX -> ReportExporter.exportCustomDocx(ctx, report.summary, report.rows)
            ExportType.XLS -> ReportExporter.exportCustomXls(ctx, report.summary, report.rows)
        }
        val mime = when (type) {
            ExportType.PDF -> "application/pdf"
            ExportType.DOCX -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            ExportType.XLS -> "application/vnd.ms-excel"
        }
        ReportExporter.openFile(ctx, file, mime)
        showMessage("Exported ${file.name}")
    }

    /**
     * Like export, this works on the last rendered report, including offline results.
     */
    private fun printReport() {
        val report = currentCustomReport
        val ctx = context ?: return
        if (report == null) {
            showMessage("Search a report first.")
            return
        }
        ReportExporter.printCustomReport(ctx, report.summary, report.rows)
        showMessage("Preparing report. If no printer is available, a PDF share window will open.")
    }

    /**
     * Void requests are never loaded from the offline store. The user must be an admin and online
     * before the pending list is requested.
     */
    private fun loadVoidRequestsAndShowDialog() {
        if (!sessionManager.isAdmin()) {
            showMessage("Admin access required.")
            return
        }
        if (!NetworkUtils.isOnline(requireContext())) {
            showMessage("Connect to the internet to load pending void requests.")
            return
        }
        ApiClient.service.getVoidRequests(sessionManager.getUserId(), "pending")
            .enqueue(object : Callback<VoidRequestsResponse> {
                override fun onResponse(call: Call<VoidRequestsResponse>, response: Response<VoidRequestsResponse>) {
                    // isAdded is checked as well, because building the dialog below calls
                    // requireContext.
                    if (!isAdded || _binding == null) return
                    val body = response.body()
                    if (!response.isSuccessful || body == null || !body.success) {
                        showMessage(body?.message ?: "Unable to load void requests")
                        return
                    }
                    val requests = body.data
                    // An empty list triggers loadData so the summary and the admin card reflect
                    // that nothing is pending.
                    if (requests.isEmpty()) {
                        showMessage("No pending void requests.")
                        loadData()
                        return
                    }
                    // The labels are built in the same order as requests, so the clicked index
                    // maps directly back to the matching request.
                    val labels = requests.map {
                        "${it.receipt_no} • ${it.requester_name}\n${it.request_reason}\n${it.created_at}"
                    }
                    AlertDialog.Builder(requireContext())
                        .setTitle("Pending Void Requests")
                        .setItems(labels.toTypedArray()) { _, index ->
                            showVoidRequestActionDialog(requests[index])
                        }
                        .setNegativeButton("Close", null)
                        .show()
                }

                override fun onFailure(call: Call<VoidRequestsResponse>, t: Throwable) {
                    if (!isAdded || _binding == null) return
                    showMessage(t.message ?: "Unable to load void requests")
                }
            })
    }

    /**
     * Both Approve and Reject send the trimmed note from the same text field, which may be empty.
     * Cancel sends nothing.
     */
    private fun showVoidRequestActionDialog(request: VoidRequest) {
        if (!isAdded) return
        val input = EditText(requireContext()).apply {
            hint = "Optional admin note"
        }
        AlertDialog.Builder(requireContext())
            .setTitle(request.receipt_no)
            .setMessage("Cashier: ${request.requester_name}\nReason: ${request.request_reason}\nCreated: ${request.created_at}\nAmount: ${CurrencyUtils.format(requireContext(), request.total_amount)}")
            .setView(input)
            .setPositiveButton("Approve and Void") { _, _ ->
                processVoidRequest(request.request_id, "approve", input.text?.toString()?.trim().orEmpty())
            }
            .setNeutralButton("Reject") { _, _ ->
                processVoidRequest(request.request_id, "reject", input.text?.toString()?.trim().orEmpty())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Unlike loading the list, this does not check connectivity first, so an offline attempt ends
     * in onFailure. On success it reloads the dashboard so the pending count and card are updated.
     */
    private fun processVoidRequest(requestId: Int, action: String, adminNote: String) {
        ApiClient.service.processVoidRequest(sessionManager.getUserId(), requestId, action, adminNote)
            .enqueue(object : Callback<BasicResponse> {
                override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                    if (!isAdded || _binding == null) return
                    val body = response.body()
                    if (!response.isSuccessful || body == null || !body.success) {
                        showMessage(body?.message ?: "Unable to process void request")
                        return
                    }
                    showMessage(body.message)
                    loadData()
                }

                override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                    if (!isAdded || _binding == null) return
                    showMessage(t.message ?: "Unable to process void request")
                }
            })
    }

    /**
     * Dates use the yyyy-MM-dd pattern in the default locale, and a new formatter is created on
     * each call.
     */
    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Calendar.getInstance().time)
    /**
     * Subtracts whole calendar days from the current time, so daysAgo(6) together with today()
     * covers a seven-day span.
     */
    private fun daysAgo(days: Int): String {
        val cal = Calendar.getInstance().apply { add(Calendar.DATE, -days) }
        return SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(cal.time)
    }

    /**
     * Messages are silently dropped once the view is destroyed, which lets late callbacks call
     * this without checking first.
     */
    private fun showMessage(message: String) {
        _binding?.let { Snackbar.make(it.root, message, Snackbar.LENGTH_LONG).show() }
    }

    /**
     * Clearing the binding is what makes the _binding checks in pending callbacks skip their work
     * after the view is gone.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * Each value selects both the ReportExporter method and the MIME type in exportReport.
     */
    private enum class ExportType { PDF, DOCX, XLS }
}

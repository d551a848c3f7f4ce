/*
 * Checks the dashboard: its summary cards, its paged sales report with filters, report export and
 * printing, and the admin review of void requests. Most tests create sales on the test server with
 * sell(), where each pair is an item id and a quantity. openWithReport() then signs in an admin
 * online and waits for the first report. Exports are checked by following the view intent back to
 * the file under the app's downloads/reports folder. Each file is then parsed with PDFBox, a zip
 * reader or POI. The offline test instead seeds OfflineStore and expects the same cards computed
 * from that cache.
 */
package com.fenrotor.inventory.ui.fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.fenrotor.inventory.AppTest
import com.fenrotor.inventory.R
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.Item
import com.fenrotor.inventory.network.models.SaleLine
import com.fenrotor.inventory.network.models.SaleReceipt
import com.fenrotor.inventory.ui.MainActivity
import com.fenrotor.inventory.util.OfflineStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipFile
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class DashboardFragmentTest : AppTest() {
    /**
     * Today's date as yyyy-MM-dd, fixed when the test instance is created and used in expected
     * report texts and receipt timestamps.
     */
    private val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    private fun openWithReport(): MainActivity {
        signInAdmin()
        setOnline(true)
        val activity = openMain()
        // Both texts are empty until the first report has loaded, so waiting on both means the
        // cards and the report are filled.
        idleUntil { activity.text(R.id.tvReportResultCount) != "" && activity.text(R.id.tvLastUpdated) != "" }
        return activity
    }

    @Test
    fun theSummaryShowsTheServersFigures() {
        sell(1 to 2, 3 to 4)
        val pending = sell(2 to 1)
        // The second sale gets a void request that stays pending, so it still counts in today's
        // figures and gives the admin card one request.
        ApiClient.service.requestVoidSale(2, pending.sale_id, "Wrong item").execute()
        val activity = openWithReport()

        // ₱87.50 covers both sales, including the one whose void was only requested; that is also
        // why orders reads 2.
        assertEquals("₱87.50", activity.text(R.id.tvTodaySales))
        assertEquals("2 orders", activity.text(R.id.tvTodayOrders))
        assertEquals("₱87.50", activity.text(R.id.tvMonthSales))
        assertEquals("Stock value ₱1,561.50", activity.text(R.id.tvStockValue))
        assertEquals("4", activity.text(R.id.tvItemCount))
        assertEquals("1", activity.text(R.id.tvLowStock))
        assertTrue(activity.text(R.id.tvLastUpdated).startsWith("Generated $today"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.cardVoidRequestsAdmin).visibility)
        assertEquals("1 pending void request(s)", activity.text(R.id.tvPendingVoidRequests))
    }

    @Test
    fun offlineTheFiguresComeFromTheCache() {
        signInCashier()
        val store = OfflineStore(context)
        // The Rack is of type "other" and is given no price.
        store.saveItems(listOf(Item(id = 1, sku = "A", name = "Water", price = 10.0, quantity = 3), Item(id = 2, sku = "B", name = "Rack", item_type = "other", quantity = 9)))
        val line = SaleLine(1, "A", "Water", 10.0, 2, 20.0)
        store.addOrReplaceReceipt(SaleReceipt(7, "R-7", 20.0, 20.0, 0.0, "$today 09:00:00", "Carl", items = listOf(line)))
        // This receipt is marked voided, so only R-7 counts: 1 order and ₱20.00.
        store.addOrReplaceReceipt(SaleReceipt(8, "R-8", 99.0, 99.0, 0.0, "$today 10:00:00", "Carl", sale_status = "voided", items = listOf(line)))
        val activity = openMain()
        assertEquals("₱20.00", activity.text(R.id.tvTodaySales))
        assertEquals("1 orders", activity.text(R.id.tvTodayOrders))
        // 10.0 × 3 = ₱30.00 from the water; the unpriced Rack adds nothing to the value.
        assertEquals("Stock value ₱30.00", activity.text(R.id.tvStockValue))
        assertEquals("2", activity.text(R.id.tvItemCount))
        assertEquals("1", activity.text(R.id.tvLowStock))
        // The void-request card stays hidden for a cashier.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.cardVoidRequestsAdmin).visibility)
        assertTrue(activity.text(R.id.tvReportSummary).endsWith("1 receipts • 2 qty • ₱20.00 • offline"))
        assertEquals("Showing 1-1 of 1 results", activity.text(R.id.tvReportResultCount))
    }

    @Test
    fun theReportPagesFiveRowsFiltersAndClears() {
        // Three receipts give seven sale lines (3 + 2 + 2) and 3 + 2 + 3 = 8 units, so at five
        // rows per page the report spans two pages.
        sell(1 to 1, 2 to 1, 3 to 1)
        sell(1 to 1, 3 to 1)
        sell(3 to 2, 1 to 1)
        val activity = openWithReport()
        val rows = activity.findViewById<RecyclerView>(R.id.recyclerDailySales)

        // The default range runs from six days ago to today, a seven-day window that includes
        // today.
        assertEquals("${daysAgo(6)} to $today • 3 receipts • 8 qty • ₱102.50", activity.text(R.id.tvReportSummary))
        assertEquals("Showing 1-5 of 7 results", activity.text(R.id.tvReportResultCount))
        assertEquals("Page 1 / 2", activity.text(R.id.tvReportPage))
        assertEquals(5, rows.adapter!!.itemCount)
        // Previous is disabled on the first page, and Next is disabled on the last.
        assertFalse(activity.findViewById<View>(R.id.btnReportPrev).isEnabled)
        activity.click(R.id.btnReportNext)
        assertEquals("Showing 6-7 of 7 results", activity.text(R.id.tvReportResultCount))
        assertEquals(2, rows.adapter!!.itemCount)
        assertFalse(activity.findViewById<View>(R.id.btnReportNext).isEnabled)
        // Clicking Next again on the last page must leave the report on page 2 / 2.
        activity.click(R.id.btnReportNext)
        assertEquals("Page 2 / 2", activity.text(R.id.tvReportPage))

        // The lower-case name still matches Coffee Sachet; its three lines hold 1 + 1 + 2 = 4
        // units for ₱39.00, and all of them fall on today.
        activity.findViewById<EditText>(R.id.etItemName).setText("coffee")
        activity.findViewById<EditText>(R.id.etStartDate).setText(today)
        activity.click(R.id.btnSearchReport)
        idleUntil { activity.text(R.id.tvReportResultCount) == "Showing 1-3 of 3 results" }
        assertEquals("$today to $today • 3 receipts • 4 qty • ₱39.00", activity.text(R.id.tvReportSummary))

        // Clear empties the name, puts the start date back to six days ago and runs the search
        // again, so all seven rows return.
        activity.click(R.id.btnClearReportFilters)
        idleUntil { activity.text(R.id.tvReportResultCount) == "Showing 1-5 of 7 results" }
        assertEquals("", activity.text(R.id.etItemName))
        assertEquals(daysAgo(6), activity.text(R.id.etStartDate))
    }

    @Test
    fun anEmptyReportShowsNoPages() {
        val activity = openWithReport()
        // With no rows the count drops its range, the page reads 0 / 0 and both buttons are
        // disabled.
        assertEquals("Showing 0 of 0 results", activity.text(R.id.tvReportResultCount))
        assertEquals("Page 0 / 0", activity.text(R.id.tvReportPage))
        assertFalse(activity.findViewById<View>(R.id.btnReportPrev).isEnabled)
        assertFalse(activity.findViewById<View>(R.id.btnReportNext).isEnabled)
    }

    /**
     * Clicks an export button and checks the resulting view intent's action, MIME type and
     * FileProvider authority. It then maps the URI's last segment back to the file under
     * Downloads/reports so the caller can parse it.
     */
    private fun export(activity: MainActivity, buttonId: Int, mime: String): File {
        activity.click(buttonId)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(mime, intent.type)
        assertEquals("com.fenrotor.inventory.provider", intent.data!!.authority)
        return File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "reports/" + Uri.decode(intent.data!!.lastPathSegment!!))
    }

    @Test
    fun theReportIsExportedAsPdfDocxAndXls() {
        val sale = sell(1 to 2, 3 to 1)
        val activity = openWithReport()

        val pdf = export(activity, R.id.btnExportPdf, "application/pdf")
        val pdfText = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
        assertTrue(pdfText.contains("Bottled Water 500ml") && pdfText.contains("Coffee Sachet"))
        // One receipt with two lines holds 2 + 1 = 3 units, and the sale's own timestamp must
        // appear in the PDF text.
        assertTrue(pdfText.contains("Receipts: 1 • Lines: 2 • Qty: 3") && pdfText.contains(sale.sale_datetime))

        val docx = export(activity, R.id.btnExportDocx, "application/vnd.openxmlformats-officedocument.wordprocessingml.document")
        // A .docx is a zip, and its body text is in word/document.xml.
        val document = ZipFile(docx).use { zip -> zip.getInputStream(zip.getEntry("word/document.xml")).reader().readText() }
        assertTrue(document.contains("Bottled Water 500ml") && document.contains("Coffee Sachet"))
        // ₱39.75 is the whole sale: two bottles of water and one coffee sachet.
        assertTrue(document.contains("Total: ₱39.75"))

        val xls = export(activity, R.id.btnExportXls, "application/vnd.ms-excel")
        HSSFWorkbook(xls.inputStream()).use { workbook ->
            val sheet = workbook.getSheetAt(0)
            // Column 2 holds the item names, including the "Item" header; rows or cells that are
            // missing are skipped.
            val names = (0..sheet.lastRowNum).mapNotNull { sheet.getRow(it)?.getCell(2)?.toString() }
            assertTrue(names.containsAll(listOf("Item", "Bottled Water 500ml", "Coffee Sachet")))
            // The last row's seventh cell holds the numeric report total.
            assertEquals(39.75, sheet.getRow(sheet.lastRowNum).getCell(6).numericCellValue, 0.001)
        }
    }

    @Test
    fun withoutAReportNothingIsExported() {
        signInAdmin()
        setOnline(true)
        // While the server is held, the first report has not arrived.
        synchronized(server) {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.click(R.id.btnExportPdf)
            activity.click(R.id.btnPrintReport)
            idle()
            idleUntil { "Search a report first." in screenTexts(activity) }
            assertEquals(null, shadowOf(activity).nextStartedActivity)
        }
    }

    @Test
    fun withoutAPrintServiceTheReportPdfIsShared() {
        sell(1 to 1)
        val activity = openWithReport()
        activity.click(R.id.btnPrintReport)
        // With no print service, the print button shares the report PDF through a chooser instead.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("application/pdf", share.type)
        @Suppress("DEPRECATION")
        val uri = share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is found from the stream URI's last segment, under the same reports folder the
        // exports use.
        val pdf = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "reports/" + uri.lastPathSegment)
        assertTrue(Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }.contains("Bottled Water 500ml"))
    }

    /**
     * Waits for the admin's void-request card and opens the review list. It picks the first
     * request, types the note into the follow-up dialog's EditText view and presses the given
     * button. In the tests below, the positive button approves and the neutral button rejects.
     */
    private fun reviewFirstRequest(activity: MainActivity, button: Int, note: String) {
        idleUntil { activity.findViewById<View>(R.id.cardVoidRequestsAdmin).visibility == View.VISIBLE }
        activity.click(R.id.btnReviewVoidRequests)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // The latest dialog is read again because picking a request opened a new one.
        val action = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(action).view as EditText).setText(note)
        action.getButton(button).performClick()
        idle()
    }

    @Test
    fun anApprovedVoidRequestVoidsTheSale() {
        val sale = sell(1 to 2)
        ApiClient.service.requestVoidSale(2, sale.sale_id, "Customer returned it").execute()
        val activity = openWithReport()
        reviewFirstRequest(activity, DialogInterface.BUTTON_POSITIVE, "Checked")

        // The card hides once no request is left pending.
        idleUntil { activity.findViewById<View>(R.id.cardVoidRequestsAdmin).visibility == View.GONE }
        val approved = ApiClient.service.getVoidRequests(1, "approved").execute().body()!!.data.single()
        assertEquals("Checked", approved.admin_note)
        assertEquals("voided", ApiClient.service.getReceiptDetail(1, sale.sale_id).execute().body()!!.data!!.sale_status)
        // Approving restores stock: the sale took 2 units and item 1 is back to 40, while the
        // rejection test below leaves 38.
        assertEquals(40, ApiClient.service.getItems().execute().body()!!.data.single { it.id == 1 }.quantity)
        // Once its only sale is voided, today's total falls to ₱0.00.
        idleUntil { activity.text(R.id.tvTodaySales) == "₱0.00" }
    }

    @Test
    fun aRejectedVoidRequestKeepsTheSale() {
        val sale = sell(1 to 2)
        ApiClient.service.requestVoidSale(2, sale.sale_id, "Customer returned it").execute()
        val activity = openWithReport()
        reviewFirstRequest(activity, DialogInterface.BUTTON_NEUTRAL, "No receipt shown")

        idleUntil { activity.findViewById<View>(R.id.cardVoidRequestsAdmin).visibility == View.GONE }
        assertEquals("No receipt shown", ApiClient.service.getVoidRequests(1, "rejected").execute().body()!!.data.single().admin_note)
        assertEquals("active", ApiClient.service.getReceiptDetail(1, sale.sale_id).execute().body()!!.data!!.sale_status)
        // A rejection keeps the sale active and the 2 units sold, so 38 remain.
        assertEquals(38, ApiClient.service.getItems().execute().body()!!.data.single { it.id == 1 }.quantity)
    }

    /**
     * Gives the date a whole number of 24-hour spans before now, in the same format as today; 6
     * gives the report's default start date.
     */
    private fun daysAgo(days: Int): String =
        SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(System.currentTimeMillis() - days * 86_400_000L))
}

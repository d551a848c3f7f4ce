/*
 * Builds a sale receipt in two forms: HTML shown in an off-screen WebView and sent to the system
 * print service, and a multi-page PDF drawn on canvases, A4-sized in points (595 by 842).
 * printReceipt renders the HTML and calls printHtml. printHtml switches to shareReceiptPdf when no
 * print service is enabled, the print manager is missing or starting the job throws.
 * shareReceiptPdf writes the PDF through exportReceiptPdf into the receipts folder and passes it
 * to shareFile for a share chooser. The object keeps no state between calls.
 */
package com.fenrotor.inventory.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.fenrotor.inventory.network.models.SaleReceipt
import java.io.File

object ReceiptPrinter {

    /**
     * Uses the app-specific external Downloads folder when getExternalFilesDir returns one,
     * otherwise internal filesDir, and keeps receipts in a "receipts" subfolder there.
     */
    private fun receiptsDir(context: Context): File {
        val root = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: context.filesDir
        val dir = File(root, "receipts")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun printReceipt(context: Context, receipt: SaleReceipt) {
        printHtml(context, "Receipt-${receipt.receipt_no}", buildHtml(context, receipt)) { shareReceiptPdf(context, receipt) }
    }

    /**
     * Prints the HTML as the job [jobName], or runs [sharePdf] when printing is unavailable.
     */
    internal fun printHtml(context: Context, jobName: String, html: String, sharePdf: () -> Unit) {
        // Devices with no enabled print service go straight to the PDF share path without creating
        // a WebView.
        if (!hasEnabledPrintService(context)) {
            sharePdf()
            return
        }

        // The HTML loads asynchronously, so the print adapter is created after a fixed 700 ms
        // delay on the main looper; the lambda holds on to webView until then.
        val webView = WebView(context)
        webView.loadDataWithBaseURL(null, html, "text/HTML", "UTF-8", null)
        Handler(Looper.getMainLooper()).postDelayed({
            try {
                val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
                if (printManager == null) {
                    sharePdf()
                    return@postDelayed
                }
                val adapter = webView.createPrintDocumentAdapter(jobName)
                printManager.print(jobName, adapter, PrintAttributes.Builder().build())
            } catch (_: Exception) {
                sharePdf()
            }
        }, 700)
    }

    fun exportReceiptPdf(context: Context, receipt: SaleReceipt): File {
        // Every character other than letters, digits, underscore and hyphen becomes an underscore,
        // so "A/12 3" gives "receipt_A_12_3.pdf"; the same receipt number overwrites its earlier
        // file.
        val safeReceiptNo = receipt.receipt_no.replace(Regex("[^A-Za-z0-9_-]"), "_")
        val file = File(receiptsDir(context), "receipt_${safeReceiptNo}.pdf")

        val document = PdfDocument()
        // page, canvas and pageNumber are vars because newPage replaces them, and the local
        // functions capture them.
        var pageNumber = 1
        val pageInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
        var page = document.startPage(pageInfo)
        var canvas = page.canvas
        val titlePaint = Paint().apply {
            textSize = 18f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val headingPaint = Paint().apply {
            textSize = 11f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        val textPaint = Paint().apply { textSize = 10f }
        val margin = 32f
        // y is the text baseline of the next line, and each drawn line moves it down.
        var y = 42f

        // The header takes 20+14+14+18+14 = 80 units, so item rows on every page start at baseline
        // 122; the column x values 32, 340 and 430 match the item rows.
        fun drawHeader() {
            canvas.drawText("YK POS Inventory", margin, y, titlePaint)
            y += 20f
            canvas.drawText("Receipt No: ${receipt.receipt_no}", margin, y, textPaint)
            y += 14f
            canvas.drawText("Cashier: ${receipt.cashier_name}", margin, y, textPaint)
            y += 14f
            canvas.drawText("Date/Time: ${receipt.sale_datetime}", margin, y, textPaint)
            y += 18f
            canvas.drawText("Item", margin, y, headingPaint)
            canvas.drawText("Qty", 340f, y, headingPaint)
            canvas.drawText("Amount", 430f, y, headingPaint)
            y += 14f
        }

        // The current page is finished before the next one starts, because PdfDocument allows only
        // one open page. It resets y but draws no header; the item loop adds the header itself.
        fun newPage() {
            document.finishPage(page)
            pageNumber += 1
            val nextInfo = PdfDocument.PageInfo.Builder(595, 842, pageNumber).create()
            page = document.startPage(nextInfo)
            canvas = page.canvas
            y = 42f
        }

        drawHeader()

        receipt.items.forEach { item ->
            if (y > 790f) {
                newPage()
                drawHeader()
            }
            // The name is cut to 42 characters and the amount to 18, so no text is wrapped.
            canvas.drawText(item.name.take(42), margin, y, textPaint)
            canvas.drawText(item.quantity.toString(), 340f, y, textPaint)
            canvas.drawText(CurrencyUtils.format(context, item.line_total).take(18), 430f, y, textPaint)
            y += 14f
        }

        y += 10f
        // The totals block needs up to 66 units (Total, Paid, Change, Notes, Thank you), so its
        // threshold is lower; started at 770 it ends at 836, inside the 842 height. A page opened
        // here has no column header.
        if (y > 770f) {
            newPage()
        }
        canvas.drawText("Total: ${CurrencyUtils.format(context, receipt.total_amount)}", 320f, y, headingPaint)
        y += 14f
        canvas.drawText("Paid: ${CurrencyUtils.format(context, receipt.payment_amount)}", 320f, y, textPaint)
        y += 14f
        canvas.drawText("Change: ${CurrencyUtils.format(context, receipt.change_amount)}", 320f, y, textPaint)
        // Notes are drawn only when not null and not blank, and are cut to 70 characters.
        receipt.notes?.takeIf { it.isNotBlank() }?.let {
            y += 20f
            canvas.drawText("Notes: ${it.take(70)}", margin, y, textPaint)
        }
        y += 18f
        canvas.drawText("Thank you.", margin, y, textPaint)

        document.finishPage(page)
        // use closes the stream and finally closes the document, but a write error still reaches
        // the caller.
        try { file.outputStream().use { document.writeTo(it) } } finally { document.close() }
        return file
    }

    fun shareReceiptPdf(context: Context, receipt: SaleReceipt) {
        val file = exportReceiptPdf(context, receipt)
        // Exceptions from exporting the PDF are not caught here.
        shareFile(context, file, "application/pdf", "Share receipt")
    }

    private fun hasEnabledPrintService(context: Context): Boolean {
        return try {
            // Any value that is not blank in this secure setting counts as an enabled print
            // service; null, blank or an exception gives false.
            val enabled = Settings.Secure.getString(
                context.contentResolver,
                "enabled_print_services"
            )
            !enabled.isNullOrBlank()
        } catch (_: Exception) {
            false
        }
    }

    internal fun shareFile(context: Context, file: File, mimeType: String, title: String) {
        // getUriForFile throws IllegalArgumentException if no FileProvider has this authority or
        // the file is outside its configured paths.
        val uri = FileProvider.getUriForFile(context, context.packageName + ".provider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = mimeType
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK is needed because context may not be an Activity. The read grant lets the
            // receiving app open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            val chooser = Intent.createChooser(intent, title).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooser)
        } catch (_: ActivityNotFoundException) {
        }
    }

    /**
     * Every text value goes through escapeHtml; the quantity is inserted as is, and null notes
     * give an empty div.
     */
    private fun buildHtml(context: Context, receipt: SaleReceipt): String {
        val lines = receipt.items.joinToString(separator = "") { item ->
            "<tr><td>${escapeHtml(item.name)}</td><td align='center'>${item.quantity}</td><td align='right'>${escapeHtml(CurrencyUtils.format(context, item.line_total))}</td></tr>"
        }
        return """
            <html><body style='font-family:sans-serif;padding:20px;'>
            <h2>YK POS Inventory</h2>
            <div>Receipt No: ${escapeHtml(receipt.receipt_no)}</div>
            <div>Cashier: ${escapeHtml(receipt.cashier_name)}</div>
            <div>Date/Time: ${escapeHtml(receipt.sale_datetime)}</div>
            <hr/>
            <table width='100%' cellspacing='0' cellpadding='6'>
                <tr><th align='left'>Item</th><th>Qty</th><th align='right'>Amount</th></tr>
                $lines
            </table>
            <hr/>
            <div style='text-align:right;'>Total: <b>${escapeHtml(CurrencyUtils.format(context, receipt.total_amount))}</b></div>
            <div style='text-align:right;'>Paid: ${escapeHtml(CurrencyUtils.format(context, receipt.payment_amount))}</div>
            <div style='text-align:right;'>Change: ${escapeHtml(CurrencyUtils.format(context, receipt.change_amount))}</div>
            <div style='margin-top:12px;'>${escapeHtml(receipt.notes ?: "")}</div>
            <p style='margin-top:18px;'>Thank you.</p>
            </body></html>
        """.trimIndent()
    }

    /**
     * "&" must be replaced first: "a<b" becomes "a&lt;b", whereas replacing "&" last would turn it
     * into "a&amp;lt;b".
     */
    internal fun escapeHtml(value: String): String {
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;")
    }
}

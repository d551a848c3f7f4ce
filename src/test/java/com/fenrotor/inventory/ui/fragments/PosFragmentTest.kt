/*
 * Drives the point-of-sale tab through Robolectric against the server reached by ApiClient. It
 * covers the cart, checkout, receipt search, viewing, printing, reprints, void requests and admin
 * void or delete, both online and with the device set offline. Each test signs in, opens the tab
 * with openPos, taps rows or buttons, then waits with idleUntil for a message, a dialog title or a
 * state. Online results are read back through ApiClient.service, and offline results through a
 * fresh OfflineStore on the same context and its queue of pending actions. Shared receipts are
 * found from the chooser intent and read with PDFBox.
 */
package com.fenrotor.inventory.ui.fragments

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.print.PrintManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.fenrotor.inventory.AppTest
import com.fenrotor.inventory.R
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.SaleLine
import com.fenrotor.inventory.network.models.SaleReceipt
import com.fenrotor.inventory.util.OfflineStore
import com.fenrotor.inventory.util.PendingAction
import com.fenrotor.inventory.util.PendingCheckoutLine
import com.fenrotor.inventory.util.PendingCheckoutPayload
import com.fenrotor.inventory.util.PendingSaleActionPayload
import com.google.gson.Gson
import host.ShadowPrintManager
import java.io.File
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

class PosFragmentTest : AppTest() {
    /**
     * A getter, so every use builds a new OfflineStore on the test context; each read goes through
     * what the store has persisted rather than a kept instance.
     */
    private val store get() = OfflineStore(context)
    private val gson = Gson()

    /**
     * The scan tests set the code as a system property, which outlives a single test; clearing it
     * after each test keeps a later scan from reading a stale code.
     */
    @After
    fun putTheScannerDown() {
        System.clearProperty("scanner.code")
    }

    /**
     * Reads the server's whole item list and picks one id; single throws if that id is missing or
     * repeated, so a deleted item fails the test here.
     */
    private fun serverStock(itemId: Int) = ApiClient.service.getItems().execute().body()!!.data.single { it.id == itemId }.quantity

    /**
     * Null while no alert dialog has been shown, so a wait on a title keeps polling instead of
     * failing.
     */
    private fun latestTitle() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() }

    /**
     * Sets connectivity before the tab opens. Offline, the server's current items are first copied
     * into the store, so the cached catalog matches the server's stock. The wait then needs at
     * least one product row, and a missing adapter counts as zero.
     */
    private fun openPos(online: Boolean): Activity {
        setOnline(online)
        if (!online) store.saveItems(ApiClient.service.getItems().execute().body()!!.data)
        val activity = openTab(R.id.nav_pos)
        idleUntil { (activity.findViewById<RecyclerView>(R.id.recyclerProducts).adapter?.itemCount ?: 0) > 0 }
        return activity
    }

    /** Taps a button of a row; the products are listed by name. */
    private fun Activity.tapRow(recyclerId: Int, position: Int, buttonId: Int) {
        row(this, recyclerId, position).findViewById<View>(buttonId).performClick()
        idle()
    }

    /**
     * tapRow idles after every tap, so the stock check of one tap has settled before the next;
     * with a stock of 4, times = 5 leaves the fifth tap refused.
     */
    private fun Activity.addProduct(position: Int, times: Int = 1) = repeat(times) { tapRow(R.id.recyclerProducts, position, R.id.btnAdd) }

    /**
     * Opens the payment dialog, types the amount and presses the default button without waiting;
     * online callers then wait for a message or title, while offline callers read the store at
     * once.
     */
    private fun Activity.checkout(payment: String) {
        findViewById<View>(R.id.btnCheckout).performClick()
        ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.etPayment).setText(payment)
        press()
    }

    /**
     * The date defaults to empty, so a number-only search also clears any date left from an
     * earlier search.
     */
    private fun Activity.searchReceipts(number: String, date: String = "") {
        findViewById<EditText>(R.id.etReceiptSearchNumber).setText(number)
        findViewById<EditText>(R.id.etReceiptSearchDate).setText(date)
        findViewById<View>(R.id.btnSearchReceipt).performClick()
        // Only a search sent to the server keeps the button off while it waits.
        if (!findViewById<View>(R.id.btnSearchReceipt).isEnabled) idleUntil { findViewById<View>(R.id.btnSearchReceipt).isEnabled }
    }

    /**
     * Robolectric removes the activity it returns from its queue, so each call uses up one share.
     * The chooser wraps the share intent, whose stream Uri must carry the app's provider
     * authority. The Uri's last path segment names the file under receipts in the app's external
     * Downloads dir, and PDFBox extracts its text.
     */
    private fun sharedPdfText(activity: Activity): String {
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped getParcelableExtra is deprecated on newer APIs; the suppression covers both
        // calls on the next line.
        @Suppress("DEPRECATION")
        val uri = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.fenrotor.inventory.provider", uri.authority)
        val pdf = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "receipts/" + uri.lastPathSegment)
        return Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
    }

    // Products by name: 0 Bottled Water 500ml (15.00, 40), 1 Coffee Sachet (9.75, 100),
    // 2 Instant Noodles (18.50, 4), 3 Shelf Rack (other inventory).

    @Test
    fun aTapAddsAProductUpToItsStock() {
        signInCashier()
        // Coffee Sachet, item 3, goes from 100 to 0, so its tap below is refused with a stock of
        // 0.
        ApiClient.service.adjustQuantity(2, 3, -100, "Count").execute()
        val activity = openPos(online = true)
        // Instant Noodles has 4 in stock: four taps add one each, and the fifth is refused,
        // leaving "4 items".
        activity.addProduct(2, times = 5)
        assertEquals("4 items", activity.text(R.id.tvCartCount))
        idleUntil { "Only 4 stock available for Instant Noodles." in screenTexts(activity) }
        activity.addProduct(1)
        idleUntil { "Only 0 stock available for Coffee Sachet." in screenTexts(activity) }
        // The Shelf Rack row is other inventory, so it is refused and the count stays at 4.
        activity.addProduct(3)
        idleUntil { "This inventory item is not for POS checkout." in screenTexts(activity) }
        assertEquals("4 items", activity.text(R.id.tvCartCount))
    }

    @Test
    fun aScanAddsTheMatchingSaleItem() {
        signInCashier()
        // Noodles go from 4 to 0 and Bottled Water from 40 to 1, so one water scan fits, a second
        // is refused, and the noodles code reports out of stock.
        ApiClient.service.adjustQuantity(2, 2, -4, "Count").execute()
        ApiClient.service.adjustQuantity(2, 1, -39, "Count").execute()
        val activity = openPos(online = true)
        // The scanner takes its code from this property; the expected message ties this code to
        // Bottled Water 500ml.
        System.setProperty("scanner.code", "4800001000011")
        activity.findViewById<View>(R.id.btnScanAddToCart).performClick()
        idle()
        idleUntil { "Added Bottled Water 500ml to cart." in screenTexts(activity) }
        assertEquals("1 items", activity.text(R.id.tvCartCount))
        activity.findViewById<View>(R.id.btnScanAddToCart).performClick()
        idle()
        idleUntil { "Only 1 stock available for Bottled Water 500ml." in screenTexts(activity) }
        // The refused second scan must not also show the added message.
        assertFalse("Added Bottled Water 500ml to cart." in screenTexts(activity))
        assertEquals("1 items", activity.text(R.id.tvCartCount))

        System.setProperty("scanner.code", "SKU-1002")
        activity.findViewById<View>(R.id.btnScanAddToCart).performClick()
        idle()
        idleUntil { "Instant Noodles is out of stock." in screenTexts(activity) }
        // A code that matches no sale item is reported with that code and leaves the cart at 1
        // item.
        System.setProperty("scanner.code", "REF-2001")
        activity.findViewById<View>(R.id.btnScanAddToCart).performClick()
        idle()
        idleUntil { "No sale item matched code: REF-2001" in screenTexts(activity) }
        assertEquals("1 items", activity.text(R.id.tvCartCount))
    }

    @Test
    fun theCartCountsAndTotalsItsLines() {
        signInCashier()
        val activity = openPos(online = true)
        activity.addProduct(0)
        activity.addProduct(1)
        // Bottled Water is row 0 here, so the plus gives 2 × 15.00 + 9.75 = 39.75 over 3 items.
        activity.tapRow(R.id.recyclerCart, 0, R.id.btnPlus)
        assertEquals("3 items", activity.text(R.id.tvCartCount))
        assertEquals("₱39.75", activity.text(R.id.tvCartTotal))
        // Two minus taps take the water from 2 to 0 and drop its line, leaving Coffee Sachet alone
        // at 9.75.
        activity.tapRow(R.id.recyclerCart, 0, R.id.btnMinus)
        activity.tapRow(R.id.recyclerCart, 0, R.id.btnMinus)
        assertEquals("1 items", activity.text(R.id.tvCartCount))
        assertEquals("₱9.75", activity.text(R.id.tvCartTotal))
        activity.addProduct(0)
        // Coffee stays at row 0 after the water is added again, so removing row 0 leaves 15.00.
        activity.tapRow(R.id.recyclerCart, 0, R.id.btnRemove)
        assertEquals("₱15.00", activity.text(R.id.tvCartTotal))
        // The clear takes effect with no confirmation step, as the assertion straight after shows.
        activity.findViewById<View>(R.id.btnClearCart).performClick()
        assertEquals("0 items", activity.text(R.id.tvCartCount))
        assertEquals("₱0.00", activity.text(R.id.tvCartTotal))
    }

    @Test
    fun anOnlineCheckoutIsRecordedAndOffersPrint() {
        signInCashier()
        val activity = openPos(online = true)
        activity.addProduct(0, times = 2)
        // Two waters make 30.00, so a payment of 20 is refused and the server stock stays at 40.
        activity.checkout("20")
        idleUntil { "Payment must be at least the total amount." in screenTexts(activity) }
        assertEquals(40, serverStock(1))

        // 50 − 30 gives ₱20.00 change, the server stock drops from 40 to 38, and the cart empties.
        activity.checkout("50")
        idleUntil { latestTitle() == "Sale completed" }
        val done = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(done).message.contains("Change ₱20.00"))
        assertEquals(38, serverStock(1))
        assertEquals("0 items", activity.text(R.id.tvCartCount))

        // With no print service enabled, the completed-sale dialog's positive button shares the
        // receipt as a PDF.
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(sharedPdfText(activity).contains("Bottled Water 500ml"))

        // The cashier leaves the POS before the server answers: the sale is still kept on the device.
        activity.addProduct(0)
        // The checkout and the tab switch run inside a block synchronized on server; after the
        // block ends this sale must still reach the store, giving 2 receipts with the first sale.
        synchronized(server) {
            activity.checkout("50")
            activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_items
            idle()
        }
        idleUntil { store.getReceipts().size == 2 }
    }

    @Test
    fun anOfflineCheckoutIsStoredLocallyAndQueued() {
        signInCashier()
        val activity = openPos(online = false)
        // Offline, the 30.00 sale stays on the device: a receipt with id -1, local stock 38, and a
        // queued CHECKOUT line (item 1, 2 units, 15.0), while the server keeps 40.
        activity.addProduct(0, times = 2)
        activity.checkout("50")
        val sale = store.getReceipts().single()
        assertEquals(-1, sale.sale_id)
        assertEquals(30.0, sale.total_amount, 0.001)
        assertEquals(38, store.findItem(1)!!.quantity)
        val queued = gson.fromJson(store.getPendingActions().single().payload, PendingCheckoutPayload::class.java)
        assertEquals(listOf(PendingCheckoutLine(1, 2, 15.0)), queued.cart)
        assertEquals(40, serverStock(1))
    }

    @Test
    fun receiptsAreFoundByNumberOrPickedDate() {
        signInCashier()
        // Both sales fall on the same day, so a search by that date returns both of them.
        val first = sell(1 to 1)
        sell(3 to 2)
        val activity = openPos(online = true)
        val results = activity.findViewById<RecyclerView>(R.id.recyclerReceiptResults)

        activity.findViewById<View>(R.id.btnReceiptSearchDatePicker).performClick()
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The first ten characters are split on '-' into year, month and day; DatePickerDialog
        // counts months from 0, so the month is passed one lower.
        val today = first.sale_datetime.take(10).split("-").map { it.toInt() }
        picker.updateDate(today[0], today[1] - 1, today[2])
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(first.sale_datetime.take(10), activity.text(R.id.etReceiptSearchDate))
        // The button is pressed directly because searchReceipts would overwrite the date the
        // picker just wrote.
        activity.findViewById<View>(R.id.btnSearchReceipt).performClick()
        idleUntil { results.adapter!!.itemCount == 2 }

        // The last four characters of one receipt number are enough to single it out from the two
        // sales.
        activity.searchReceipts(first.receipt_no.takeLast(4))
        assertEquals(1, results.adapter!!.itemCount)

        // Both fields empty are refused before any search runs.
        activity.searchReceipts("", "")
        idleUntil { "Enter receipt number or sale date." in screenTexts(activity) }
        // A date without two-digit month and day is refused as not YYYY-MM-DD.
        activity.searchReceipts("", "2026-1-5")
        idleUntil { "Select a valid sale date in YYYY-MM-DD format." in screenTexts(activity) }
    }

    @Test
    fun offlineReceiptsAreSearchedInTheCache() {
        signInCashier()
        // A cached past sale with a positive id; offline, the search can only find it in the
        // store.
        store.addOrReplaceReceipt(SaleReceipt(5, "RCPT-OLD-0005", 15.0, 20.0, 5.0, "2026-03-01 10:00:00", "Carl Cashier", items = listOf(SaleLine(1, "SKU-1001", "Bottled Water 500ml", 15.0, 1, 15.0))))
        val activity = openPos(online = false)
        // The lower-case query must match the upper-case receipt number, and the result count is
        // read right after the click with no wait.
        activity.searchReceipts("old")
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recyclerReceiptResults).adapter!!.itemCount)
        idleUntil { "Offline mode: search complete." in screenTexts(activity) }
    }

    @Test
    fun aReceiptOpensWithItsLinesAndPrints() {
        signInCashier()
        // Two waters (30.00) and one coffee (9.75) total 39.75.
        val sale = sell(1 to 2, 3 to 1)
        val activity = openPos(online = true)
        activity.searchReceipts(sale.receipt_no)
        // The view button opens a dialog titled with the receipt number, listing each line as name
        // x quantity = subtotal.
        activity.tapRow(R.id.recyclerReceiptResults, 0, R.id.btnViewReceipt)
        idleUntil { latestTitle() == sale.receipt_no }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val message = shadowOf(dialog).message.toString()
        assertTrue(message.contains("Bottled Water 500ml x2 = ₱30.00") && message.contains("Total: ₱39.75"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(sharedPdfText(activity).contains("Coffee Sachet"))
    }

    @Test
    fun aReprintIsLoggedOnTheServerOrQueuedOffline() {
        signInCashier()
        val sale = sell(1 to 1)
        val activity = openPos(online = true)
        activity.searchReceipts(sale.receipt_no)
        activity.tapRow(R.id.recyclerReceiptResults, 0, R.id.btnReprintReceipt)
        // peek leaves the share intent queued, so sharedPdfText can still take it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertTrue(sharedPdfText(activity).contains("Bottled Water 500ml"))
        // Online, the reprint is logged on the server with the action REPRINT.
        assertTrue(ApiClient.service.getLogs(1).execute().body()!!.data.any { it.action == "REPRINT" })

        // Offline, the reprint becomes the only queued action, yet its PDF is still shared at
        // once.
        setOnline(false)
        activity.tapRow(R.id.recyclerReceiptResults, 0, R.id.btnReprintReceipt)
        assertEquals(listOf("REPRINT"), store.getPendingActions().map { it.type })
        assertTrue(sharedPdfText(activity).contains("Bottled Water 500ml"))
    }

    @Test
    fun aCashierRequestsAVoidWithAReason() {
        signInCashier()
        val sale = sell(1 to 1)
        val activity = openPos(online = true)
        activity.searchReceipts(sale.receipt_no)
        activity.tapRow(R.id.recyclerReceiptResults, 0, R.id.btnRequestVoid)
        // Confirming with the reason left empty is refused.
        press()
        idleUntil { "Reason is required." in screenTexts(activity) }

        activity.tapRow(R.id.recyclerReceiptResults, 0, R.id.btnRequestVoid)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText("Customer changed mind")
        press()
        idleUntil { ApiClient.service.getVoidRequests(1, "pending").execute().body()!!.data.size == 1 }
        // Looks up the row's button again on every call, since the row may be rebound to a new
        // view after the request.
        val button = { activity.findViewById<RecyclerView>(R.id.recyclerReceiptResults).findViewHolderForAdapterPosition(0)?.itemView?.findViewById<Button>(R.id.btnRequestVoid) }
        // Once requested, the button reads Void Requested and is disabled, so the row cannot send
        // a second request.
        idleUntil { button()?.text == "Void Requested" }
        assertFalse(button()!!.isEnabled)
    }

    /**
     * Opens a result row's admin menu, checks its title and presses choice; in the tests below
     * positive voids and neutral deletes. It then types the reason into the next dialog's EditText
     * and confirms.
     */
    private fun Activity.adminMenu(position: Int, choice: Int, reason: String) {
        tapRow(R.id.recyclerReceiptResults, position, R.id.btnAdminReceiptMenu)
        assertEquals("Admin Receipt Menu", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        press(choice)
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText(reason)
        press()
    }

    @Test
    fun anAdminVoidsAndDeletesPurchasesOnTheServer() {
        signInAdmin()
        val voided = sell(1 to 2)
        val deleted = sell(3 to 4)
        val activity = openPos(online = true)
        activity.searchReceipts(voided.receipt_no)
        // Voiding the sale of 2 waters brings the server stock back from 38 to 40.
        activity.adminMenu(0, DialogInterface.BUTTON_POSITIVE, "Wrong item")
        idleUntil { "Receipt voided." in screenTexts(activity) }
        assertEquals("voided", ApiClient.service.getReceiptDetail(1, voided.sale_id).execute().body()!!.data!!.sale_status)
        assertEquals(40, serverStock(1))

        activity.searchReceipts(deleted.receipt_no)
        // Deleting the sale of 4 coffees brings its stock back from 96 to 100.
        activity.adminMenu(0, DialogInterface.BUTTON_NEUTRAL, "Duplicate")
        idleUntil { ApiClient.service.getReceiptDetail(1, deleted.sale_id).execute().body()!!.data!!.sale_status == "deleted" }
        assertEquals(100, serverStock(3))
    }

    @Test
    fun offlineAVoidIsQueuedAndAnOfflineSaleIsCancelledLocally() {
        signInAdmin()
        val sale = sell(1 to 2)
        val activity = openPos(online = true)
        activity.searchReceipts(sale.receipt_no)
        // Going offline after the search leaves the result row on screen for the menu.
        setOnline(false)
        activity.adminMenu(0, DialogInterface.BUTTON_POSITIVE, "Wrong item")
        // The void is queued with the sale id and reason, and the cached receipt is marked voided
        // at once.
        val queued = store.getPendingActions().single()
        assertEquals("VOID_SALE", queued.type)
        assertEquals(PendingSaleActionPayload(sale.sale_id, "Wrong item"), gson.fromJson(queued.payload, PendingSaleActionPayload::class.java))
        assertEquals("voided", store.findReceipt(sale.sale_id)!!.sale_status)

        // A sale made offline is cancelled on the device: stock back, its checkout dropped.
        store.saveItems(ApiClient.service.getItems().execute().body()!!.data)
        // The cache was just refreshed with coffee at 100; three go to a sale made offline, 100 −
        // 3 = 97, matching the receipt and the CHECKOUT added next.
        store.adjustItemQuantity(3, -3)
        store.addOrReplaceReceipt(SaleReceipt(-1, "OFFLINE-20261217", 29.25, 30.0, 0.75, "2026-12-17 09:00:00", "Ada Admin", items = listOf(SaleLine(3, "SKU-1003", "Coffee Sachet", 9.75, 3, 29.25))))
        store.enqueue(PendingAction(type = "CHECKOUT", payload = gson.toJson(PendingCheckoutPayload(-1, 30.0, "", listOf(PendingCheckoutLine(3, 3, 9.75))))))
        activity.searchReceipts("OFFLINE")
        // Deleting the offline sale marks it deleted, returns the coffee to 100 and drops its
        // CHECKOUT, so only the earlier VOID_SALE stays queued.
        activity.adminMenu(0, DialogInterface.BUTTON_NEUTRAL, "Test sale")
        assertEquals("deleted", store.findReceipt(-1)!!.sale_status)
        assertEquals(100, store.findItem(3)!!.quantity)
        assertEquals(listOf("VOID_SALE"), store.getPendingActions().map { it.type })
    }

    @Test
    fun withAPrintServiceTheReceiptGoesToTheSystemPrint() {
        signInCashier()
        // With this secure setting present, the view dialog's positive button is expected to send
        // a print job instead of sharing a PDF.
        Settings.Secure.putString(context.contentResolver, "enabled_print_services", "com.example.print/.PrintService")
        val sale = sell(1 to 1)
        val activity = openPos(online = true)
        activity.searchReceipts(sale.receipt_no)
        activity.tapRow(R.id.recyclerReceiptResults, 0, R.id.btnViewReceipt)
        idleUntil { latestTitle() == sale.receipt_no }
        press()
        // Moves the main looper one second ahead so delayed print work has run before the checks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        // The job is named Receipt- plus the receipt number, and no share chooser was started.
        assertEquals(listOf("Receipt-${sale.receipt_no}"), Shadow.extract<ShadowPrintManager>(activity.getSystemService(PrintManager::class.java)).jobNames)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

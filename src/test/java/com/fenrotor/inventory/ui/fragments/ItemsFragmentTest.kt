/*
 * Exercises the items tab: its five-per-page list, pull-to-refresh and offline cache, the add and
 * edit dialog, row delete, and the scan flows. Scans are fed through the scanner.code system
 * property, which the @After hook clears so no value leaks into the next test. Online tests read
 * the server through serverItems(). Offline tests read OfflineStore, where a change goes into the
 * cached list and into a queue of pending actions. An item created offline carries a negative id
 * and exists only through its queued create. Editing it rewrites that create, and deleting it
 * drops the create instead of queuing a delete.
 */
package com.fenrotor.inventory.ui.fragments

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.fenrotor.inventory.AppTest
import com.fenrotor.inventory.R
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.Item
import com.fenrotor.inventory.util.OfflineStore
import com.fenrotor.inventory.util.PendingAction
import com.fenrotor.inventory.util.PendingAdjustQuantityPayload
import com.fenrotor.inventory.util.PendingItemPayload
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class ItemsFragmentTest : AppTest() {
    /**
     * Each access builds a new OfflineStore, and the assertions expect it to read the data the app
     * wrote earlier.
     */
    private val store get() = OfflineStore(context)

    @After
    fun putTheScannerDown() {
        System.clearProperty("scanner.code")
    }

    private fun serverItems() = ApiClient.service.getItems().execute().body()!!.data

    /**
     * Adds a sale-type item with the given name and SKU straight through the API, without going
     * through the UI.
     */
    private fun addOnServer(name: String, sku: String) =
        ApiClient.service.createItem(1, "sale", sku, "", name, "", "", 1.0, 1).execute()

    /**
     * Signs in a cashier, sets connectivity and opens the items tab. It then waits until the count
     * text is filled, which marks the first load as done.
     */
    private fun openItems(online: Boolean): Activity {
        signInCashier()
        setOnline(online)
        val activity = openTab(R.id.nav_items)
        idleUntil { activity.text(R.id.tvItemsCount).isNotEmpty() }
        return activity
    }

    /** Fills the item form of the newest dialog; null leaves a field as it is. */
    private fun fillForm(name: String?, sku: String? = null, price: String? = null, quantity: String? = null, other: Boolean = false) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        if (other) dialog.findViewById<RadioButton>(R.id.radioOtherItem).isChecked = true
        name?.let { dialog.findViewById<EditText>(R.id.etItemName).setText(it) }
        sku?.let { dialog.findViewById<EditText>(R.id.etSku).setText(it) }
        price?.let { dialog.findViewById<EditText>(R.id.etPrice).setText(it) }
        quantity?.let { dialog.findViewById<EditText>(R.id.etQuantity).setText(it) }
    }

    @Test
    fun theListPagesFiveItemsRefreshesAndIsCachedForOffline() {
        // Three more items bring the list to seven, so it spans two pages of five.
        addOnServer("Zinc Tablets", "Z-1")
        addOnServer("Yeast", "Y-1")
        addOnServer("Xylitol Gum", "X-1")
        val activity = openItems(online = true)
        assertEquals("Showing 1-5 of 7 items", activity.text(R.id.tvItemsCount))
        assertEquals("Page 1 / 2", activity.text(R.id.tvItemsPage))
        assertFalse(activity.findViewById<View>(R.id.btnItemsPrev).isEnabled)
        activity.findViewById<View>(R.id.btnItemsNext).performClick()
        assertEquals("Showing 6-7 of 7 items", activity.text(R.id.tvItemsCount))
        activity.findViewById<View>(R.id.btnItemsNext).performClick()
        assertEquals("Page 2 / 2", activity.text(R.id.tvItemsPage))

        // Pull to refresh reads the server again and starts over at page 1.
        addOnServer("Wafer", "W-1")
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Eight items now, and the list is back on page 1.
        idleUntil { activity.text(R.id.tvItemsCount) == "Showing 1-5 of 8 items" }

        setOnline(false)
        // A freshly opened tab, offline, must show the eight items that the online load cached.
        val offline = openTab(R.id.nav_items)
        assertEquals("Showing 1-5 of 8 items", offline.text(R.id.tvItemsCount))
        idleUntil { "Offline mode: showing cached inventory" in screenTexts(offline) }
    }

    @Test
    fun anItemIsAddedOnTheServer() {
        val activity = openItems(online = true)
        activity.findViewById<View>(R.id.fabAddItem).performClick()
        fillForm("Green Tea", sku = "TEA-1", price = "12.5", quantity = "30")
        press()
        // Four items plus Green Tea makes five, which still fits on one page.
        idleUntil { activity.text(R.id.tvItemsCount) == "Showing 1-5 of 5 items" }
        val tea = serverItems().single { it.sku == "TEA-1" }
        assertEquals(Triple("Green Tea", 12.5, 30), Triple(tea.name, tea.price, tea.quantity))

        activity.findViewById<View>(R.id.fabAddItem).performClick()
        fillForm("Mop", other = true)
        // The quality field is filled only for this "other" item.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.etQuality).setText("New")
        press()
        idleUntil { serverItems().any { it.name == "Mop" } }
        val mop = serverItems().single { it.name == "Mop" }
        // The "other" item keeps its type and its quality, and since no SKU was typed it is saved
        // with an empty one.
        assertEquals(listOf("other", "", "New"), listOf(mop.item_type, mop.sku, mop.quality))
    }

    @Test
    fun aBlankNameIsRefused() {
        val activity = openItems(online = true)
        activity.findViewById<View>(R.id.fabAddItem).performClick()
        // A name of a single space counts as blank, so nothing with SKU "NONE" may reach the
        // server.
        fillForm(" ", sku = "NONE")
        press()
        idleUntil { "Item name is required." in screenTexts(activity) }
        assertFalse(serverItems().any { it.sku == "NONE" })
    }

    @Test
    fun offlineAnItemIsAddedWithALocalIdAndQueued() {
        val activity = openItems(online = false)
        // The cache is seeded with the four server items after the tab opens, so the new item
        // makes five.
        store.saveItems(serverItems())
        activity.findViewById<View>(R.id.fabAddItem).performClick()
        fillForm("Green Tea", sku = "TEA-1", price = "12.5", quantity = "30")
        press()
        val local = store.getItems().single { it.sku == "TEA-1" }
        // The offline item gets the local id -1, and the queued CREATE_ITEM payload carries the
        // same id so the two stay linked.
        assertEquals(-1, local.id)
        val queued = store.getPendingActions().single()
        assertEquals("CREATE_ITEM", queued.type)
        assertEquals(-1, Gson().fromJson(queued.payload, PendingItemPayload::class.java).itemId)
        assertEquals("Showing 1-5 of 5 items", activity.text(R.id.tvItemsCount))
    }

    @Test
    fun anItemIsEditedOnlineOfflineAndWhileItsCreateIsQueued() {
        val activity = openItems(online = true)
        // Row 0 is the first by name: Bottled Water 500ml.
        rowAction(activity, R.id.recyclerItems, 0, R.id.action_edit)
        fillForm("Spring Water 500ml", quantity = "41")
        press()
        // The wait is on the cache, which shows the rename only after the server has accepted it.
        idleUntil { store.findItem(1)?.name == "Spring Water 500ml" }
        assertEquals(41, serverItems().single { it.id == 1 }.quantity)

        setOnline(false)
        // Offline, row 0 is now the coffee sachet, item 3, because the water's new name sorts
        // after it.
        rowAction(activity, R.id.recyclerItems, 0, R.id.action_edit)
        fillForm("Coffee Sachet 3-in-1")
        press()
        assertEquals("Coffee Sachet 3-in-1", store.findItem(3)!!.name)
        // The offline edit changes the cache at once and queues one UPDATE_ITEM.
        assertEquals(listOf("UPDATE_ITEM"), store.getPendingActions().map { it.type })

        // "Aaa Local" sorts first, so it is row 0 when the tab is opened again.
        store.upsertItem(Item(id = -1, sku = "LOCAL-1", name = "Aaa Local", price = 1.0, quantity = 1))
        store.enqueue(PendingAction(type = "CREATE_ITEM", payload = Gson().toJson(PendingItemPayload(-1, "sale", "LOCAL-1", "", "Aaa Local", "", "", 1.0, 1))))
        val offline = openTab(R.id.nav_items)
        rowAction(offline, R.id.recyclerItems, 0, R.id.action_edit)
        fillForm("Aaa Local Renamed")
        press()
        val create = store.getPendingActions().single { it.type == "CREATE_ITEM" }
        assertEquals("Aaa Local Renamed", Gson().fromJson(create.payload, PendingItemPayload::class.java).name)
        // The count is still two: the rename rewrote the queued create instead of adding an
        // update.
        assertEquals(2, store.getPendingActions().size)
    }

    @Test
    fun anItemIsDeletedOnlineOfflineAndWhileItsCreateIsQueued() {
        val activity = openItems(online = true)
        rowAction(activity, R.id.recyclerItems, 0, R.id.action_delete)
        press()
        // Deleting row 0 online removes item 1 from the server and leaves three items in the
        // cache.
        idleUntil { store.getItems().size == 3 }
        assertTrue(serverItems().none { it.id == 1 })

        setOnline(false)
        store.upsertItem(Item(id = -1, sku = "LOCAL-1", name = "Aaa Local", price = 1.0, quantity = 1))
        store.enqueue(PendingAction(type = "CREATE_ITEM", payload = Gson().toJson(PendingItemPayload(-1, "sale", "LOCAL-1", "", "Aaa Local", "", "", 1.0, 1))))
        val offline = openTab(R.id.nav_items)
        rowAction(offline, R.id.recyclerItems, 0, R.id.action_delete)
        press()
        // Deleting the local item removes its queued create and queues nothing, so the queue ends
        // up empty.
        assertFalse(store.hasPendingActions())
        assertTrue(store.getItems().none { it.id == -1 })

        // Row 0 is now a server item, id 3. Its offline delete is queued as DELETE_ITEM, and the
        // server still holds all three items.
        rowAction(offline, R.id.recyclerItems, 0, R.id.action_delete)
        press()
        assertEquals(listOf("DELETE_ITEM"), store.getPendingActions().map { it.type })
        assertTrue(store.getItems().none { it.id == 3 })
        assertEquals(3, serverItems().size)
    }

    @Test
    fun scanToFindShowsTheItemOrSaysNothingMatched() {
        addOnServer("Zinc Tablets", "Z-1")
        addOnServer("Yeast", "Y-1")
        val activity = openItems(online = true)
        // The other inventory item sits on page 2: the scan looks at the whole list.
        System.setProperty("scanner.code", "REF-2001")
        activity.findViewById<View>(R.id.btnScanFind).performClick()
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // REF-2001 finds the Shelf Rack even though it is not on the page shown, and its details
        // appear in a dialog.
        assertEquals("Shelf Rack", shadowOf(dialog).title)
        assertTrue(shadowOf(dialog).message.contains("Reference: REF-2001"))

        // "0000" matches nothing, so the tab reports it with a message instead of a dialog.
        System.setProperty("scanner.code", "0000")
        activity.findViewById<View>(R.id.btnScanFind).performClick()
        idleUntil { "No inventory item matched code: 0000" in screenTexts(activity) }
    }

    /**
     * Sets the scanned code, taps stock-in, types the quantity into the dialog's EditText view and
     * confirms.
     */
    private fun stockIn(activity: Activity, code: String, quantity: String) {
        System.setProperty("scanner.code", code)
        activity.findViewById<View>(R.id.btnScanStockIn).performClick()
        idle()
        (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText(quantity)
        press()
    }

    @Test
    fun scanToStockInAddsToTheServersStock() {
        val activity = openItems(online = true)
        stockIn(activity, "4800001000028", "6")
        idleUntil { "Stock updated." in screenTexts(activity) }
        // The barcode resolves to item 2, and 4 in stock plus 6 gives 10 on the server.
        assertEquals(10, serverItems().single { it.id == 2 }.quantity)

        stockIn(activity, "SKU-1002", "0")
        // A quantity of 0 is refused.
        idleUntil { "Enter a valid quantity." in screenTexts(activity) }

        System.setProperty("scanner.code", "REF-2001")
        activity.findViewById<View>(R.id.btnScanStockIn).performClick()
        // REF-2001 is the Shelf Rack, an "other" item, so stock-in refuses it before asking for a
        // quantity and item 2 stays at 10.
        idleUntil { "Stock-in scanner is available only for sale/POS items." in screenTexts(activity) }
        assertEquals(10, serverItems().single { it.id == 2 }.quantity)
    }

    @Test
    fun offlineStockInRaisesTheCacheAndQueuesTheDelta() {
        store.saveItems(serverItems())
        val activity = openItems(online = false)
        stockIn(activity, "SKU-1002", "6")
        // The cache shows 4 + 6 = 10 at once, and the queue holds the change of 6 rather than the
        // new total. The server still has 4.
        assertEquals(10, store.findItem(2)!!.quantity)
        val queued = store.getPendingActions().single()
        assertEquals("ADJUST_QTY", queued.type)
        assertEquals(6, Gson().fromJson(queued.payload, PendingAdjustQuantityPayload::class.java).deltaQuantity)
        assertEquals(4, serverItems().single { it.id == 2 }.quantity)
    }

    @Test
    fun aScannedBarcodeFillsTheItemForm() {
        val activity = openItems(online = true)
        activity.findViewById<View>(R.id.fabAddItem).performClick()
        System.setProperty("scanner.code", "4806543210987")
        // The scan button inside the add dialog puts the scanned code into the barcode field.
        ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.btnScanBarcode).performClick()
        idle()
        assertEquals("4806543210987", ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.etBarcode).text.toString())
    }

    @Test
    fun aViewerSeesNoAddStockInOrRowMenu() {
        signInViewer()
        setOnline(true)
        val activity = openTab(R.id.nav_items)
        idleUntil { activity.text(R.id.tvItemsCount).isNotEmpty() }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fabAddItem).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btnScanStockIn).visibility)
        // The first row's view holder must exist, and its overflow button is hidden for a viewer,
        // as are the add and stock-in buttons.
        val row = activity.findViewById<RecyclerView>(R.id.recyclerItems).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.GONE, row.findViewById<View>(R.id.btnMore).visibility)
    }
}

/*
 * Checks that OfflineSyncManager replays the OfflineStore queue against the server in order. Tests
 * fill the queue with JSON payloads through queue. They then either open MainActivity and report
 * the network back to its callbacks, or call syncPendingActions directly and read the count and
 * message it hands back. Later actions refer to records made offline by their negative ids, so the
 * expected end state needs each id mapped to the server's as the replay goes. Afterwards the
 * server's records and the store's caches are compared with that end state.
 */
package com.fenrotor.inventory.util

import android.net.ConnectivityManager
import com.fenrotor.inventory.AppTest
import com.fenrotor.inventory.R
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.Item
import com.fenrotor.inventory.network.models.SaleLine
import com.fenrotor.inventory.network.models.SaleReceipt
import com.fenrotor.inventory.ui.MainActivity
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class OfflineSyncManagerTest : AppTest() {
    private val gson = Gson()
    private val store get() = OfflineStore(context)

    /**
     * Serializes payload with the shared Gson and appends it to the store's queue as a
     * PendingAction of that type.
     */
    private fun queue(type: String, payload: Any) = store.enqueue(PendingAction(type = type, payload = gson.toJson(payload)))

    /**
     * Builds a PendingItemPayload with its fourth field always empty; the other arguments pass
     * through in order.
     */
    private fun item(id: Int, type: String, sku: String, name: String, description: String, quality: String, price: Double, quantity: Int) =
        PendingItemPayload(id, type, sku, "", name, description, quality, price, quantity)

    /** The device goes online and tells the app's network callbacks. */
    private fun networkComesBack() {
        setOnline(true)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Calls onAvailable on every registered callback with the active network, which setOnline
        // must have made non-null.
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
    }

    @Test
    fun theQueueIsReplayedWhenTheNetworkComesBack() {
        signInAdmin()
        // Made offline: an item, a sale of it and a user, each with a local negative id.
        store.upsertItem(Item(id = -1, sku = "NEW-1", name = "Tea Bag", price = 5.0, quantity = 10))
        store.addOrReplaceReceipt(SaleReceipt(-1, "OFFLINE-1", 10.0, 20.0, 10.0, "2026-12-01 10:00:00", "Ada Admin", items = listOf(SaleLine(-1, "NEW-1", "Tea Bag", 5.0, 2, 10.0))))
        // Trace for NEW-1: created with 10, +5 gives 15, and UPDATE_ITEM renames it with quantity
        // 15; sale -1 sells 2, is reprinted, then voided.
        queue("CREATE_ITEM", item(-1, "sale", "NEW-1", "Tea Bag", "", "", 5.0, 10))
        queue("ADJUST_QTY", PendingAdjustQuantityPayload(-1, 5, "Stock-in via scanner"))
        queue("CHECKOUT", PendingCheckoutPayload(-1, 20.0, "", listOf(PendingCheckoutLine(-1, 2, 5.0))))
        queue("REPRINT", PendingReprintPayload(-1))
        queue("VOID_SALE", PendingSaleActionPayload(-1, "Wrong item"))
        queue("UPDATE_ITEM", item(-1, "sale", "NEW-1", "Green Tea Bag", "", "", 5.0, 15))
        // Sale -2 takes 2 waters (40 to 38), and DELETE_SALE returns them, so item 1 ends at 40.
        queue("CHECKOUT", PendingCheckoutPayload(-2, 50.0, "", listOf(PendingCheckoutLine(1, 2, 15.0))))
        queue("DELETE_SALE", PendingSaleActionPayload(-2, "Duplicate"))
        queue("DELETE_ITEM", item(3, "sale", "SKU-1003", "Coffee Sachet", "3-in-1", "", 9.75, 100))
        // Other inventory has neither SKU nor barcode: the created item is found by its fields.
        queue("CREATE_ITEM", item(-2, "other", "", "Display Stand", "Wooden", "Fair", 0.0, 0))
        queue("DELETE_ITEM", item(-2, "other", "", "Display Stand", "Wooden", "Fair", 0.0, 0))
        // Nina is created, then renamed with a blank password; user 3, the viewer, is deleted.
        queue("CREATE_USER", PendingUserPayload(-1, "Nina New", "nina", "nina123", "cashier"))
        queue("UPDATE_USER", PendingUserPayload(-1, "Nina Newton", "nina", "", "cashier"))
        queue("DELETE_USER", PendingUserPayload(3, "Vera Viewer", "viewer", "", "viewer"))
        queue("UPDATE_CURRENCY", PendingCurrencyPayload("$", "USD", "US Dollar"))

        val activity = openMain()
        // All 15 actions are still queued once the activity is open, before the network comes
        // back.
        assertEquals(15, store.getPendingActions().size)
        networkComesBack()
        idleUntil { "Successfully sync." in screenTexts(activity) }

        assertFalse(store.hasPendingActions())
        val items = ApiClient.service.getItems().execute().body()!!.data
        assertEquals(15, items.single { it.sku == "NEW-1" }.quantity)
        assertEquals("Green Tea Bag", items.single { it.sku == "NEW-1" }.name)
        assertEquals(40, items.single { it.id == 1 }.quantity)
        assertFalse(items.any { it.id == 3 || it.name == "Display Stand" })
        val sales = ApiClient.service.searchReceipts(1, "", "").execute().body()!!.data
        // Sale -1 ended voided and sale -2 deleted, and no other status is on the server.
        assertEquals(setOf("voided", "deleted"), sales.map { it.sale_status }.toSet())
        val users = ApiClient.service.getUsers(1).execute().body()!!.data
        assertEquals("Nina Newton", users.single { it.username == "nina" }.full_name)
        assertFalse(users.any { it.username == "viewer" })
        assertEquals("USD", ApiClient.service.getCurrencySettings().execute().body()!!.data!!.currency_code)
        // The local sale took the server's id and receipt, and the caches hold the server's records.
        val localSale = store.getReceipts().single()
        assertEquals(sales.single { it.sale_status == "voided" }.sale_id, localSale.sale_id)
        assertTrue(store.getItems().all { it.id > 0 } && store.getUsers().any { it.username == "nina" })
        assertTrue(store.getLogs().any { it.action == "REPRINT" })
    }

    @Test
    fun aSyncThatEndsInTheBackgroundStillRebuildsTheTab() {
        signInAdmin()
        queue("UPDATE_CURRENCY", PendingCurrencyPayload("$", "USD", "US Dollar"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The fragment is recorded after finishRequests; the activity is then paused and stopped
        // before the network returns.
        finishRequests()
        val shown = controller.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        controller.pause().stop()
        networkComesBack()
        // The sync finishes while the activity is stopped, and must still replace the shown
        // fragment with a new instance.
        idleUntil { controller.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer) !== shown }
        assertFalse(store.hasPendingActions())
    }

    @Test
    fun aSyncUnderWayWhenTheScreenIsRecreatedSendsEachActionOnce() {
        signInAdmin()
        queue("ADJUST_QTY", PendingAdjustQuantityPayload(1, 5, "Stock-in via scanner"))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        finishRequests()
        // The network returns and the screen is recreated inside a block synchronized on server;
        // the one-second sleep gives the second sync time to start before the block ends.
        synchronized(server) {
            networkComesBack()
            // The recreated screen starts its own sync while the first waits for its answer.
            controller.recreate()
            Thread.sleep(1000)
        }
        idleUntil { !store.hasPendingActions() }
        finishRequests()
        // 40 + 5 = 45 shows the adjustment was sent once; sending it twice would give 50.
        assertEquals(45, ApiClient.service.getItems().execute().body()!!.data.single { it.id == 1 }.quantity)
    }

    @Test
    fun theSyncStopsAtTheFirstRefusalAndKeepsTheRestInOrder() {
        signInAdmin()
        queue("UPDATE_CURRENCY", PendingCurrencyPayload("$", "USD", "US Dollar"))
        // This delete is expected to be refused, so the currency change ahead of it is sent and
        // the user create behind it is not.
        queue("DELETE_ITEM", item(999, "sale", "GONE", "Gone", "", "", 0.0, 0))
        queue("CREATE_USER", PendingUserPayload(-1, "Nina New", "nina", "nina123", "cashier"))
        // drop(1) keeps the actions after the currency change in their stored order.
        val kept = store.getPendingActions().drop(1)
        setOnline(true)

        var result: Pair<Int, String?>? = null
        OfflineSyncManager(context).syncPendingActions { count, message -> result = count to message }
        idleUntil { result != null }

        // The count is 1, the one action sent before the stop, with the refusal's message.
        assertEquals(1 to "Unable to sync item delete", result)
        assertEquals(kept, store.getPendingActions())
        assertEquals("USD", ApiClient.service.getCurrencySettings().execute().body()!!.data!!.currency_code)
        assertFalse(ApiClient.service.getUsers(1).execute().body()!!.data.any { it.username == "nina" })
    }

    @Test
    fun offlineNothingIsSent() {
        signInAdmin()
        queue("UPDATE_CURRENCY", PendingCurrencyPayload("$", "USD", "US Dollar"))
        var result: Pair<Int, String?>? = null
        OfflineSyncManager(context).syncPendingActions { count, message -> result = count to message }
        // Offline, the callback runs before syncPendingActions returns, with 0 and no message, and
        // the queue is left as it was.
        assertEquals(0 to null, result)
        assertEquals(1, store.getPendingActions().size)
    }
}

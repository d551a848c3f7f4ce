/*
 * Replays a queue of actions recorded while offline against the server, and reports how many went
 * through. syncPendingActions checks connectivity and the queue, then on one shared worker thread
 * takes the head of the OfflineStore queue and hands it by type to a matching sync method. It
 * removes the action only after that method reports success. Each sync method decodes its JSON
 * payload with Gson, makes a blocking call with the session's user id, and returns a success flag
 * paired with an error message. Create and checkout handlers also swap negative placeholder ids in
 * the store for ids the server assigned, and the item, user and log caches are then refetched
 * before the callback is posted to the main thread.
 */
package com.fenrotor.inventory.util

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.Item
import java.util.concurrent.Executors

class OfflineSyncManager(private val context: Context) {
    private val sessionManager = SessionManager(context)
    private val store = OfflineStore(context)
    private val gson = Gson()
    /**
     * The worker posts its result through this handler, so onComplete then runs on the main
     * thread; the two early returns instead call onComplete directly on the caller's thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * onComplete receives the number of actions synced and an error message, or null when none
     * failed; being offline or having an empty queue reports (0, null) without any network call.
     */
    fun syncPendingActions(onComplete: (Int, String?) -> Unit) {
        if (!NetworkUtils.isOnline(context)) {
            onComplete(0, null)
            return
        }
        if (!store.hasPendingActions()) {
            onComplete(0, null)
            return
        }

        // All network and store work runs on the shared single-thread executor, because every
        // execute() call below blocks until the server answers.
        executor.execute {
            var syncedCount = 0
            var errorMessage: String? = null
            try {
                // Replay queued actions oldest-first; stop at the first failure so order is preserved.
                while (true) {
                    // The queue is read again on every pass instead of being iterated from one
                    // snapshot, so each step sees the store as the previous step left it; an empty
                    // queue ends the loop.
                    val next = store.getPendingActions().firstOrNull() ?: break
                    val result = process(next)
                    // A failed action stays at the head and later ones are not tried; e.g. with
                    // three queued and the second failing, syncedCount is 1 and the second and
                    // third remain for the next sync.
                    if (!result.first) {
                        errorMessage = result.second
                        break
                    }
                    // Removal comes only after success, so an exception thrown before this line
                    // leaves the action queued to be replayed on the next sync.
                    store.removePendingAction(next.id)
                    syncedCount++
                }
                // This still runs after a failed action, because that break only leaves the loop;
                // an exception thrown inside the loop skips it.
                refreshOnlineCaches()
            } catch (t: Throwable) {
                errorMessage = t.message ?: "Sync failed"
            }

            mainHandler.post { onComplete(syncedCount, errorMessage) }
        }
    }

    /**
     * An unrecognised type fails without throwing, which halts the whole queue at that action
     * until it is removed some other way.
     */
    private fun process(action: PendingAction): Pair<Boolean, String?> {
        return when (action.type) {
            "CREATE_ITEM" -> syncCreateItem(action)
            "UPDATE_ITEM" -> syncUpdateItem(action)
            "DELETE_ITEM" -> syncDeleteItem(action)
            "ADJUST_QTY" -> syncAdjustQuantity(action)
            "CREATE_USER" -> syncCreateUser(action)
            "UPDATE_USER" -> syncUpdateUser(action)
            "DELETE_USER" -> syncDeleteUser(action)
            "CHECKOUT" -> syncCheckout(action)
            "VOID_SALE" -> syncVoidSale(action)
            "DELETE_SALE" -> syncDeleteSale(action)
            "UPDATE_CURRENCY" -> syncCurrency(action)
            "REPRINT" -> syncReprint(action)
            else -> false to "Unknown action ${action.type}"
        }
    }

    private fun syncCreateItem(action: PendingAction): Pair<Boolean, String?> {
        val payload = gson.fromJson(action.payload, PendingItemPayload::class.java)
        val response = ApiClient.service.createItem(
            userId = sessionManager.getUserId(),
            itemType = payload.itemType,
            sku = payload.sku,
            barcode = payload.barcode,
            name = payload.name,
            description = payload.description,
            quality = payload.quality,
            price = payload.price,
            quantity = payload.quantity
        ).execute()
        val body = response.body()
        // Success needs both a successful HTTP status and success == true in the body; a null body
        // falls through to the fallback message.
        if (response.isSuccessful && body?.success == true) {
            // The new server id is found by refetching the item list and matching the payload;
            // with no match, or when the refetch fails, the placeholder id is kept.
            val freshItems = runCatching { ApiClient.service.getItems().execute().body()?.data }.getOrNull().orEmpty()
            // The first match wins, so if two items share a SKU, the placeholder takes the id of
            // whichever one the list returns first.
            val createdItem = freshItems.firstOrNull { matchesItem(it, payload) }
            // Negative ids are local placeholders; swap in the id assigned by the server.
            if (createdItem != null && payload.itemId < 0) {
                store.replaceItemId(payload.itemId, createdItem.id)
            }
            return true to null
        }
        return false to (body?.message ?: "Unable to sync item create")
    }

    private fun syncUpdateItem(action: PendingAction): Pair<Boolean, String?> {
        val payload = gson.fromJson(action.payload, PendingItemPayload::class.java)
        // Every field from the payload is sent, not only the ones that changed, so the server
        // receives the whole item as it was queued.
        val response = ApiClient.service.updateItem(
            userId = sessionManager.getUserId(),
            itemId = payload.itemId,
            itemType = payload.itemType,
            sku = payload.sku,
            barcode = payload.barcode,
            name = payload.name,
            description = payload.description,
            quality = payload.quality,
            price = payload.price,
            quantity = payload.quantity
        ).execute()
        val body = response.body()
        return if (response.isSuccessful && body?.success == true) true to null else false to (body?.message ?: "Unable to sync item update")
    }

    private fun syncDeleteItem(action: PendingAction): Pair<Boolean, String?> {
        val payload = gson.fromJson(action.payload, PendingItemPayload::class.java)
        // Only itemId is read from the item payload here; the other fields are ignored.
        val response = ApiClient.service.deleteItem(sessionManager.getUserId(), payload.itemId).execute()
        val body = response.body()
        return if (response.isSuccessful && body?.success == true) true to null else false to (body?.message ?: "Unable to sync item delete")
    }

    private fun syncAdjustQuantity(action: PendingAction): Pair<Boolean, String?> {
        val payload = gson.fromJson(action.payload, PendingAdjustQuantityPayload::class.java)
        // The quantity is sent as a relative delta with a reason rather than as a new total.
        val response = ApiClient.service.adjustQuantity(
            userId = sessionManager.getUserId(),
            itemId = payload.itemId,
            deltaQuantity = payload.deltaQuantity,
            reason = payload.reason
        ).execute()
        val body = response.body()
        return if (response.isSuccessful && body?.success == true) true to null else false to (body?.message ?: "Unable to sync quantity update")
    }

    private fun syncCreateUser(action: PendingAction): Pair<Boolean, String?> {
        val payload = gson.fromJson(action.payload, PendingUserPayload::class.java)
        val response = ApiClient.service.createUser(
            adminUserId = sessionManager.getUserId(),
            fullName = payload.fullName,
            username = payload.username,
            password = payload.password,
            role = payload.role
        ).execute()
        val body = response.body()
        if (response.isSuccessful && body?.success == true) {
            // A failed refetch keeps the placeholder id; the create itself was accepted.
            val freshUsers = runCatching { ApiClient.service.getUsers(sessionManager.getUserId()).execute().body()?.data }.getOrNull().orEmpty()
            // Usernames are compared ignoring case, and unlike items there is no fallback key when
            // no username matches.
            val createdUser = freshUsers.firstOrNull { it.username.equals(payload.username, true) }
            // Negative ids are local placeholders; swap in the id assigned by the server.
            if (createdUser != null && payload.userId < 0) {
                store.replaceUserId(payload.userId, createdUser.id)
            }
            return true to null
        }
        return false to (body?.message ?: "Unable to sync user create")
    }

    private fun syncUpdateUser(action: PendingAction): Pair<Boolean, String?> {
        val payload = gson.fromJson(action.payload, PendingUserPayload::class.java)
        val response = ApiClient.service.updateUser(
            adminUserId = sessionManager.getUserId(),
            userId = payload.userId,
            fullName = payload.fullName,
            username = payload.username,
            password = payload.password,
            role = payload.role
        ).execute()
        val body = response.body()
        return if (response.isSuccessful && body?.success == true) true to null else false to (body?.message ?: "Unable to sync user update")
    }

    private fun syncDeleteUser(action: PendingAction): Pair<Boolean, String?> {
        val payload = gson.fromJson(action.payload, PendingUserPayload::class.java)
        // Only userId is read from the user payload here.
        val response = ApiClient.service.deleteUser(sessionManager.getUserId(), payload.userId).execute()
        val body = response.body()
        return if (response.isSuccessful && body?.success == true) true to null else false to (body?.message ?: "Unable to sync user delete")
    }

    private fun syncCheckout(action: PendingAction): Pair<Boolean, String?> {
        val payload = gson.fromJson(action.payload, PendingCheckoutPayload::class.java)
        // The cart is encoded again as a JSON array with one object per line, each holding the
        // item_id, quantity and price keys.
        val cartJson = gson.toJson(payload.cart.map {
            mapOf("item_id" to it.itemId, "quantity" to it.quantity, "price" to it.price)
        })
        val response = ApiClient.service.checkoutSale(
            userId = sessionManager.getUserId(),
            cartJson = cartJson,
            paymentAmount = payload.paymentAmount,
            notes = payload.notes
        ).execute()
        val body = response.body()
        // Unlike the other handlers, a checkout also needs the sale record in the body; a success
        // flag without it counts as a failure and leaves the checkout queued.
        if (response.isSuccessful && body?.success == true && body.sale != null) {
            // A negative local id marks a sale made offline, so the store swaps that placeholder
            // for the server's sale_id and record; otherwise the returned sale is added as a
            // receipt or replaces the existing one.
            if (payload.localSaleId < 0) {
                store.replaceSaleId(payload.localSaleId, body.sale.sale_id, body.sale)
            } else {
                store.addOrReplaceReceipt(body.sale)
            }
            return true to null
        }
        return false to (body?.message ?: "Unable to sync checkout")
    }

    private fun syncVoidSale(action: PendingAction): Pair<Boolean, String?> {
        val payload = gson.fromJson(action.payload, PendingSaleActionPayload::class.java)
        val response = ApiClient.service.voidSale(sessionManager.getUserId(), payload.saleId, payload.reason).execute()
        val body = response.body()
        return if (response.isSuccessful && body?.success == true) true to null else false to (body?.message ?: "Unable to sync void")
    }

    private fun syncDeleteSale(action: PendingAction): Pair<Boolean, String?> {
        val payload = gson.fromJson(action.payload, PendingSaleActionPayload::class.java)
        // Void and delete take the same payload shape: a sale id and a reason, both passed
        // straight through.
        val response = ApiClient.service.deleteSale(sessionManager.getUserId(), payload.saleId, payload.reason).execute()
        val body = response.body()
        return if (response.isSuccessful && body?.success == true) true to null else false to (body?.message ?: "Unable to sync delete")
    }

    private fun syncCurrency(action: PendingAction): Pair<Boolean, String?> {
        val payload = gson.fromJson(action.payload, PendingCurrencyPayload::class.java)
        val response = ApiClient.service.updateCurrencySettings(
            adminUserId = sessionManager.getUserId(),
            currencySymbol = payload.symbol,
            currencyCode = payload.code,
            currencyName = payload.name
        ).execute()
        val body = response.body()
        return if (response.isSuccessful && body?.success == true) true to null else false to (body?.message ?: "Unable to sync currency")
    }

    private fun syncReprint(action: PendingAction): Pair<Boolean, String?> {
        val payload = gson.fromJson(action.payload, PendingReprintPayload::class.java)
        // Only the reprint is logged on the server; nothing in the local store changes on success.
        val response = ApiClient.service.logReceiptReprint(sessionManager.getUserId(), payload.saleId).execute()
        val body = response.body()
        return if (response.isSuccessful && body?.success == true) true to null else false to (body?.message ?: "Unable to sync reprint log")
    }

    private fun refreshOnlineCaches() {
        // Each fetch has its own try, so one failing does not stop the others; a null body or null
        // data skips the save and leaves that cache as it was.
        try {
            ApiClient.service.getItems().execute().body()?.data?.let { store.saveItems(it) }
        } catch (_: Exception) {
        }
        try {
            ApiClient.service.getUsers(sessionManager.getUserId()).execute().body()?.data?.let { store.saveUsers(it) }
        } catch (_: Exception) {
        }
        try {
            ApiClient.service.getLogs(sessionManager.getUserId()).execute().body()?.data?.let { store.saveLogs(it) }
        } catch (_: Exception) {
        }
    }

    // Identify the created item by SKU, then barcode, then by its descriptive fields.
    private fun matchesItem(item: Item, payload: PendingItemPayload): Boolean {
        // A non-blank SKU alone decides the match, even if the barcodes differ; the barcode is
        // consulted only when the SKU is blank.
        return if (payload.sku.isNotBlank()) {
            item.sku.equals(payload.sku, true)
        } else if (payload.barcode.isNotBlank()) {
            item.barcode.orEmpty().equals(payload.barcode, true)
        } else {
            // With neither a SKU nor a barcode, all four descriptive fields must match ignoring
            // case, with a null description or quality read as empty.
            item.name.equals(payload.name, true) &&
                item.description.orEmpty().equals(payload.description, true) &&
                item.quality.orEmpty().equals(payload.quality, true) &&
                item.item_type.equals(payload.itemType, true)
        }
    }

    private companion object {
        /**
         * A single worker thread, shared by every instance, means overlapping sync calls, a
         * recreated activity's among them, run one after another instead of replaying the same
         * queue head twice.
         */
        val executor = Executors.newSingleThreadExecutor()
    }
}

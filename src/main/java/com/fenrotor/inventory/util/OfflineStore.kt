/*
 * Keeps an offline copy of items, users, sale receipts, activity logs and a queue of pending
 * actions in one private SharedPreferences file, storing each list as Gson JSON that is read in
 * full and written back in full on each change. Records created offline get negative ids from
 * separate counters. When real ids become known, the replace*Id methods rewrite the cached lists
 * and the queued payloads of the matching action types. Each pending action pairs a type string
 * from the companion constants with a JSON payload that is parsed per type. Dashboard and report
 * figures are computed locally from cached items and active receipts, with dates matched by string
 * prefix.
 */
package com.fenrotor.inventory.util

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.fenrotor.inventory.network.models.ActivityLog
import com.fenrotor.inventory.network.models.CustomReportData
import com.fenrotor.inventory.network.models.CustomReportRow
import com.fenrotor.inventory.network.models.CustomReportSummary
import com.fenrotor.inventory.network.models.DashboardSummary
import com.fenrotor.inventory.network.models.Item
import com.fenrotor.inventory.network.models.ReceiptSummary
import com.fenrotor.inventory.network.models.SaleReceipt
import com.fenrotor.inventory.network.models.User
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OfflineStore(context: Context) {
    /**
     * Every list, counter and queue below lives in this single preferences file, each under its
     * own key.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("yk_pos_offline", Context.MODE_PRIVATE)
    private val gson = Gson()

    /**
     * A missing or blank key, a null result or any parse exception all give a new empty list, so
     * unreadable data reads as empty and is overwritten by the next save of that key. T is reified
     * so the element type is captured in the TypeToken at each call site.
     */
    private inline fun <reified T> readList(key: String): MutableList<T> {
        val json = prefs.getString(key, null).orEmpty()
        if (json.isBlank()) return mutableListOf()
        return try {
            gson.fromJson<MutableList<T>>(json, object : TypeToken<MutableList<T>>() {}.type) ?: mutableListOf()
        } catch (_: Exception) {
            mutableListOf()
        }
    }

    /**
     * Replaces the whole stored list; apply() updates the in-memory preferences at once and writes
     * to disk in the background.
     */
    private fun <T> writeList(key: String, list: List<T>) {
        prefs.edit().putString(key, gson.toJson(list)).apply()
    }

    fun getItems(): List<Item> = readList("items")
    fun saveItems(items: List<Item>) = writeList("items", items)

    fun getUsers(): List<User> = readList("users")
    fun saveUsers(users: List<User>) = writeList("users", users)

    fun getReceipts(): List<SaleReceipt> = readList("receipts")
    fun saveReceipts(receipts: List<SaleReceipt>) = writeList("receipts", receipts)

    fun getLogs(): List<ActivityLog> = readList("logs")
    fun saveLogs(logs: List<ActivityLog>) = writeList("logs", logs)

    fun getPendingActions(): List<PendingAction> = readList("pending_actions")
    fun savePendingActions(actions: List<PendingAction>) = writeList("pending_actions", actions)
    /**
     * Parses the whole queue just to test whether it is empty.
     */
    fun hasPendingActions(): Boolean = getPendingActions().isNotEmpty()

    /**
     * Appends at the end, so the queue keeps the order in which actions were enqueued.
     */
    fun enqueue(action: PendingAction) {
        val actions = getPendingActions().toMutableList()
        actions += action
        savePendingActions(actions)
    }

    /**
     * Drops every action with this id and rewrites the queue even when nothing matched.
     */
    fun removePendingAction(actionId: String) {
        val actions = getPendingActions().filterNot { it.id == actionId }
        savePendingActions(actions)
    }

    /**
     * Matches checkout actions by the localSaleId inside their payload; a payload that fails to
     * parse yields null and never matches. The queue is saved only when something was removed, and
     * the return value reports that.
     */
    fun removePendingCheckout(localSaleId: Int): Boolean {
        val actions = getPendingActions().toMutableList()
        val removed = actions.removeAll { action ->
            action.type == ACTION_CHECKOUT && parse<PendingCheckoutPayload>(action.payload)?.localSaleId == localSaleId
        }
        if (removed) savePendingActions(actions)
        return removed
    }

    /**
     * Swaps the payload of each CREATE_ITEM action for the given local item id, keeping the
     * action's id and type through copy(); returns whether any action changed, and saves only
     * then.
     */
    fun updatePendingCreatedItem(localItemId: Int, newPayload: PendingItemPayload): Boolean {
        var changed = false
        val updated = getPendingActions().map { action ->
            if (action.type == ACTION_CREATE_ITEM && parse<PendingItemPayload>(action.payload)?.itemId == localItemId) {
                changed = true
                action.copy(payload = gson.toJson(newPayload))
            } else action
        }
        if (changed) savePendingActions(updated)
        return changed
    }

    /**
     * Same removal pattern as removePendingCheckout, keyed on the itemId of CREATE_ITEM payloads.
     */
    fun removePendingCreatedItem(localItemId: Int): Boolean {
        val actions = getPendingActions().toMutableList()
        val removed = actions.removeAll { action ->
            action.type == ACTION_CREATE_ITEM && parse<PendingItemPayload>(action.payload)?.itemId == localItemId
        }
        if (removed) savePendingActions(actions)
        return removed
    }

    /**
     * Same replacement pattern as updatePendingCreatedItem, for CREATE_USER payloads keyed on
     * userId.
     */
    fun updatePendingCreatedUser(localUserId: Int, newPayload: PendingUserPayload): Boolean {
        var changed = false
        val updated = getPendingActions().map { action ->
            if (action.type == ACTION_CREATE_USER && parse<PendingUserPayload>(action.payload)?.userId == localUserId) {
                changed = true
                action.copy(payload = gson.toJson(newPayload))
            } else action
        }
        if (changed) savePendingActions(updated)
        return changed
    }

    /**
     * Same removal pattern, for CREATE_USER payloads keyed on userId.
     */
    fun removePendingCreatedUser(localUserId: Int): Boolean {
        val actions = getPendingActions().toMutableList()
        val removed = actions.removeAll { action ->
            action.type == ACTION_CREATE_USER && parse<PendingUserPayload>(action.payload)?.userId == localUserId
        }
        if (removed) savePendingActions(actions)
        return removed
    }

    /**
     * Each kind has its own counter key, so item, user, sale and log ids each run -1, -2, and so
     * on independently.
     */
    fun nextLocalItemId(): Int = nextNegative("next_local_item_id")
    fun nextLocalUserId(): Int = nextNegative("next_local_user_id")
    fun nextLocalSaleId(): Int = nextNegative("next_local_sale_id")
    private fun nextLocalLogId(): Int = nextNegative("next_local_log_id")

    // Hands out decreasing negative ids (-1, -2, ...) for records created offline.
    private fun nextNegative(key: String): Int {
        // The default of -1 applies before the first call. That call returns -1 and stores -2, and
        // the next returns -2 and stores -3.
        val current = prefs.getInt(key, -1)
        prefs.edit().putInt(key, current - 1).apply()
        return current
    }

    /**
     * Replaces the item with the same id in place or inserts it, then re-sorts by lowercased name.
     * The insert position therefore does not survive; adding "apple" to ["Banana"] saves ["apple",
     * "Banana"].
     */
    fun upsertItem(item: Item) {
        val items = getItems().toMutableList()
        val index = items.indexOfFirst { it.id == item.id }
        if (index >= 0) items[index] = item else items.add(0, item)
        saveItems(items.sortedBy { it.name.lowercase(Locale.getDefault()) })
    }

    /**
     * Returns null without writing when the id is absent; otherwise the transformed item keeps its
     * position and the list is saved unsorted.
     */
    fun updateItem(itemId: Int, transform: (Item) -> Item): Item? {
        val items = getItems().toMutableList()
        val index = items.indexOfFirst { it.id == itemId }
        if (index < 0) return null
        val updated = transform(items[index])
        items[index] = updated
        saveItems(items)
        return updated
    }

    fun removeItem(itemId: Int): Item? {
        val items = getItems().toMutableList()
        val index = items.indexOfFirst { it.id == itemId }
        if (index < 0) return null
        val removed = items.removeAt(index)
        saveItems(items)
        return removed
    }

    fun adjustItemQuantity(itemId: Int, delta: Int): Item? = updateItem(itemId) {
        // Stock is clamped at zero: a quantity of 3 with delta -5 saves 0. The update also stamps
        // updated_at with the local time.
        it.copy(quantity = (it.quantity + delta).coerceAtLeast(0), updated_at = now())
    }

    fun findItem(itemId: Int): Item? = getItems().firstOrNull { it.id == itemId }

    /**
     * Rewrites the id in cached items, then in every receipt line, then in queued payloads, so
     * later actions refer to the new id.
     */
    fun replaceItemId(oldId: Int, newId: Int) {
        val items = getItems().map { if (it.id == oldId) it.copy(id = newId) else it }
        saveItems(items)
        val receipts = getReceipts().map { receipt ->
            receipt.copy(items = receipt.items.map { line ->
                if (line.item_id == oldId) line.copy(item_id = newId) else line
            })
        }
        saveReceipts(receipts)
        replaceItemIdInPending(oldId, newId)
    }

    /**
     * Each action type has its own payload shape. Checkout carts have every matching line
     * rewritten; adjust, update and delete payloads have their itemId rewritten. Payloads that
     * fail to parse and other types are kept as they are. The queue is saved even when nothing
     * changed.
     */
    private fun replaceItemIdInPending(oldId: Int, newId: Int) {
        val updated = getPendingActions().map { action ->
            when (action.type) {
                ACTION_CHECKOUT -> parse<PendingCheckoutPayload>(action.payload)?.let { payload ->
                    val lines = payload.cart.map { if (it.itemId == oldId) it.copy(itemId = newId) else it }
                    action.copy(payload = gson.toJson(payload.copy(cart = lines)))
                } ?: action
                ACTION_ADJUST_QTY -> parse<PendingAdjustQuantityPayload>(action.payload)?.let { payload ->
                    if (payload.itemId == oldId) action.copy(payload = gson.toJson(payload.copy(itemId = newId))) else action
                } ?: action
                ACTION_UPDATE_ITEM, ACTION_DELETE_ITEM -> parse<PendingItemPayload>(action.payload)?.let { payload ->
                    if (payload.itemId == oldId) action.copy(payload = gson.toJson(payload.copy(itemId = newId))) else action
                } ?: action
                else -> action
            }
        }
        savePendingActions(updated)
    }

    fun upsertUser(user: User) {
        val users = getUsers().toMutableList()
        val index = users.indexOfFirst { it.id == user.id }
        if (index >= 0) users[index] = user else users.add(0, user)
        // Keeps the user list ordered by lowercased full_name after every upsert.
        saveUsers(users.sortedBy { it.full_name.lowercase(Locale.getDefault()) })
    }

    fun removeUser(userId: Int): User? {
        val users = getUsers().toMutableList()
        val index = users.indexOfFirst { it.id == userId }
        if (index < 0) return null
        val removed = users.removeAt(index)
        saveUsers(users)
        return removed
    }

    /**
     * Apart from the cached user, only UPDATE_USER and DELETE_USER payloads are rewritten here.
     */
    fun replaceUserId(oldId: Int, newId: Int) {
        val users = getUsers().map { if (it.id == oldId) it.copy(id = newId) else it }
        saveUsers(users)
        val updated = getPendingActions().map { action ->
            when (action.type) {
                ACTION_UPDATE_USER, ACTION_DELETE_USER -> {
                    parse<PendingUserPayload>(action.payload)?.let { payload ->
                        if (payload.userId == oldId) action.copy(payload = gson.toJson(payload.copy(userId = newId))) else action
                    } ?: action
                }
                else -> action
            }
        }
        savePendingActions(updated)
    }

    fun addOrReplaceReceipt(receipt: SaleReceipt) {
        val receipts = getReceipts().toMutableList()
        val index = receipts.indexOfFirst { it.sale_id == receipt.sale_id }
        if (index >= 0) receipts[index] = receipt else receipts.add(0, receipt)
        // Sorting the sale_datetime strings in descending order puts the newest receipt first,
        // because the "yyyy-MM-dd HH:mm:ss" text of now() sorts lexically in time order.
        saveReceipts(receipts.sortedByDescending { it.sale_datetime })
    }

    fun findReceipt(saleId: Int): SaleReceipt? = getReceipts().firstOrNull { it.sale_id == saleId }

    fun removeReceipt(saleId: Int): SaleReceipt? {
        val receipts = getReceipts().toMutableList()
        val index = receipts.indexOfFirst { it.sale_id == saleId }
        if (index < 0) return null
        val removed = receipts.removeAt(index)
        saveReceipts(receipts)
        return removed
    }

    /**
     * When a replacement receipt is given, it replaces the local one wholesale but is forced to
     * carry newId. Afterwards, queued delete, void and reprint payloads that point at oldId are
     * retargeted.
     */
    fun replaceSaleId(oldId: Int, newId: Int, receiptReplacement: SaleReceipt? = null) {
        val receipts = getReceipts().map { receipt ->
            when {
                receipt.sale_id == oldId && receiptReplacement != null -> receiptReplacement.copy(sale_id = newId)
                receipt.sale_id == oldId -> receipt.copy(sale_id = newId)
                else -> receipt
            }
        }
        saveReceipts(receipts)
        val updated = getPendingActions().map { action ->
            when (action.type) {
                ACTION_DELETE_SALE, ACTION_VOID_SALE -> {
                    val payload = parse<PendingSaleActionPayload>(action.payload)
                    if (payload != null && payload.saleId == oldId) action.copy(payload = gson.toJson(payload.copy(saleId = newId))) else action
                }
                ACTION_REPRINT -> {
                    val payload = parse<PendingReprintPayload>(action.payload)
                    if (payload != null && payload.saleId == oldId) action.copy(payload = gson.toJson(payload.copy(saleId = newId))) else action
                }
                else -> action
            }
        }
        savePendingActions(updated)
    }

    fun searchReceipts(receiptNo: String, saleDate: String): List<ReceiptSummary> {
        // Blank filters match everything. The receipt number is matched as a case-insensitive
        // substring and the date as a prefix, so a "yyyy-MM" value selects a whole month. Any
        // exception while building one summary drops only that receipt.
        return getReceipts()
            .mapNotNull { receipt ->
                runCatching {
                    // Placeholders fill blank fields for display; the receipt-number filter is
                    // tested against the placeholder text too.
                    val no = receipt.receipt_no.ifBlank { "(No receipt number)" }
                    val dateTime = receipt.sale_datetime.ifBlank { "" }
                    val cashierName = receipt.cashier_name.ifBlank { "Unknown cashier" }
                    val status = receipt.sale_status.ifBlank { "active" }
                    val matchesNo = receiptNo.isBlank() || no.contains(receiptNo, ignoreCase = true)
                    // The date is tested before the "Unknown date" fallback is applied, so a
                    // receipt with no date matches only a blank date filter. In the final sort
                    // that label ranks above digit-led dates in descending order.
                    val matchesDate = saleDate.isBlank() || dateTime.startsWith(saleDate)
                    if (matchesNo && matchesDate) {
                        ReceiptSummary(
                            receipt.sale_id,
                            no,
                            receipt.total_amount,
                            receipt.payment_amount,
                            receipt.change_amount,
                            dateTime.ifBlank { "Unknown date" },
                            cashierName,
                            status,
                            false
                        )
                    } else null
                }.getOrNull()
            }
            .sortedByDescending { it.sale_datetime }
    }

    /**
     * Inserts at the front, keeping the log newest first.
     */
    fun prependLog(log: ActivityLog) {
        val logs = getLogs().toMutableList()
        logs.add(0, log)
        saveLogs(logs)
    }

    /**
     * Log entries made offline take negative ids from their own counter. The full name is used, or
     * the username when the full name is blank.
     */
    fun addLocalLog(session: SessionManager, action: String, details: String) {
        prependLog(
            ActivityLog(
                nextLocalLogId(),
                session.getFullName().ifBlank { session.getUsername() },
                session.getRole(),
                action,
                details,
                now()
            )
        )
    }

    /**
     * Only receipts whose status equals "active", ignoring case, count toward sales. Today is a
     * "yyyy-MM-dd" prefix and its first 7 characters give the "yyyy-MM" month prefix. Stock value
     * sums price times quantity over sale items, and sale items with quantity 5 or less are
     * counted separately.
     */
    fun buildDashboardSummary(): DashboardSummary {
        val items = getItems()
        val receipts = getReceipts().filter { it.sale_status.equals("active", true) }
        val today = todayDate()
        val month = today.take(7)
        return DashboardSummary(
            items.size,
            items.filter { it.isSaleItem() }.sumOf { it.price * it.quantity },
            items.count { it.isSaleItem() && it.quantity <= 5 },
            receipts.filter { it.sale_datetime.startsWith(today) }.sumOf { it.total_amount },
            receipts.count { it.sale_datetime.startsWith(today) },
            receipts.filter { it.sale_datetime.startsWith(month) }.sumOf { it.total_amount },
            now(),
            0
        )
    }

    /**
     * The first 10 characters of sale_datetime are compared as strings against both bounds,
     * inclusive. startDate and endDate therefore need the "yyyy-MM-dd" form to compare correctly.
     */
    fun buildCustomReport(startDate: String, endDate: String, itemName: String): CustomReportData {
        val search = itemName.trim()
        val receipts = getReceipts().filter {
            it.sale_status.equals("active", true) &&
                it.sale_datetime.take(10) >= startDate &&
                it.sale_datetime.take(10) <= endDate
        }
        val saleLines = mutableListOf<CustomReportRow>()
        receipts.forEach { receipt ->
            receipt.items.forEach { line ->
                val matches = search.isBlank() || line.name.contains(search, true) || (line.sku ?: "").contains(search, true)
                if (matches) {
                    saleLines += CustomReportRow(
                        receipt.sale_id,
                        receipt.receipt_no,
                        receipt.sale_datetime,
                        line.name,
                        line.sku ?: "",
                        line.quantity,
                        line.price,
                        line.line_total,
                        receipt.cashier_name,
                        receipt.total_amount
                    )
                }
            }
        }
        // Totals come from matched lines only. The sale count uses distinct sale ids, so three
        // matched lines from two receipts give 2 sales and 3 lines. A blank search is stored as
        // null.
        val summary = CustomReportSummary(
            saleLines.sumOf { it.line_total },
            saleLines.map { it.sale_id }.distinct().size,
            saleLines.size,
            saleLines.sumOf { it.quantity },
            startDate,
            endDate,
            search.ifBlank { null },
            now()
        )
        return CustomReportData(summary, saleLines.sortedByDescending { it.sale_datetime })
    }

    /**
     * Unlike searchReceipts, this uses the receipt fields as they are, with no placeholders or
     * filtering.
     */
    fun parseReceiptSummary(receipts: List<SaleReceipt>): List<ReceiptSummary> =
        receipts.sortedByDescending { it.sale_datetime }.map {
            ReceiptSummary(it.sale_id, it.receipt_no, it.total_amount, it.payment_amount, it.change_amount, it.sale_datetime, it.cashier_name, it.sale_status, false)
        }

    /**
     * Returns null for malformed JSON or any other Gson exception, which makes the callers above
     * leave that action unchanged.
     */
    private inline fun <reified T> parse(json: String): T? = try { gson.fromJson(json, T::class.java) } catch (_: Exception) { null }

    /**
     * A new formatter is built on each call and uses the device's default locale and time zone.
     */
    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
    private fun todayDate(): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())

    /**
     * These strings are stored in each pending action's type and drive the per-type payload
     * parsing above.
     */
    companion object {
        const val ACTION_CHECKOUT = "CHECKOUT"
        const val ACTION_CREATE_ITEM = "CREATE_ITEM"
        const val ACTION_UPDATE_ITEM = "UPDATE_ITEM"
        const val ACTION_DELETE_ITEM = "DELETE_ITEM"
        const val ACTION_ADJUST_QTY = "ADJUST_QTY"
        const val ACTION_CREATE_USER = "CREATE_USER"
        const val ACTION_UPDATE_USER = "UPDATE_USER"
        const val ACTION_DELETE_USER = "DELETE_USER"
        const val ACTION_DELETE_SALE = "DELETE_SALE"
        const val ACTION_REPRINT = "REPRINT"
        const val ACTION_VOID_SALE = "VOID_SALE"
        const val ACTION_UPDATE_CURRENCY = "UPDATE_CURRENCY"
    }
}

/*
 * Shows the inventory five items per page, loading it from the API and falling back to the offline
 * cache. Editors can create, edit, delete and stock in items. Each write goes straight to the
 * server when online; otherwise the change is applied to OfflineStore and queued as a
 * PendingAction. loadItems hands data to renderItems, which fills allItems and resets to page one.
 * renderCurrentPage then copies the visible slice into items, the list the adapter was built with.
 * Items with negative ids exist only locally, so edits to them rewrite their queued create instead
 * of adding actions. View access in asynchronous paths goes through a null check on _binding.
 */
package com.fenrotor.inventory.ui.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.fenrotor.inventory.R
import com.fenrotor.inventory.databinding.FragmentItemsBinding
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.BasicResponse
import com.fenrotor.inventory.network.models.Item
import com.fenrotor.inventory.network.models.ItemsResponse
import com.fenrotor.inventory.ui.adapters.ItemsAdapter
import com.fenrotor.inventory.util.CurrencyUtils
import com.fenrotor.inventory.util.NetworkUtils
import com.fenrotor.inventory.util.OfflineStore
import com.fenrotor.inventory.util.PendingAction
import com.fenrotor.inventory.util.PendingAdjustQuantityPayload
import com.fenrotor.inventory.util.PendingItemPayload
import com.fenrotor.inventory.util.ScannerHelper
import com.fenrotor.inventory.util.SessionManager
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ItemsFragment : Fragment() {

    /**
     * Set by whichever scan button was tapped. startScan reads it once a code matches, to choose
     * between showing details and opening the stock-in dialog.
     */
    private enum class ScanMode {
        FIND,
        STOCK_IN
    }

    /**
     * Non-null only between onCreateView and onDestroyView. Code that can run after the view is
     * gone reads _binding and returns early, because the binding getter would throw.
     */
    private var _binding: FragmentItemsBinding? = null
    private val binding: FragmentItemsBinding
        get() = _binding!!

    private lateinit var sessionManager: SessionManager
    private lateinit var offlineStore: OfflineStore
    private lateinit var adapter: ItemsAdapter
    /**
     * Holds only the rows of the visible page and is the list handed to the adapter. The full data
     * set lives in allItems, and renderCurrentPage rewrites both.
     */
    private val items = mutableListOf<Item>()
    private val allItems = mutableListOf<Item>()
    /**
     * One-based, and clamped to the range 1 to page count on every render.
     */
    private var currentPage = 1
    private val pageSize = 5
    /**
     * Kept between scans until one of the two scan buttons changes it.
     */
    private var scanMode = ScanMode.FIND

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment's container attaches the returned root
        // itself.
        _binding = FragmentItemsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // These must be created before loadItems and before any click handler runs, since every
        // path below uses them.
        sessionManager = SessionManager(requireContext())
        offlineStore = OfflineStore(requireContext())
        // canEdit is read once here, so the adapter's edit controls follow the role as it was when
        // the view was created.
        adapter = ItemsAdapter(
            items = items,
            canEdit = sessionManager.canEditData(),
            onEdit = { showEditDialog(it) },
            onDelete = { deleteItem(it) }
        )

        binding.recyclerItems.adapter = adapter
        // Pull-to-refresh runs a full reload, which also returns the list to page one.
        binding.swipeRefresh.setOnRefreshListener { loadItems() }

        // Hiding these buttons is only the first gate. showAddDialog, showStockInDialog and the
        // STOCK_IN scan path check canEditData again.
        binding.fabAddItem.visibility = if (sessionManager.canEditData()) View.VISIBLE else View.GONE
        binding.btnScanStockIn.visibility = if (sessionManager.canEditData()) View.VISIBLE else View.GONE
        binding.fabAddItem.setOnClickListener { showAddDialog() }
        binding.btnItemsPrev.setOnClickListener { changePage(-1) }
        binding.btnItemsNext.setOnClickListener { changePage(1) }
        binding.btnScanFind.setOnClickListener {
            scanMode = ScanMode.FIND
            startScan()
        }
        binding.btnScanStockIn.setOnClickListener {
            scanMode = ScanMode.STOCK_IN
            startScan()
        }

        // The first load runs after all listeners are wired, so results can render and paging
        // buttons work at once.
        loadItems()
    }

    /**
     * Shows the refresh spinner, then takes one of two paths. When offline it renders the cache
     * straight away. When online it calls getItems and clears the spinner in either callback.
     */
    private fun loadItems() {
        val currentBinding = _binding ?: return
        currentBinding.swipeRefresh.isRefreshing = true

        if (!NetworkUtils.isOnline(requireContext())) {
            currentBinding.swipeRefresh.isRefreshing = false
            renderItems(offlineStore.getItems())
            showMessage("Offline mode: showing cached inventory")
            return
        }

        ApiClient.service.getItems().enqueue(object : Callback<ItemsResponse> {
            override fun onResponse(call: Call<ItemsResponse>, response: Response<ItemsResponse>) {
                // The response can arrive after the view is destroyed; in that case it is dropped
                // without touching the cache.
                val binding = _binding ?: return
                binding.swipeRefresh.isRefreshing = false
                // A response without a body, such as an error status, falls back to the cache.
                // When the server returns data, that data overwrites the cache, so the offline
                // copy tracks the last successful load.
                val data = response.body()?.data ?: offlineStore.getItems()
                offlineStore.saveItems(data)
                renderItems(data)
            }

            override fun onFailure(call: Call<ItemsResponse>, t: Throwable) {
                val binding = _binding ?: return
                binding.swipeRefresh.isRefreshing = false
                renderItems(offlineStore.getItems())
                // A transport failure is shown as offline mode, using the throwable's message when
                // there is one.
                showMessage("Offline mode: ${t.message ?: "showing cached inventory"}")
            }
        })
    }

    /**
     * Replaces the whole data set and jumps to page one. Every reload, including those after
     * writes, therefore shows the first page again.
     */
    private fun renderItems(data: List<Item>) {
        allItems.clear()
        allItems.addAll(data)
        currentPage = 1
        renderCurrentPage()
    }

    /**
     * Moves by delta pages, clamped to the valid range. With 12 items there are 3 pages, so Next
     * on page 3 stays on 3.
     */
    private fun changePage(delta: Int) {
        val totalPages = calculatePageCount(allItems.size)
        currentPage = (currentPage + delta).coerceIn(1, totalPages)
        renderCurrentPage()
    }

    /**
     * Slices allItems into the current page and updates the labels and buttons. Example with 12
     * items on page 3: startIndex is 10 and endExclusive is min(15, 12) = 12. That shows two rows
     * and "Showing 11-12 of 12 items".
     */
    private fun renderCurrentPage() {
        val currentBinding = _binding ?: return
        val totalPages = calculatePageCount(allItems.size)
        // The list may have shrunk since the last render, so the page is clamped again before
        // computing indexes.
        currentPage = currentPage.coerceIn(1, totalPages)

        val startIndex = (currentPage - 1) * pageSize
        val endExclusive = minOf(startIndex + pageSize, allItems.size)
        val pageItems = if (allItems.isEmpty() || startIndex >= allItems.size) {
            emptyList()
        } else {
            allItems.subList(startIndex, endExclusive)
        }

        items.clear()
        items.addAll(pageItems)
        adapter.updateData(pageItems)

        // An empty list reports "Page 0 / 0", although calculatePageCount still returns 1 and the
        // internal page stays at 1.
        currentBinding.tvItemsPage.text =
            if (allItems.isEmpty()) "Page 0 / 0" else "Page $currentPage / $totalPages"
        currentBinding.tvItemsCount.text = if (allItems.isEmpty()) {
            "Showing 0 of 0 items"
        } else {
            "Showing ${startIndex + 1}-$endExclusive of ${allItems.size} items"
        }
        // Both buttons end up disabled when there is a single page, including when the list is
        // empty.
        currentBinding.btnItemsPrev.isEnabled = currentPage > 1
        currentBinding.btnItemsNext.isEnabled = currentPage < totalPages
    }

    /**
     * Ceiling division with a floor of one page. Sizes 0 and 5 give 1 page; 6 gives 2; 11 gives 3.
     */
    private fun calculatePageCount(size: Int): Int {
        return maxOf(1, (size + pageSize - 1) / pageSize)
    }

    private fun startScan() {
        // A fresh helper is made per scan; its callbacks act on the code or on the error text it
        // reports.
        ScannerHelper(requireActivity()).scan(
            onResult = { code ->
                // Match against the whole inventory, not only the visible page
                val found = allItems.firstOrNull {
                    // SKU and barcode are both compared case-insensitively, and the first item in
                    // list order that matches wins.
                    it.sku.equals(code, ignoreCase = true) ||
                        (it.barcode ?: "").equals(code, ignoreCase = true)
                }
                if (found == null) {
                    showMessage("No inventory item matched code: $code")
                } else {
                    when (scanMode) {
                        ScanMode.FIND -> showFoundItem(found)
                        ScanMode.STOCK_IN -> {
                            // The role is rechecked here because the scan result arrives
                            // asynchronously. Stock-in is refused for items that isOtherInventory
                            // reports as non-sale.
                            if (!sessionManager.canEditData()) {
                                showMessage("Viewer role is read-only.")
                            } else if (found.isOtherInventory()) {
                                showMessage("Stock-in scanner is available only for sale/POS items.")
                            } else {
                                showStockInDialog(found)
                            }
                        }
                    }
                }
            },
            onError = { message ->
                if (!message.equals("Scan cancelled.", ignoreCase = true)) {
                    showMessage(message)
                }
            }
        )
    }

    private fun showFoundItem(item: Item) {
        // Sale items show commercial fields (SKU, barcode, price, quantity). Other inventory shows
        // the SKU as a reference, plus description and quality.
        val body = if (item.isSaleItem()) {
            "Type: Sale / POS\nSKU: ${item.sku}\nBarcode: ${item.barcode ?: "-"}\nPrice: ${CurrencyUtils.format(requireContext(), item.price)}\nQuantity: ${item.quantity}\nUpdated: ${item.updated_at ?: "-"}"
        } else {
            "Type: Other inventory\nReference: ${item.sku}\nDescription: ${item.description ?: "-"}\nQuality: ${item.quality ?: "-"}\nUpdated: ${item.updated_at ?: "-"}"
        }
        AlertDialog.Builder(requireContext())
            .setTitle(item.name)
            .setMessage(body)
            .setPositiveButton("OK", null)
            .show()
    }

    /**
     * Asks for a quantity, then takes one of three paths: a locally created item, offline, or a
     * server call.
     */
    private fun showStockInDialog(item: Item) {
        if (!sessionManager.canEditData()) {
            showMessage("Viewer role is read-only.")
            return
        }
        val input = EditText(requireContext()).apply {
            hint = "Quantity to add"
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Stock-In ${item.name}")
            .setView(input)
            .setPositiveButton("Save") { _, _ ->
                val qty = input.text.toString().trim().toIntOrNull() ?: 0
                // Non-numeric text parses to 0. So "abc", "0" and "-3" are all rejected, and only
                // positive amounts are added.
                if (qty <= 0) {
                    showMessage("Enter a valid quantity.")
                    return@setPositiveButton
                }

                // Negative ids are items created offline that have not been synced yet
                if (item.id < 0) {
                    // The server does not know this item yet, so no ADJUST_QTY is queued. The
                    // cached quantity is changed and the pending create is rewritten with the new
                    // total. If adjustItemQuantity returns null, the dialog closes with no
                    // message.
                    val updated = offlineStore.adjustItemQuantity(item.id, qty)
                    if (updated != null) {
                        offlineStore.updatePendingCreatedItem(item.id, updated.toPayload())
                        offlineStore.addLocalLog(sessionManager, "OFFLINE_STOCK_IN", "Updated ${updated.name} stock by +$qty")
                        renderItems(offlineStore.getItems())
                        showMessage("Saved offline. It will sync automatically.")
                    }
                    return@setPositiveButton
                }

                if (!NetworkUtils.isOnline(requireContext())) {
                    queueOfflineQuantityAdjust(item, qty)
                    return@setPositiveButton
                }

                // A transport failure on this call falls back to queueOfflineQuantityAdjust with
                // the same amount. A server rejection only shows its message.
                ApiClient.service.adjustQuantity(
                    sessionManager.getUserId(),
                    item.id,
                    qty,
                    "Stock-in via scanner"
                ).enqueue(commonWriteCallback("Stock updated") {
                    queueOfflineQuantityAdjust(item, qty)
                })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Applies the amount to the cached item at once so the list reflects it. It then queues the
     * delta rather than the new total, so replaying the action adds the same amount on the server.
     * The result of adjustItemQuantity is not checked here.
     */
    private fun queueOfflineQuantityAdjust(item: Item, qty: Int) {
        offlineStore.adjustItemQuantity(item.id, qty)
        val payload = Gson().toJson(
            PendingAdjustQuantityPayload(
                itemId = item.id,
                deltaQuantity = qty,
                reason = "Stock-in via scanner"
            )
        )
        offlineStore.enqueue(PendingAction(type = "ADJUST_QTY", payload = payload))
        offlineStore.addLocalLog(sessionManager, "OFFLINE_STOCK_IN", "Updated ${item.name} stock by +$qty")
        renderItems(offlineStore.getItems())
        showMessage("Saved offline. It will sync automatically.")
    }

    private fun showAddDialog() {
        if (!sessionManager.canEditData()) {
            showMessage("Viewer role is read-only.")
            return
        }
        // The form is inflated fresh for each dialog, so no values or listeners carry over from an
        // earlier add or edit.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_item_form, null)
        bindAndShowItemDialog(dialogView, null)
    }

    private fun showEditDialog(item: Item) {
        if (!sessionManager.canEditData()) {
            showMessage("Viewer role is read-only.")
            return
        }
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_item_form, null)
        bindAndShowItemDialog(dialogView, item)
    }

    /**
     * Shared add/edit form, where a null item means add. The radio buttons choose between sale and
     * other layouts, and the Save handler picks the write path from the item's id and the network
     * state.
     */
    private fun bindAndShowItemDialog(dialogView: View, item: Item?) {
        val etSku = dialogView.findViewById<EditText>(R.id.etSku)
        val etBarcode = dialogView.findViewById<EditText>(R.id.etBarcode)
        val etName = dialogView.findViewById<EditText>(R.id.etItemName)
        val etDesc = dialogView.findViewById<EditText>(R.id.etDescription)
        val etQuality = dialogView.findViewById<EditText>(R.id.etQuality)
        val etPrice = dialogView.findViewById<EditText>(R.id.etPrice)
        val etQty = dialogView.findViewById<EditText>(R.id.etQuantity)
        val btnScanBarcode = dialogView.findViewById<MaterialButton>(R.id.btnScanBarcode)
        val radioSale = dialogView.findViewById<RadioButton>(R.id.radioSaleItem)
        val radioOther = dialogView.findViewById<RadioButton>(R.id.radioOtherItem)
        val layoutPricedFields = dialogView.findViewById<LinearLayout>(R.id.layoutPricedFields)
        val layoutQuality = dialogView.findViewById<View>(R.id.layoutQuality)

        // A sale item shows price, quantity and barcode scanning and hides quality; other
        // inventory does the reverse.
        fun applyMode(isSale: Boolean) {
            layoutPricedFields.visibility = if (isSale) View.VISIBLE else View.GONE
            layoutQuality.visibility = if (isSale) View.GONE else View.VISIBLE
            btnScanBarcode.visibility = if (isSale) View.VISIBLE else View.GONE
        }

        // Only the newly checked button reacts. Switching fires both listeners, and acting on the
        // unchecked one would apply the wrong mode.
        radioSale.setOnCheckedChangeListener { _, checked ->
            if (checked) applyMode(true)
        }
        radioOther.setOnCheckedChangeListener { _, checked ->
            if (checked) applyMode(false)
        }

        // This scan only fills the barcode field; it does not look the code up in the inventory.
        btnScanBarcode.setOnClickListener {
            ScannerHelper(requireActivity()).scan(
                onResult = { code ->
                    etBarcode.setText(code)
                    showMessage("Barcode/QR value scanned.")
                },
                onError = { message ->
                    if (!message.equals("Scan cancelled.", ignoreCase = true)) {
                        showMessage(message)
                    }
                }
            )
        }

        if (item != null) {
            val isSale = item.isSaleItem()
            radioSale.isChecked = isSale
            radioOther.isChecked = !isSale
            // When editing a non-sale item, SKU and barcode start empty. Price and quantity are
            // still filled but stay hidden.
            etSku.setText(if (isSale) item.sku else "")
            etBarcode.setText(if (isSale) item.barcode ?: "" else "")
            etName.setText(item.name)
            etDesc.setText(item.description ?: "")
            etQuality.setText(item.quality ?: "")
            etPrice.setText(item.price.toString())
            etQty.setText(item.quantity.toString())
            applyMode(isSale)
        } else {
            // New items start in sale mode.
            radioSale.isChecked = true
            applyMode(true)
        }

        AlertDialog.Builder(requireContext())
            .setTitle(if (item == null) "Add Item" else "Edit Item")
            .setView(dialogView)
            .setPositiveButton(if (item == null) "Save" else "Update") { _, _ ->
                val itemType = if (radioSale.isChecked) "sale" else "other"
                // Name is the only required field; blank input stops the save with a message.
                val name = etName.text.toString().trim()

                if (name.isBlank()) {
                    showMessage("Item name is required.")
                    return@setPositiveButton
                }

                // Fields that do not belong to the chosen type are forced to empty or zero, so
                // hidden values are never saved. Example: switching an edited sale item to other
                // sends price 0.0 and quantity 0.
                val sku = if (radioSale.isChecked) etSku.text.toString().trim() else ""
                val barcode = if (radioSale.isChecked) etBarcode.text.toString().trim() else ""
                // An unparsable price or quantity becomes 0 instead of blocking the save.
                val price = if (radioSale.isChecked) etPrice.text.toString().trim().toDoubleOrNull() ?: 0.0 else 0.0
                val qty = if (radioSale.isChecked) etQty.text.toString().trim().toIntOrNull() ?: 0 else 0
                val quality = if (!radioSale.isChecked) etQuality.text.toString().trim() else ""
                // A new item takes an id from nextLocalItemId even when online. The online create
                // does not send that id; only its failure fallback stores it.
                val payload = PendingItemPayload(
                    itemId = item?.id ?: offlineStore.nextLocalItemId(),
                    itemType = itemType,
                    sku = sku,
                    barcode = barcode,
                    name = name,
                    description = etDesc.text.toString().trim(),
                    quality = quality,
                    price = price,
                    quantity = qty
                )

                // Order matters. New items go to createItem first; local-only items (negative id)
                // never reach the server; only then is network state considered for existing
                // server items.
                if (item == null) {
                    createItem(payload)
                } else if (item.id < 0) {
                    updatePendingLocalItem(payload)
                } else if (!NetworkUtils.isOnline(requireContext())) {
                    updateItemOffline(payload)
                } else {
                    updateItemOnline(payload)
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * When offline, the item is cached and a CREATE_ITEM action carrying the full payload,
     * including its local id, is queued.
     */
    private fun createItem(payload: PendingItemPayload) {
        if (!NetworkUtils.isOnline(requireContext())) {
            val localItem = payload.toItem()
            offlineStore.upsertItem(localItem)
            val json = Gson().toJson(payload)
            offlineStore.enqueue(PendingAction(type = "CREATE_ITEM", payload = json))
            offlineStore.addLocalLog(sessionManager, "OFFLINE_CREATE_ITEM", "Created ${payload.name}")
            renderItems(offlineStore.getItems())
            showMessage("Saved offline. It will sync automatically.")
            return
        }

        // A transport failure falls into the same steps as the offline branch above. A server-side
        // rejection only shows a message and keeps nothing locally.
        ApiClient.service.createItem(
            userId = sessionManager.getUserId(),
            itemType = payload.itemType,
            sku = payload.sku,
            barcode = payload.barcode,
            name = payload.name,
            description = payload.description,
            quality = payload.quality,
            price = payload.price,
            quantity = payload.quantity
        ).enqueue(commonWriteCallback("Item saved") {
            val localItem = payload.toItem()
            offlineStore.upsertItem(localItem)
            val json = Gson().toJson(payload)
            offlineStore.enqueue(PendingAction(type = "CREATE_ITEM", payload = json))
            offlineStore.addLocalLog(sessionManager, "OFFLINE_CREATE_ITEM", "Created ${payload.name}")
            renderItems(offlineStore.getItems())
            showMessage("Saved offline. It will sync automatically.")
        })
    }

    /**
     * No new action is queued. Replacing the pending create's payload means the later sync creates
     * the item with these latest values.
     */
    private fun updatePendingLocalItem(payload: PendingItemPayload) {
        val updated = payload.toItem()
        offlineStore.upsertItem(updated)
        offlineStore.updatePendingCreatedItem(payload.itemId, payload)
        offlineStore.addLocalLog(sessionManager, "OFFLINE_UPDATE_ITEM", "Updated ${payload.name}")
        renderItems(offlineStore.getItems())
        showMessage("Saved offline. It will sync automatically.")
    }

    private fun updateItemOffline(payload: PendingItemPayload) {
        // toItem stamps updated_at with the current time, so the cached row shows when it was
        // changed locally.
        offlineStore.upsertItem(payload.toItem())
        val json = Gson().toJson(payload)
        offlineStore.enqueue(PendingAction(type = "UPDATE_ITEM", payload = json))
        offlineStore.addLocalLog(sessionManager, "OFFLINE_UPDATE_ITEM", "Updated ${payload.name}")
        renderItems(offlineStore.getItems())
        showMessage("Saved offline. It will sync automatically.")
    }

    private fun updateItemOnline(payload: PendingItemPayload) {
        // A transport failure drops through to updateItemOffline with the same payload.
        ApiClient.service.updateItem(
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
        ).enqueue(commonWriteCallback("Item updated") {
            updateItemOffline(payload)
        })
    }

    /**
     * Three outcomes after confirmation. A local-only item is removed together with its pending
     * create and nothing is sent. Offline, the item is removed and a DELETE_ITEM is queued.
     * Online, the item is deleted on the server.
     */
    private fun deleteItem(item: Item) {
        if (!sessionManager.canEditData()) {
            showMessage("Viewer role is read-only.")
            return
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Delete Item")
            .setMessage("Delete ${item.name}?")
            .setPositiveButton("Delete") { _, _ ->
                if (item.id < 0) {
                    offlineStore.removeItem(item.id)
                    offlineStore.removePendingCreatedItem(item.id)
                    offlineStore.addLocalLog(sessionManager, "OFFLINE_DELETE_ITEM", "Deleted pending item ${item.name}")
                    renderItems(offlineStore.getItems())
                    showMessage("Pending item removed.")
                    return@setPositiveButton
                }

                if (!NetworkUtils.isOnline(requireContext())) {
                    offlineStore.removeItem(item.id)
                    val json = Gson().toJson(item.toPayload())
                    // The queued delete carries the whole item as a payload, built by toPayload,
                    // not just its id.
                    offlineStore.enqueue(PendingAction(type = "DELETE_ITEM", payload = json))
                    offlineStore.addLocalLog(sessionManager, "OFFLINE_DELETE_ITEM", "Deleted ${item.name}")
                    renderItems(offlineStore.getItems())
                    showMessage("Deleted offline. It will sync automatically.")
                    return@setPositiveButton
                }

                ApiClient.service.deleteItem(
                    userId = sessionManager.getUserId(),
                    itemId = item.id
                ).enqueue(commonWriteCallback("Item deleted") {
                    // Reached only on a transport failure, and repeats the offline branch above.
                    offlineStore.removeItem(item.id)
                    val json = Gson().toJson(item.toPayload())
                    offlineStore.enqueue(PendingAction(type = "DELETE_ITEM", payload = json))
                    offlineStore.addLocalLog(sessionManager, "OFFLINE_DELETE_ITEM", "Deleted ${item.name}")
                    renderItems(offlineStore.getItems())
                    showMessage("Deleted offline. It will sync automatically.")
                })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // On network failure the optional fallback queues the change for later sync
    private fun commonWriteCallback(defaultMessage: String, onOfflineFallback: (() -> Unit)? = null): Callback<BasicResponse> =
        object : Callback<BasicResponse> {
            // A server-side rejection (non-2xx status, missing body, or success false) only shows
            // a message and never runs the fallback. The message comes from the body first, then
            // from the error body's "message" field, then from defaultMessage. On success the list
            // is reloaded from the server.
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                val body = response.body()
                if (!response.isSuccessful || body == null || !body.success) {
                    showMessage(body?.message ?: parseErrorMessage(response, defaultMessage))
                    return
                }
                showMessage(body.message.ifBlank { defaultMessage })
                loadItems()
            }

            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                // Without a fallback, the failure is reported with the throwable's message.
                if (onOfflineFallback != null) onOfflineFallback() else showMessage("Request failed: ${t.message}")
            }
        }

    /**
     * Null barcode, description and quality become empty strings, because the payload fields are
     * non-null.
     */
    private fun Item.toPayload(): PendingItemPayload {
        return PendingItemPayload(
            itemId = id,
            itemType = item_type,
            sku = sku,
            barcode = barcode ?: "",
            name = name,
            description = description ?: "",
            quality = quality ?: "",
            price = price,
            quantity = quantity
        )
    }

    /**
     * updated_at is set to the device's current local time in yyyy-MM-dd HH:mm:ss form, not to any
     * server timestamp.
     */
    private fun PendingItemPayload.toItem(): Item {
        return Item(
            id = itemId,
            sku = sku,
            barcode = barcode,
            item_type = itemType,
            name = name,
            description = description,
            quality = quality,
            price = price,
            quantity = quantity,
            updated_at = SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss",
                Locale.getDefault()
            ).format(Date())
        )
    }

    /**
     * Reads the error body once and takes its "message" field. A blank body, invalid JSON or a
     * missing key all yield the fallback.
     */
    private fun parseErrorMessage(response: Response<*>, fallback: String): String {
        return try {
            val raw = response.errorBody()?.string().orEmpty()
            if (raw.isBlank()) fallback else JSONObject(raw).optString("message", fallback)
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Does nothing once the view is destroyed, so late callbacks can call it freely.
     */
    private fun showMessage(message: String) {
        val currentBinding = _binding ?: return
        Snackbar.make(currentBinding.root, message, Snackbar.LENGTH_LONG).show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the reference releases the view hierarchy. Pending callbacks then see null and
        // return early instead of touching dead views.
        _binding = null
    }
}

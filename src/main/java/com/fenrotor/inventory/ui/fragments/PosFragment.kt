/*
 * Runs a point-of-sale screen: it loads sale products, builds a cart, checks out, and searches
 * receipts with view, reprint, void-request and admin void or delete actions. Network work first
 * checks connectivity. When online it calls ApiClient.service through Retrofit callbacks. When
 * offline, or when a call fails, it falls back to OfflineStore: it adjusts cached stock, stores
 * receipts and queues PendingAction records to be sent later. The cart list is shared with
 * CartAdapter and changed in place, and each cart change ends in refreshCart. Callbacks read the
 * nullable binding, so they stop quietly once the view is gone.
 */
package com.fenrotor.inventory.ui.fragments

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.fenrotor.inventory.R
import com.fenrotor.inventory.databinding.FragmentPosBinding
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.CartItem
import com.fenrotor.inventory.network.models.BasicResponse
import com.fenrotor.inventory.network.models.Item
import com.fenrotor.inventory.network.models.ItemsResponse
import com.fenrotor.inventory.network.models.ReceiptDetailResponse
import com.fenrotor.inventory.network.models.ReceiptSearchResponse
import com.fenrotor.inventory.network.models.ReceiptSummary
import com.fenrotor.inventory.network.models.SaleLine
import com.fenrotor.inventory.network.models.SaleReceipt
import com.fenrotor.inventory.ui.adapters.CartAdapter
import com.fenrotor.inventory.ui.adapters.PosItemsAdapter
import com.fenrotor.inventory.ui.adapters.ReceiptResultsAdapter
import com.fenrotor.inventory.util.CurrencyUtils
import com.fenrotor.inventory.util.NetworkUtils
import com.fenrotor.inventory.util.OfflineStore
import com.fenrotor.inventory.util.PendingAction
import com.fenrotor.inventory.util.PendingCheckoutLine
import com.fenrotor.inventory.util.PendingCheckoutPayload
import com.fenrotor.inventory.util.PendingReprintPayload
import com.fenrotor.inventory.util.PendingSaleActionPayload
import com.fenrotor.inventory.util.ReceiptPrinter
import com.fenrotor.inventory.util.ScannerHelper
import com.fenrotor.inventory.util.SessionManager
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PosFragment : Fragment() {
    /**
     * Set in onCreateView and cleared in onDestroyView; asynchronous callbacks test this nullable
     * field, because results may arrive after the view is destroyed.
     */
    private var _binding: FragmentPosBinding? = null
    /**
     * Throws while _binding is null, so use it only on paths that run while the view exists.
     */
    private val binding get() = _binding!!

    /**
     * Created in onViewCreated; internal so onDialogClick can read the user id and role from
     * outside the class.
     */
    internal lateinit var sessionManager: SessionManager
    internal lateinit var offlineStore: OfflineStore
    /**
     * Loaded product list. scanAndAddToCart and plusQty look products up here, so an empty list
     * blocks scanning and lifts the stock cap in plusQty.
     */
    private val products = mutableListOf<Item>()
    /**
     * The same list instance is handed to CartAdapter, so in-place edits become visible once
     * refreshCart calls notifyChanged.
     */
    internal val cart = mutableListOf<CartItem>()
    private val receipts = mutableListOf<ReceiptSummary>()
    private lateinit var productAdapter: PosItemsAdapter
    private lateinit var cartAdapter: CartAdapter
    private lateinit var receiptAdapter: ReceiptResultsAdapter
    /**
     * Stops a second tap from starting an overlapping search; only finishReceiptSearch resets it.
     */
    private var isReceiptSearchRunning = false

    /**
     * Shared by the offline queue payloads and by the online checkout JSON built in onDialogClick.
     */
    internal val gson = Gson()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentPosBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Both helpers need a context, so they are created here, before the adapters and click
        // handlers below use them.
        sessionManager = SessionManager(requireContext())
        offlineStore = OfflineStore(requireContext())

        // Role flags are read once here; the handlers check the role again on every call, so a
        // role change is still enforced.
        productAdapter = PosItemsAdapter(
            items = products,
            canCheckout = sessionManager.canCheckout(),
            onTap = { item -> addToCart(item) }
        )
        cartAdapter = CartAdapter(
            cart,
            sessionManager.canCheckout(),
            { line -> plusQty(line) },
            { line -> minusQty(line) },
            { line -> removeItem(line) }
        )
        // The four callbacks open, reprint, show the admin menu and request a void; the three role
        // flags control what the adapter offers.
        receiptAdapter = ReceiptResultsAdapter(
            receipts,
            sessionManager.canCheckout(),
            sessionManager.isAdmin(),
            sessionManager.canRequestVoid(),
            { receipt -> openReceipt(receipt) },
            { receipt -> reprintReceipt(receipt) },
            { receipt -> showAdminReceiptMenu(receipt) },
            { receipt -> requestVoidReceipt(receipt) }
        )

        binding.recyclerProducts.adapter = productAdapter
        binding.recyclerCart.adapter = cartAdapter
        binding.recyclerReceiptResults.adapter = receiptAdapter
        binding.swipeRefresh.setOnRefreshListener { loadItems() }

        // Disabled buttons are only a visual cue; each handler repeats the canCheckout check.
        binding.btnClearCart.isEnabled = sessionManager.canCheckout()
        binding.btnCheckout.isEnabled = sessionManager.canCheckout()
        binding.btnScanAddToCart.isEnabled = sessionManager.canCheckout()

        binding.btnClearCart.setOnClickListener {
            if (!sessionManager.canCheckout()) return@setOnClickListener showMessage("Viewer role is read-only.")
            cart.clear()
            refreshCart()
        }
        binding.btnCheckout.setOnClickListener { showCheckoutDialog() }
        binding.btnScanAddToCart.setOnClickListener { scanAndAddToCart() }
        binding.btnSearchReceipt.setOnClickListener { searchReceipts() }
        // Clearing the inputs also empties the results list.
        binding.btnClearReceiptSearch.setOnClickListener {
            binding.etReceiptSearchNumber.setText("")
            binding.etReceiptSearchDate.setText("")
            renderReceiptResultsSafely(emptyList())
        }
        configureReceiptDatePicker()

        // The cart renders before products arrive, so the count and total appear at once.
        refreshCart()
        loadItems()
    }

    private fun configureReceiptDatePicker() {
        binding.etReceiptSearchDate.apply {
            // With no key listener and no focus, the field can't be typed into, so its text can
            // only come from the picker in yyyy-MM-dd form.
            keyListener = null
            isFocusable = false
            isCursorVisible = false
            setOnClickListener { showReceiptDatePicker() }
            setOnFocusChangeListener { _, hasFocus ->
                if (hasFocus) showReceiptDatePicker()
            }
        }
        // The button opens the same picker as tapping the field.
        binding.btnReceiptSearchDatePicker.setOnClickListener { showReceiptDatePicker() }
    }

    private fun showReceiptDatePicker() {
        // Returns when the fragment is detached, because the dialog needs a context.
        val ctx = context ?: return
        val calendar = Calendar.getInstance()
        val existing = _binding?.etReceiptSearchDate?.text?.toString()?.trim().orEmpty()
        // Starts the picker at the stored date. Calendar months are zero-based, so a stored month
        // of 03 becomes 2. If parsing fails, runCatching leaves today's date.
        if (existing.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            val parts = existing.split("-")
            runCatching {
                calendar.set(parts[0].toInt(), parts[1].toInt() - 1, parts[2].toInt())
            }
        }

        // The picker's month is turned back to one-based and zero-padded. Locale.US keeps the
        // digits ASCII, so isValidSearchDate accepts the text.
        DatePickerDialog(
            ctx,
            { _, year, month, day ->
                _binding?.etReceiptSearchDate?.setText(
                    String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day)
                )
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).show()
    }

    /**
     * Checks only the digit layout of four, two and two digits, not whether the day exists.
     */
    private fun isValidSearchDate(value: String): Boolean {
        return value.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))
    }

    internal fun loadItems() {
        // A local binding shadows the property, so later lines cannot throw if the view is gone.
        val binding = _binding ?: return
        binding.swipeRefresh.isRefreshing = true
        val ctx = requireContext()

        // Offline: show the cached products and stop the spinner with no request.
        if (!NetworkUtils.isOnline(ctx)) {
            binding.swipeRefresh.isRefreshing = false
            renderProducts(offlineStore.getItems())
            showMessage("Offline mode: showing cached products")
            return
        }

        ApiClient.service.getItems().enqueue(object : Callback<ItemsResponse> {
            override fun onResponse(call: Call<ItemsResponse>, response: Response<ItemsResponse>) {
                // The view may be destroyed before the response arrives.
                val binding = _binding ?: return
                binding.swipeRefresh.isRefreshing = false
                // A missing body, as on an error response, falls back to the cache. Whatever list
                // is shown is then saved back, so the cache matches the screen.
                val items = response.body()?.data ?: offlineStore.getItems()
                offlineStore.saveItems(items)
                renderProducts(items)
            }

            // A network error shows the cached products and the error text, or a generic message.
            override fun onFailure(call: Call<ItemsResponse>, t: Throwable) {
                val binding = _binding ?: return
                binding.swipeRefresh.isRefreshing = false
                renderProducts(offlineStore.getItems())
                showMessage("Offline mode: ${t.message ?: "showing cached products"}")
            }
        })
    }

    private fun renderProducts(items: List<Item>) {
        // The backing list is replaced in place, and the adapter gets a copy.
        products.clear()
        products.addAll(items)
        productAdapter.updateData(products.toList())
    }

    private fun scanAndAddToCart() {
        // Viewers cannot add to the cart.
        if (!sessionManager.canCheckout()) { showMessage("Viewer role is read-only."); return }
        // Matching needs the product list, so an empty list starts a load and asks the user to
        // scan again.
        if (products.isEmpty()) { loadItems(); showMessage("Loading items. Try scanning again in a moment."); return }
        // The first sale item whose sku or barcode equals the scanned value, ignoring case, is
        // used. Unknown and sold-out codes get a message. addToCart reports its own refusals, so
        // only success is announced. A cancelled scan is not reported.
        ScannerHelper(requireActivity()).scan(
            onResult = { value ->
                val item = products.firstOrNull { it.isSaleItem() && (it.sku.equals(value, true) || (it.barcode ?: "").equals(value, true)) }
                if (item == null) showMessage("No sale item matched code: $value")
                else if (item.quantity <= 0) showMessage("${item.name} is out of stock.")
                else if (addToCart(item)) showMessage("Added ${item.name} to cart.")
            },
            onError = { msg -> if (!msg.equals("Scan cancelled.", true)) showMessage(msg) }
        )
    }

    /** Adds one of [item] to the cart; false, with the reason shown, when it is refused. */
    internal fun addToCart(item: Item): Boolean {
        // Role and category checks run before any stock check.
        if (!sessionManager.canCheckout()) { showMessage("Viewer role is read-only."); return false }
        if (item.isOtherInventory()) { showMessage("This inventory item is not for POS checkout."); return false }
        // The cart keeps one line per item id, so a repeat tap raises that line's quantity.
        val existing = cart.firstOrNull { it.itemId == item.id }
        // Example: stock 3 with 2 already in the cart gives 3, which is allowed; the next tap
        // gives 4 > 3 and is refused.
        val requestedQty = (existing?.quantity ?: 0) + 1
        // The stock cap applies at every quantity, so a sold-out product is refused here as on the
        // scan path.
        if (requestedQty > item.quantity) { showMessage("Only ${item.quantity} stock available for ${item.name}."); return false }
        // A new line starts at quantity 1 with the item's current price copied in.
        if (existing != null) existing.quantity = requestedQty
        else cart.add(CartItem(item.id, item.sku, item.name, item.price, 1))
        refreshCart()
        return true
    }

    internal fun plusQty(item: CartItem) {
        if (!sessionManager.canCheckout()) return
        // The product is found by id in the loaded list; if it is absent, no cap applies.
        val product = products.firstOrNull { it.id == item.itemId }
        // Same rule as addToCart: the cap is enforced when the product is found in the loaded list.
        if (product != null && item.quantity >= product.quantity) return showMessage("Only ${product.quantity} stock available for ${product.name}.")
        // Example: stock 5 and quantity 4 gives 5; at 5 the guard above stops further taps.
        item.quantity += 1
        refreshCart()
    }

    internal fun minusQty(item: CartItem) {
        if (!sessionManager.canCheckout()) return
        // Going below 1 removes the line instead of leaving a zero quantity.
        if (item.quantity > 1) item.quantity -= 1 else cart.remove(item)
        refreshCart()
    }

    internal fun removeItem(item: CartItem) {
        if (!sessionManager.canCheckout()) return
        cart.remove(item)
        refreshCart()
    }

    internal fun refreshCart() {
        // Returns quietly when the view or context is gone, so calls from late callbacks are
        // harmless.
        val binding = _binding ?: return
        val ctx = context ?: return
        cartAdapter.notifyChanged()
        // Example: lines of 2 and 3 give "5 items"; the total is the sum of each line's
        // lineTotal().
        val quantity = cart.sumOf { it.quantity }
        val total = cart.sumOf { it.lineTotal() }
        // Viewers see a read-only label in place of the count.
        binding.tvCartCount.text = if (sessionManager.canCheckout()) "$quantity items" else "Viewer mode • read-only"
        binding.tvCartTotal.text = CurrencyUtils.format(ctx, total)
    }

    private fun showCheckoutDialog() {
        if (!sessionManager.canCheckout()) return showMessage("Viewer role is read-only.")
        // Checkout needs a role that can check out and a non-empty cart.
        if (cart.isEmpty()) return showMessage("Cart is empty.")
        val view = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_checkout, null)
        val tvTotal = view.findViewById<TextView>(R.id.tvCheckoutTotal)
        val etPayment = view.findViewById<EditText>(R.id.etPayment)
        val etNotes = view.findViewById<EditText>(R.id.etNotes)
        // The total is recomputed and prefilled as the payment, so exact payment is the default.
        val total = cart.sumOf { it.lineTotal() }
        tvTotal.text = "Total: ${CurrencyUtils.format(requireContext(), total)}"
        etPayment.setText(total.toString())

        // Confirm goes to PosFragmentDialogClickListener with the payment field, total, fragment
        // and notes field.
        AlertDialog.Builder(requireContext())
            .setTitle("Checkout Sale")
            .setView(view)
            .setPositiveButton("Confirm", PosFragmentDialogClickListener(etPayment, total, this, etNotes))
            .setNegativeButton("Cancel", null)
            .show()
    }

    internal fun performOfflineCheckout(payment: Double, notes: String) {
        // Stock is checked against the cached items rather than the products list, because the
        // cache is what offline checkout decrements.
        val itemMap = offlineStore.getItems().associateBy { it.id }
        val saleLines = cart.mapNotNull { line ->
            val item = itemMap[line.itemId] ?: return@mapNotNull null
            // Because mapNotNull is inline, this return leaves performOfflineCheckout before any
            // stock, receipt or queue change.
            if (item.quantity < line.quantity) { showMessage("Only ${item.quantity} stock available for ${item.name}."); return }
            SaleLine(item.id, item.sku, item.name, item.price, line.quantity, line.lineTotal())
        }
        // A line whose item is missing from the cache is dropped by mapNotNull, and the size
        // mismatch ends the checkout without a message.
        if (saleLines.size != cart.size) return
        val localSaleId = offlineStore.nextLocalSaleId()
        // The receipt number is built from the current time to the second.
        val receiptNo = "OFFLINE-${SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(Date())}"
        val totalAmount = cart.sumOf { it.lineTotal() }
        // Example: a total of 150.0 and a payment of 200.0 give 50.0 change.
        val changeAmount = payment - totalAmount
        // Cached stock goes down before the receipt is stored, so later offline checks see the
        // reduced quantities.
        applyCartToLocalInventory(cart)
        val receipt = SaleReceipt(
            sale_id = localSaleId,
            receipt_no = receiptNo,
            total_amount = totalAmount,
            payment_amount = payment,
            change_amount = changeAmount,
            sale_datetime = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
            cashier_name = sessionManager.getFullName().ifBlank { sessionManager.getUsername() },
            sale_status = "active",
            status_reason = null,
            notes = notes,
            items = saleLines
        )
        // Storing the receipt lets offline search and loadReceipt find it under its local id.
        offlineStore.addOrReplaceReceipt(receipt)
        // The payload is built from the cart before the cart is cleared below; it carries the
        // local id so handlePendingLocalSaleCancellation can remove it later.
        val payload = gson.toJson(
            PendingCheckoutPayload(
                localSaleId = localSaleId,
                paymentAmount = payment,
                notes = notes,
                cart = cart.map { line -> PendingCheckoutLine(itemId = line.itemId, quantity = line.quantity, price = line.price) }
            )
        )
        offlineStore.enqueue(PendingAction(type = "CHECKOUT", payload = payload))
        offlineStore.addLocalLog(sessionManager, "OFFLINE_CHECKOUT", "Sale ${receiptNo} total $totalAmount")
        // The cart is cleared only after the receipt and the queue entry are written.
        cart.clear()
        refreshCart()
        renderProducts(offlineStore.getItems())
        showMessage("Saved offline. It will sync automatically.")
    }

    internal fun applyCartToLocalInventory(lines: List<CartItem>) {
        // Each line's quantity is subtracted from cached stock; the products are re-rendered once
        // at the end.
        lines.forEach { line -> offlineStore.adjustItemQuantity(line.itemId, -line.quantity) }
        renderProducts(offlineStore.getItems())
    }

    private fun restoreReceiptStock(receipt: SaleReceipt) {
        // Lines without item_id are skipped; the others add their quantity back to cached stock.
        receipt.items.forEach { line ->
            line.item_id?.let { offlineStore.adjustItemQuantity(it, line.quantity) }
        }
        renderProducts(offlineStore.getItems())
    }

    private fun searchReceipts() {
        // Ignored while a search is in progress.
        if (isReceiptSearchRunning) return
        val ctx = context ?: return
        val binding = _binding ?: return
        val saleNo = binding.etReceiptSearchNumber.text?.toString()?.trim().orEmpty()
        val saleDate = binding.etReceiptSearchDate.text?.toString()?.trim().orEmpty()
        // At least one criterion is required, and a date must match the yyyy-MM-dd layout.
        if (saleNo.isBlank() && saleDate.isBlank()) return showMessage("Enter receipt number or sale date.")
        if (saleDate.isNotBlank() && !isValidSearchDate(saleDate)) return showMessage("Select a valid sale date in YYYY-MM-DD format.")

        // The flag and the disabled button are reset by finishReceiptSearch on every exit path
        // below.
        isReceiptSearchRunning = true
        binding.btnSearchReceipt.isEnabled = false

        try {
            // Offline: search the cache synchronously and finish at once.
            if (!NetworkUtils.isOnline(ctx)) {
                renderReceiptResultsSafely(safeOfflineReceiptSearch(saleNo, saleDate))
                showMessage("Offline mode: search complete.")
                finishReceiptSearch()
                return
            }

            // The search runs for the current user id with both criteria.
            ApiClient.service.searchReceipts(sessionManager.getUserId(), saleNo, saleDate).enqueue(object : Callback<ReceiptSearchResponse> {
                override fun onResponse(call: Call<ReceiptSearchResponse>, response: Response<ReceiptSearchResponse>) {
                    // If the view is gone, only the search state is reset.
                    if (_binding == null || !isAdded) return finishReceiptSearch()
                    try {
                        val body = response.body()
                        if (response.isSuccessful && body != null && body.success) {
                            // Each result is sanitized once, and receipts not yet cached are
                            // stored as summaries for later offline searches.
                            val safeData = body.data.map { summary -> sanitizeReceiptSummary(summary) }
                            safeData.forEach { summary -> cacheReceiptSummary(summary) }
                            renderReceiptResultsSafely(safeData)
                            showMessage(if (safeData.isEmpty()) "No receipt found." else "Found ${safeData.size} receipt(s)")
                        } else {
                            // An unsuccessful reply falls back to cached results, with the
                            // server's message if it gave one.
                            renderReceiptResultsSafely(safeOfflineReceiptSearch(saleNo, saleDate))
                            showMessage(body?.message ?: "Showing offline receipt data")
                        }
                    } catch (e: Exception) {
                        renderReceiptResultsSafely(safeOfflineReceiptSearch(saleNo, saleDate))
                        showMessage(e.message ?: "Showing cached receipts")
                    } finally {
                        finishReceiptSearch()
                    }
                }

                override fun onFailure(call: Call<ReceiptSearchResponse>, t: Throwable) {
                    if (_binding == null || !isAdded) return finishReceiptSearch()
                    try {
                        renderReceiptResultsSafely(safeOfflineReceiptSearch(saleNo, saleDate))
                        showMessage("Offline mode: ${t.message ?: "showing cached receipts"}")
                    } finally {
                        finishReceiptSearch()
                    }
                }
            })
        } catch (e: Exception) {
            finishReceiptSearch()
            renderReceiptResultsSafely(safeOfflineReceiptSearch(saleNo, saleDate))
            showMessage(e.message ?: "Unable to search receipts")
        }
    }

    /**
     * Rendering is skipped when the view is gone, and every row is sanitized before display.
     */
    private fun renderReceiptResultsSafely(rawData: List<ReceiptSummary>) {
        if (_binding == null || !isAdded) return

        val safeData = rawData.map { sanitizeReceiptSummary(it) }
        receiptAdapter.updateData(safeData)
    }

    /**
     * Any failure in the cached search becomes an empty list, so callers can render without their
     * own error handling.
     */
    private fun safeOfflineReceiptSearch(receiptNo: String, saleDate: String): List<ReceiptSummary> = runCatching {
        offlineStore.searchReceipts(receiptNo, saleDate)
    }.getOrDefault(emptyList())

    // Replaces unreadable or blank fields with display fallbacks.
    private fun sanitizeReceiptSummary(raw: ReceiptSummary): ReceiptSummary {
        // Each field is read inside runCatching. Blank or missing text gets display placeholders,
        // and a missing status becomes "active", so such a receipt passes the active checks for
        // reprint and the admin menu.
        return ReceiptSummary(
            sale_id = runCatching { raw.sale_id }.getOrDefault(0),
            receipt_no = runCatching { raw.receipt_no }.getOrNull()?.takeIf { it.isNotBlank() } ?: "(No receipt number)",
            total_amount = runCatching { raw.total_amount }.getOrDefault(0.0),
            payment_amount = runCatching { raw.payment_amount }.getOrDefault(0.0),
            change_amount = runCatching { raw.change_amount }.getOrDefault(0.0),
            sale_datetime = runCatching { raw.sale_datetime }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Unknown date",
            cashier_name = runCatching { raw.cashier_name }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Unknown cashier",
            sale_status = runCatching { raw.sale_status }.getOrNull()?.takeIf { it.isNotBlank() } ?: "active",
            pending_void_request = runCatching { raw.pending_void_request }.getOrDefault(false)
        )
    }

    private fun finishReceiptSearch() {
        // Runs on success, failure and early exit, so the search button never stays disabled.
        isReceiptSearchRunning = false
        _binding?.btnSearchReceipt?.isEnabled = true
    }

    private fun cacheReceiptSummary(summary: ReceiptSummary) {
        // Inserts only when no receipt with this id is stored, so a cached receipt with items is
        // not replaced by this item-less summary. Errors are swallowed.
        runCatching {
            if (offlineStore.findReceipt(summary.sale_id) == null) {
                offlineStore.addOrReplaceReceipt(
                    SaleReceipt(
                        sale_id = summary.sale_id,
                        receipt_no = summary.receipt_no,
                        total_amount = summary.total_amount,
                        payment_amount = summary.payment_amount,
                        change_amount = summary.change_amount,
                        sale_datetime = summary.sale_datetime,
                        cashier_name = summary.cashier_name,
                        sale_status = summary.sale_status,
                        items = emptyList()
                    )
                )
            }
        }
    }

    private fun sanitizeSaleLine(raw: SaleLine): SaleLine {
        // If line_total cannot be read, it is rebuilt as quantity × price; for example, 3 × 2.5
        // gives 7.5.
        return SaleLine(
            item_id = runCatching { raw.item_id }.getOrNull(),
            sku = runCatching { raw.sku }.getOrNull()?.takeIf { it.isNotBlank() },
            name = runCatching { raw.name }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Unnamed item",
            price = runCatching { raw.price }.getOrDefault(0.0),
            quantity = runCatching { raw.quantity }.getOrDefault(0),
            line_total = runCatching { raw.line_total }.getOrDefault((runCatching { raw.quantity }.getOrDefault(0) * runCatching { raw.price }.getOrDefault(0.0)))
        )
    }

    private fun sanitizeSaleReceipt(raw: SaleReceipt): SaleReceipt {
        // Lines are sanitized first, because the fallback total below sums their line_total
        // values.
        val safeItems = runCatching { raw.items }.getOrNull().orEmpty().map { line -> sanitizeSaleLine(line) }
        val safeTotal = runCatching { raw.total_amount }.getOrDefault(safeItems.sumOf { line -> line.line_total })
        val safePayment = runCatching { raw.payment_amount }.getOrDefault(0.0)
        // If change cannot be read, it is payment minus total; for example, 200.0 − 150.0 gives
        // 50.0.
        val safeChange = runCatching { raw.change_amount }.getOrDefault(safePayment - safeTotal)
        return SaleReceipt(
            sale_id = runCatching { raw.sale_id }.getOrDefault(0),
            receipt_no = runCatching { raw.receipt_no }.getOrNull()?.takeIf { it.isNotBlank() } ?: "(No receipt number)",
            total_amount = safeTotal,
            payment_amount = safePayment,
            change_amount = safeChange,
            sale_datetime = runCatching { raw.sale_datetime }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Unknown date",
            cashier_name = runCatching { raw.cashier_name }.getOrNull()?.takeIf { it.isNotBlank() } ?: "Unknown cashier",
            sale_status = runCatching { raw.sale_status }.getOrNull()?.takeIf { it.isNotBlank() } ?: "active",
            status_reason = runCatching { raw.status_reason }.getOrNull()?.takeIf { it.isNotBlank() },
            notes = runCatching { raw.notes }.getOrNull()?.takeIf { it.isNotBlank() },
            items = safeItems
        )
    }

    internal fun openReceipt(receipt: ReceiptSummary) {
        // The detail comes from loadReceipt, from the server or the cache, and is sanitized again
        // before display.
        loadReceipt(receipt.sale_id) { rawDetail ->
            val ctx = context ?: return@loadReceipt
            val detail = sanitizeSaleReceipt(rawDetail)
            val statusText = detail.sale_status.uppercase(Locale.getDefault())
            val reasonText = detail.status_reason?.let { "\nReason: $it" } ?: ""
            val notesText = detail.notes?.let { "\nNotes: $it" } ?: ""
            // Receipts cached from search summaries have no items, so this text is shown instead.
            val itemsText = if (detail.items.isEmpty()) {
                "Receipt items not available."
            } else {
                detail.items.joinToString("\n") { "${it.name} x${it.quantity} = ${CurrencyUtils.format(ctx, it.line_total)}" }
            }
            // One message holds status and reason, date, cashier, notes, item lines and the three
            // amounts, each formatted by CurrencyUtils.
            val message = "Status: $statusText$reasonText\n${detail.sale_datetime}\nCashier: ${detail.cashier_name}$notesText\n\n$itemsText\n\nTotal: ${CurrencyUtils.format(ctx, detail.total_amount)}\nPaid: ${CurrencyUtils.format(ctx, detail.payment_amount)}\nChange: ${CurrencyUtils.format(ctx, detail.change_amount)}"
            val builder = AlertDialog.Builder(ctx)
                .setTitle(detail.receipt_no)
                .setMessage(message)
                .setNegativeButton("Close", null)
            // Only active receipts get a Print button.
            if (detail.sale_status.equals("active", true)) {
                builder.setPositiveButton("Print") { _, _ ->
                    ReceiptPrinter.printReceipt(ctx, detail)
                    showMessage("Preparing receipt. If no printer is available, a PDF share window will open.")
                }
            }
            // A failure to show the dialog becomes a message instead of an exception.
            runCatching { builder.show() }.onFailure { showMessage(it.message ?: "Unable to open receipt") }
        }
    }

    internal fun reprintReceipt(receipt: ReceiptSummary) {
        // Reprint needs checkout rights and an active receipt, checked on the summary before the
        // detail is loaded.
        if (!sessionManager.canCheckout()) return showMessage("Viewer role is read-only.")
        if (!receipt.sale_status.equals("active", true)) return showMessage("Only active receipts can be reprinted.")
        loadReceipt(receipt.sale_id) { detail ->
            val ctx = context ?: return@loadReceipt
            if (!NetworkUtils.isOnline(requireContext())) {
                // Offline, only positive server ids are queued for the reprint log; other ids are
                // logged locally and printed.
                if (receipt.sale_id > 0) {
                    offlineStore.enqueue(PendingAction(type = "REPRINT", payload = gson.toJson(PendingReprintPayload(receipt.sale_id))))
                }
                offlineStore.addLocalLog(sessionManager, "OFFLINE_REPRINT", "Reprinted ${detail.receipt_no}")
                ReceiptPrinter.printReceipt(ctx, detail)
                showMessage("Preparing ${detail.receipt_no}. Reprint log will sync automatically.")
                return@loadReceipt
            }

            // Online, ReprintReceiptCallback handles the result of the reprint log request.
            ApiClient.service.logReceiptReprint(sessionManager.getUserId(), receipt.sale_id).enqueue(ReprintReceiptCallback(ctx, detail, this, receipt))
        }
    }

    internal fun requestVoidReceipt(receipt: ReceiptSummary) {
        // A void request needs the right role, an active receipt and no pending request, and works
        // only online; there is no offline queue for it.
        if (!sessionManager.canRequestVoid()) return showMessage("Only cashier can request void.")
        if (!receipt.sale_status.equals("active", true)) return showMessage("Only active receipts can be requested for void.")
        if (receipt.pending_void_request) return showMessage("A pending void request already exists for this receipt.")
        val ctx = context ?: return
        if (!NetworkUtils.isOnline(ctx)) return showMessage("Connect to the internet to send a void request.")

        val input = EditText(ctx).apply {
            hint = "Enter reason for void request"
            minLines = 2
        }
        AlertDialog.Builder(ctx)
            .setTitle("Request Void")
            .setMessage("Send a void request to admin for ${receipt.receipt_no}.")
            .setView(input)
            .setPositiveButton("Send Request") { _, _ ->
                val reason = input.text?.toString()?.trim().orEmpty()
                // An empty reason keeps the request from being sent.
                if (reason.isBlank()) return@setPositiveButton showMessage("Reason is required.")
                // RequestVoidReceiptCallback handles the server's reply.
                ApiClient.service.requestVoidSale(sessionManager.getUserId(), receipt.sale_id, reason).enqueue(RequestVoidReceiptCallback(this, receipt))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    internal fun updatePendingVoidFlag(saleId: Int, pending: Boolean) {
        // The matching summary is replaced by a copy with the new flag, and the adapter gets the
        // rebuilt list.
        val updated = receipts.map { receipt ->
            if (receipt.sale_id == saleId) receipt.copy(pending_void_request = pending) else receipt
        }
        receipts.clear(); receipts.addAll(updated)
        receiptAdapter.updateData(updated)
    }

    internal fun apiErrorMessage(response: Response<*>, fallback: String): String {
        return try {
            // An OkHttp error body can be read only once. The "message" field of its JSON is used,
            // and a blank body, blank message or unparsable JSON gives the fallback.
            val raw = response.errorBody()?.string().orEmpty()
            if (raw.isBlank()) fallback else JSONObject(raw).optString("message", fallback).ifBlank { fallback }
        } catch (_: Exception) {
            fallback
        }
    }

    internal fun showAdminReceiptMenu(rawReceipt: ReceiptSummary) {
        // The receipt is sanitized before the status check, so a missing status counts as active.
        if (!sessionManager.isAdmin()) return showMessage("Admin access required.")
        val receipt = sanitizeReceiptSummary(rawReceipt)
        if (!receipt.sale_status.equals("active", true)) return showMessage("Only active purchases can be managed.")
        // The dialog is not shown when the fragment is detached or its activity is finishing.
        if (!isAdded || activity == null || requireActivity().isFinishing) return

        val ctx = requireContext()
        // Repeats the placeholder for a blank number, as sanitizeReceiptSummary does.
        val receiptNo = receipt.receipt_no.takeIf { it.isNotBlank() } ?: "(No receipt number)"
        runCatching {
            AlertDialog.Builder(ctx)
                .setTitle("Admin Receipt Menu")
                .setMessage("Choose an admin-only action for $receiptNo.")
                .setPositiveButton("Void Purchase") { _, _ -> voidReceipt(receipt) }
                .setNeutralButton("Delete Purchase") { _, _ -> deleteReceipt(receipt) }
                .setNegativeButton("Cancel", null)
                .show()
        }.onFailure { showMessage(it.message ?: "Unable to open admin menu") }
    }

    private fun voidReceipt(receipt: ReceiptSummary) {
        if (!sessionManager.isAdmin()) return showMessage("Admin access required.")
        // After a reason is entered there are three paths: a negative id with a stored receipt
        // cancels the local sale, offline queues the void, and online calls the server.
        promptAdminReason("Void purchase", "Enter void reason") { reason ->
            val localReceipt = offlineStore.findReceipt(receipt.sale_id)
            // A negative id with a stored receipt is treated as a local sale, which is cancelled
            // directly.
            if (receipt.sale_id < 0 && localReceipt != null) {
                handlePendingLocalSaleCancellation(localReceipt, reason, isDelete = false)
                return@promptAdminReason
            }
            // Offline, the void is queued and applied to the cached receipt at once.
            if (!NetworkUtils.isOnline(requireContext())) {
                queueSaleStatusChange(receipt.sale_id, reason, isDelete = false)
                return@promptAdminReason
            }
            ApiClient.service.voidSale(sessionManager.getUserId(), receipt.sale_id, reason).enqueue(object : Callback<BasicResponse> {
                override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                    val body = response.body()
                    // On success, products reload from the server, and the cached receipt becomes
                    // voided, with its stock restored if it was active.
                    if (response.isSuccessful && body?.success == true) {
                        showMessage(body.message.ifBlank { "Receipt voided." })
                        loadItems()
                        applyLocalReceiptStatus(receipt.sale_id, "voided", reason)
                    } else showMessage(apiErrorMessage(response, "Void failed"))
                }

                // A network failure queues the void as if offline.
                override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                    queueSaleStatusChange(receipt.sale_id, reason, isDelete = false)
                    showMessage(t.message ?: "Saved offline. Void will sync automatically.")
                }
            })
        }
    }

    private fun deleteReceipt(receipt: ReceiptSummary) {
        if (!sessionManager.isAdmin()) return showMessage("Admin access required.")
        // Same three paths as voidReceipt, with the "deleted" status and the delete endpoint.
        promptAdminReason("Delete purchase", "Enter delete reason") { reason ->
            val localReceipt = offlineStore.findReceipt(receipt.sale_id)
            if (receipt.sale_id < 0 && localReceipt != null) {
                handlePendingLocalSaleCancellation(localReceipt, reason, isDelete = true)
                return@promptAdminReason
            }
            if (!NetworkUtils.isOnline(requireContext())) {
                queueSaleStatusChange(receipt.sale_id, reason, isDelete = true)
                return@promptAdminReason
            }
            ApiClient.service.deleteSale(sessionManager.getUserId(), receipt.sale_id, reason).enqueue(object : Callback<BasicResponse> {
                override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                    val body = response.body()
                    if (response.isSuccessful && body?.success == true) {
                        showMessage(body.message.ifBlank { "Receipt deleted." })
                        loadItems()
                        applyLocalReceiptStatus(receipt.sale_id, "deleted", reason)
                    } else showMessage(apiErrorMessage(response, "Delete failed"))
                }

                // A failed delete request is queued like an offline delete.
                override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                    queueSaleStatusChange(receipt.sale_id, reason, isDelete = true)
                    showMessage(t.message ?: "Saved offline. Delete will sync automatically.")
                }
            })
        }
    }

    private fun handlePendingLocalSaleCancellation(localReceipt: SaleReceipt, reason: String, isDelete: Boolean) {
        // Stock is restored without checking the current status, unlike applyLocalReceiptStatus.
        restoreReceiptStock(localReceipt)
        // The queued checkout for this local id is removed, so the sale is never sent.
        offlineStore.removePendingCheckout(localReceipt.sale_id)
        val newStatus = if (isDelete) "deleted" else "voided"
        offlineStore.addOrReplaceReceipt(
            localReceipt.copy(
                sale_status = newStatus,
                status_reason = reason
            )
        )
        offlineStore.addLocalLog(
            sessionManager,
            if (isDelete) "OFFLINE_DELETE_SALE" else "OFFLINE_VOID_SALE",
            "${localReceipt.receipt_no} $newStatus"
        )
        // Results are re-rendered from the cache using the current search inputs, so the new
        // status shows.
        val receiptNo = _binding?.etReceiptSearchNumber?.text?.toString()?.trim().orEmpty()
        val saleDate = _binding?.etReceiptSearchDate?.text?.toString()?.trim().orEmpty()
        renderReceiptResultsSafely(safeOfflineReceiptSearch(receiptNo, saleDate))
        showMessage("Saved offline. It will sync automatically.")
    }

    internal fun queueSaleStatusChange(saleId: Int, reason: String, isDelete: Boolean) {
        val statusLabel = if (isDelete) "deleted" else "voided"
        // The cached receipt is updated first, so the change shows before the queued action is
        // sent.
        applyLocalReceiptStatus(saleId, statusLabel, reason)
        offlineStore.enqueue(
            PendingAction(
                type = if (isDelete) "DELETE_SALE" else "VOID_SALE",
                payload = gson.toJson(PendingSaleActionPayload(saleId = saleId, reason = reason))
            )
        )
        offlineStore.addLocalLog(sessionManager, if (isDelete) "OFFLINE_DELETE_SALE" else "OFFLINE_VOID_SALE", "Sale $saleId $statusLabel")
        showMessage("Saved offline. It will sync automatically.")
    }

    internal fun applyLocalReceiptStatus(saleId: Int, newStatus: String, reason: String) {
        // Does nothing when the receipt is not cached.
        val target = offlineStore.findReceipt(saleId) ?: return
        // Stock is restored only while the receipt is still active, so a second void or delete
        // does not add the stock back twice.
        if (target.sale_status.equals("active", true)) restoreReceiptStock(target)
        // The receipt is stored again with its new status and reason.
        offlineStore.addOrReplaceReceipt(target.copy(sale_status = newStatus, status_reason = reason))
        renderProducts(offlineStore.getItems())
        // The receipt list is re-rendered from the cache with the current search inputs.
        val receiptNo = _binding?.etReceiptSearchNumber?.text?.toString()?.trim().orEmpty()
        val saleDate = _binding?.etReceiptSearchDate?.text?.toString()?.trim().orEmpty()
        renderReceiptResultsSafely(safeOfflineReceiptSearch(receiptNo, saleDate))
    }

    private fun promptAdminReason(title: String, hint: String, onConfirmed: (String) -> Unit) {
        val ctx = context ?: return
        val input = EditText(ctx).apply {
            this.hint = hint
            minLines = 2
        }
        AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage("This action is admin-only and will revert stock and sales totals.")
            .setView(input)
            .setPositiveButton("Confirm") { _, _ ->
                val reason = input.text?.toString()?.trim().orEmpty()
                // A blank reason shows a message and the action callback is not run.
                if (reason.isBlank()) return@setPositiveButton showMessage("Reason is required.")
                onConfirmed(reason)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun loadReceipt(saleId: Int, onLoaded: (SaleReceipt) -> Unit) {
        // The cached copy is read before any network call, so both the offline path and the
        // failure paths can fall back to it.
        val cached = offlineStore.findReceipt(saleId)?.let { sanitizeSaleReceipt(it) }
        val ctx = context ?: return
        // Offline, onLoaded runs only if a cached copy exists.
        if (!NetworkUtils.isOnline(ctx)) {
            if (cached != null) onLoaded(cached)
            else showMessage("Receipt not available offline yet")
            return
        }
        ApiClient.service.getReceiptDetail(sessionManager.getUserId(), saleId).enqueue(object : Callback<ReceiptDetailResponse> {
            override fun onResponse(call: Call<ReceiptDetailResponse>, response: Response<ReceiptDetailResponse>) {
                // Stops when the fragment has been detached.
                if (!isAdded) return
                val body = response.body()
                // A successful detail is sanitized and cached, so later offline opens show its
                // items.
                if (response.isSuccessful && body?.success == true && body.data != null) {
                    val safeBody = sanitizeSaleReceipt(body.data)
                    offlineStore.addOrReplaceReceipt(safeBody)
                    onLoaded(safeBody)
                }
                else if (cached != null) { onLoaded(cached); showMessage(body?.message ?: "Showing cached receipt") }
                else showMessage(body?.message ?: "Receipt not found")
            }

            // A network failure falls back to the cache the same way.
            override fun onFailure(call: Call<ReceiptDetailResponse>, t: Throwable) {
                if (!isAdded) return
                if (cached != null) { onLoaded(cached); showMessage("Offline mode: showing cached receipt") }
                else showMessage(t.message ?: "Unable to load receipt")
            }
        })
    }

    internal fun showMessage(message: String) {
        // Does nothing when the view is gone, so callers need no view check.
        _binding?.let { Snackbar.make(it.root, message, Snackbar.LENGTH_LONG).show() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super, so later callbacks see a null binding and return early.
        _binding = null
    }
}

/**
 * The checkout dialog's Confirm handler, reached through PosFragmentDialogClickListener.
 */
internal fun onDialogClick(etPayment: EditText, total: Double, fragment: PosFragment, etNotes: EditText, dialog: DialogInterface, which: Int) {
    // Text that is not a number becomes 0.0.
    val payment = etPayment.text.toString().trim().toDoubleOrNull() ?: 0.0
    // Example: a total of 150.0 with 100 entered is refused; entering 150 or more goes on.
    if (payment < total) { fragment.showMessage("Payment must be at least the total amount."); return }
    val notes = etNotes.text.toString().trim()
    // Offline, the cart becomes a local sale with queued sync, and no request is sent.
    if (!NetworkUtils.isOnline(fragment.requireContext())) { fragment.performOfflineCheckout(payment, notes); return }
    // The cart is sent as a JSON array of objects with item_id, quantity and price, one per cart
    // line.
    val payload = fragment.gson.toJson(fragment.cart.map { mapOf("item_id" to it.itemId, "quantity" to it.quantity, "price" to it.price) })
    // CheckoutCallback receives the fragment, payment and notes to handle the server's reply.
    ApiClient.service.checkoutSale(fragment.sessionManager.getUserId(), payload, payment, notes).enqueue(CheckoutCallback(fragment, payment, notes))
}

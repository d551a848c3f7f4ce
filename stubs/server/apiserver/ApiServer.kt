// Stand-in for the app's PHP JSON API (".../yk_pos_api/"), which cannot be had here: a small
// working replacement that serves what ApiService declares and the app calls, over an in-memory
// store seeded from stubs/server/seed.json. It binds 127.0.0.1 only. Refusals answer
// success=false with a message and a 4xx status.
package apiserver

import com.fenrotor.inventory.network.models.ActivityLog
import com.fenrotor.inventory.network.models.CurrencySettings
import com.fenrotor.inventory.network.models.CustomReportData
import com.fenrotor.inventory.network.models.CustomReportRow
import com.fenrotor.inventory.network.models.CustomReportSummary
import com.fenrotor.inventory.network.models.DashboardSummary
import com.fenrotor.inventory.network.models.Item
import com.fenrotor.inventory.network.models.ReceiptSummary
import com.fenrotor.inventory.network.models.SaleLine
import com.fenrotor.inventory.network.models.SaleReceipt
import com.fenrotor.inventory.network.models.UpdateInfo
import com.fenrotor.inventory.network.models.User
import com.fenrotor.inventory.network.models.VoidRequest
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ApiServer(private val seedFile: File = File("stubs/server/seed.json")) {
    private class Refusal(val status: Int, message: String) : Exception(message)

    private class SeedUser(val id: Int, val full_name: String, val username: String, val password: String, val role: String, val created_at: String?)
    private class Seed(val users: List<SeedUser>, val items: List<Item>, val currency: CurrencySettings, val latest_update: UpdateInfo)

    private val gson = Gson()
    private var http: HttpServer? = null

    private val users = mutableListOf<User>()
    private val passwords = mutableMapOf<Int, String>()
    private val items = mutableListOf<Item>()
    private val sales = mutableListOf<SaleReceipt>()
    private val voidRequests = mutableListOf<VoidRequest>()
    private val logs = mutableListOf<ActivityLog>()
    private lateinit var currency: CurrencySettings
    private lateinit var latestUpdate: UpdateInfo
    private var nextId = mutableMapOf<String, Int>()

    init {
        reset()
    }

    /** Drops every change and loads the seed again. */
    @Synchronized
    fun reset() {
        val seed = gson.fromJson(seedFile.readText(), Seed::class.java)
        users.clear(); passwords.clear(); items.clear(); sales.clear(); voidRequests.clear(); logs.clear()
        seed.users.forEach {
            users += User(it.id, it.full_name, it.username, it.role, it.created_at)
            passwords[it.id] = it.password
        }
        items += seed.items
        currency = seed.currency
        latestUpdate = seed.latest_update
        nextId = mutableMapOf("user" to (users.maxOfOrNull { it.id } ?: 0) + 1, "item" to (items.maxOfOrNull { it.id } ?: 0) + 1)
    }

    /** Starts serving on 127.0.0.1 and returns the base URL the app is pointed at. */
    fun start(port: Int = 0): String {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/yk_pos_api/") { exchange -> handle(exchange) }
        server.start()
        http = server
        return "http://127.0.0.1:${server.address.port}/yk_pos_api/"
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun handle(exchange: HttpExchange) {
        val params = parse(exchange.requestURI.rawQuery) + parse(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        val path = exchange.requestURI.path.removePrefix("/yk_pos_api/")
        val (status, answer) = try {
            200 to synchronized(this) { route(path, params) }
        } catch (refusal: Refusal) {
            refusal.status to mapOf("success" to false, "message" to refusal.message)
        }
        val bytes = gson.toJson(answer).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun parse(encoded: String?): Map<String, String> =
        encoded.orEmpty().split("&").filter { it.isNotEmpty() }.associate { pair ->
            val parts = pair.split("=", limit = 2)
            URLDecoder.decode(parts[0], "UTF-8") to URLDecoder.decode(parts.getOrElse(1) { "" }, "UTF-8")
        }

    private fun route(path: String, p: Map<String, String>): Map<String, Any?> = when (path) {
        "login.php" -> login(p)
        "users/list.php" -> { actor(p, "user_id"); ok(data = users.sortedBy { it.full_name.lowercase() }) }
        "users/create.php" -> saveUser(p, null)
        "users/update.php" -> saveUser(p, findUser(p.int("user_id")))
        "users/delete.php" -> deleteUser(p)
        "items/list.php" -> ok(data = items.sortedBy { it.name.lowercase() })
        "items/create.php" -> saveItem(p, null)
        "items/update.php" -> saveItem(p, findItem(p.int("item_id")))
        "items/adjust_quantity.php" -> adjustQuantity(p)
        "items/delete.php" -> deleteItem(p)
        "pos/checkout.php" -> checkout(p)
        "receipts/search.php" -> searchReceipts(p)
        "receipts/detail.php" -> { actor(p, "user_id"); ok(data = findSale(p.int("sale_id"))) }
        "receipts/reprint.php" -> reprint(p)
        "receipts/void.php" -> closeSale(p, "voided")
        "receipts/delete.php" -> closeSale(p, "deleted")
        "receipts/request_void.php" -> requestVoid(p)
        "receipts/void_requests.php" -> {
            admin(p, "user_id")
            val status = p["status"].orEmpty().ifBlank { "pending" }
            ok(data = voidRequests.filter { it.request_status == status }.sortedByDescending { it.request_id })
        }
        "receipts/process_void_request.php" -> processVoidRequest(p)
        "logs/list.php" -> { actor(p, "user_id"); ok(data = logs.sortedByDescending { it.id }) }
        "settings/currency.php" -> ok(data = currency)
        "settings/update_currency.php" -> updateCurrency(p)
        "dashboard/summary.php" -> { actor(p, "user_id"); ok(data = summary()) }
        "dashboard/custom_report.php" -> { actor(p, "user_id"); ok(data = customReport(p)) }
        "updates/latest.php" -> ok(data = latestUpdate)
        else -> throw Refusal(404, "Unknown endpoint $path")
    }

    private fun ok(message: String = "", data: Any? = null, vararg extra: Pair<String, Any?>): Map<String, Any?> =
        mapOf("success" to true, "message" to message, "data" to data) + extra

    private fun Map<String, String>.text(name: String) = this[name].orEmpty().trim()
    private fun Map<String, String>.required(name: String, label: String) = text(name).ifBlank { throw Refusal(400, "$label is required.") }
    private fun Map<String, String>.int(name: String) = text(name).toIntOrNull() ?: throw Refusal(400, "$name is required.")
    private fun Map<String, String>.number(name: String) = text(name).toDoubleOrNull() ?: 0.0

    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    private fun next(kind: String): Int = nextId.getOrDefault(kind, 1).also { nextId[kind] = it + 1 }

    private fun actor(p: Map<String, String>, key: String): User =
        users.firstOrNull { it.id == p.text(key).toIntOrNull() } ?: throw Refusal(401, "Unknown user.")

    private fun editor(p: Map<String, String>): User =
        actor(p, "user_id").also { if (it.role.equals("viewer", true)) throw Refusal(403, "Viewer role is read-only.") }

    private fun admin(p: Map<String, String>, key: String = "admin_user_id"): User =
        actor(p, key).also { if (!it.role.equals("admin", true)) throw Refusal(403, "Admin access required.") }

    private fun log(user: User, action: String, details: String) {
        logs += ActivityLog(next("log"), user.full_name, user.role, action, details, now())
    }

    private fun findUser(id: Int) = users.firstOrNull { it.id == id } ?: throw Refusal(404, "User not found.")
    private fun findItem(id: Int) = items.firstOrNull { it.id == id } ?: throw Refusal(404, "Item not found.")
    private fun findSale(id: Int) = sales.firstOrNull { it.sale_id == id } ?: throw Refusal(404, "Receipt not found.")

    private fun login(p: Map<String, String>): Map<String, Any?> {
        val username = p.text("username")
        val password = p["password"].orEmpty()
        if (username.isBlank() || password.isBlank()) throw Refusal(400, "Username and password are required.")
        val user = users.firstOrNull { it.username.equals(username, true) }
        if (user == null || passwords[user.id] != password) throw Refusal(401, "Invalid username or password.")
        return ok("Welcome, ${user.full_name}.", null, "user" to user)
    }

    private fun saveUser(p: Map<String, String>, existing: User?): Map<String, Any?> {
        val admin = admin(p)
        val fullName = p.required("full_name", "Full name")
        val username = p.required("username", "Username")
        val password = p["password"].orEmpty()
        val role = p.text("role").lowercase()
        if (role !in setOf("admin", "cashier", "viewer")) throw Refusal(400, "Role must be admin, cashier or viewer.")
        if (users.any { it.username.equals(username, true) && it.id != existing?.id }) throw Refusal(409, "Username already exists.")
        if (existing == null) {
            if (password.isBlank()) throw Refusal(400, "Password is required.")
            val user = User(next("user"), fullName, username, role, now())
            users += user
            passwords[user.id] = password
            log(admin, "CREATE_USER", "Created user $username")
            return ok("User created.")
        }
        users[users.indexOf(existing)] = existing.copy(full_name = fullName, username = username, role = role)
        // A blank password keeps the old one.
        if (password.isNotBlank()) passwords[existing.id] = password
        log(admin, "UPDATE_USER", "Updated user $username")
        return ok("User updated.")
    }

    private fun deleteUser(p: Map<String, String>): Map<String, Any?> {
        val admin = admin(p)
        val user = findUser(p.int("user_id"))
        users.remove(user)
        passwords.remove(user.id)
        log(admin, "DELETE_USER", "Deleted user ${user.username}")
        return ok("User deleted.")
    }

    private fun saveItem(p: Map<String, String>, existing: Item?): Map<String, Any?> {
        val user = editor(p)
        val item = Item(
            id = existing?.id ?: 0,
            sku = p.text("sku"),
            barcode = p.text("barcode"),
            item_type = p.text("item_type").ifBlank { "sale" },
            name = p.required("name", "Item name"),
            description = p.text("description"),
            quality = p.text("quality"),
            price = p.number("price"),
            quantity = p.text("quantity").toIntOrNull() ?: 0,
            updated_at = now()
        )
        if (existing == null) {
            items += item.copy(id = next("item"))
            log(user, "CREATE_ITEM", "Created ${item.name}")
            return ok("Item saved.")
        }
        items[items.indexOf(existing)] = item
        log(user, "UPDATE_ITEM", "Updated ${item.name}")
        return ok("Item updated.")
    }

    private fun adjustQuantity(p: Map<String, String>): Map<String, Any?> {
        val user = editor(p)
        val item = findItem(p.int("item_id"))
        val delta = p.int("delta_quantity")
        if (item.quantity + delta < 0) throw Refusal(400, "Stock cannot go below zero.")
        items[items.indexOf(item)] = item.copy(quantity = item.quantity + delta, updated_at = now())
        log(user, "ADJUST_QTY", "${item.name} stock ${if (delta >= 0) "+" else ""}$delta ${p.text("reason")}".trim())
        return ok("Stock updated.")
    }

    private fun deleteItem(p: Map<String, String>): Map<String, Any?> {
        val user = editor(p)
        val item = findItem(p.int("item_id"))
        items.remove(item)
        log(user, "DELETE_ITEM", "Deleted ${item.name}")
        return ok("Item deleted.")
    }

    private fun checkout(p: Map<String, String>): Map<String, Any?> {
        val user = editor(p)
        val cart = runCatching { gson.fromJson(p.text("cart_json"), JsonArray::class.java) }.getOrNull()
            ?.map { it.asJsonObject } ?: throw Refusal(400, "Invalid cart.")
        if (cart.isEmpty()) throw Refusal(400, "Cart is empty.")
        val lines = cart.map { line ->
            val item = items.firstOrNull { it.id == line.get("item_id")?.asInt } ?: throw Refusal(404, "Item not found.")
            val quantity = line.get("quantity")?.asInt ?: 0
            if (quantity <= 0) throw Refusal(400, "Invalid quantity for ${item.name}.")
            val price = line.get("price")?.asDouble ?: item.price
            SaleLine(item.id, item.sku, item.name, price, quantity, price * quantity)
        }
        lines.groupBy { it.item_id }.forEach { (itemId, same) ->
            val item = findItem(itemId!!)
            if (same.sumOf { it.quantity } > item.quantity) throw Refusal(409, "Only ${item.quantity} stock available for ${item.name}.")
        }
        val total = lines.sumOf { it.line_total }
        val payment = p.number("payment_amount")
        if (payment < total) throw Refusal(400, "Payment must be at least the total amount.")
        lines.forEach { line ->
            val item = findItem(line.item_id!!)
            items[items.indexOf(item)] = item.copy(quantity = item.quantity - line.quantity, updated_at = now())
        }
        val saleId = next("sale")
        val dateTime = now()
        val sale = SaleReceipt(
            saleId, "RCPT-${dateTime.take(10).replace("-", "")}-${"%04d".format(saleId)}", total, payment, payment - total,
            dateTime, user.full_name, "active", null, p.text("notes").ifBlank { null }, lines
        )
        sales += sale
        log(user, "CHECKOUT", "Sale ${sale.receipt_no} total $total")
        return ok("Sale completed. Receipt ${sale.receipt_no}.", null, "sale" to sale)
    }

    private fun pendingRequestFor(saleId: Int) = voidRequests.firstOrNull { it.sale_id == saleId && it.request_status == "pending" }

    private fun searchReceipts(p: Map<String, String>): Map<String, Any?> {
        actor(p, "user_id")
        val receiptNo = p.text("receipt_no")
        val saleDate = p.text("sale_date")
        val found = sales.filter {
            (receiptNo.isBlank() || it.receipt_no.contains(receiptNo, true)) && (saleDate.isBlank() || it.sale_datetime.startsWith(saleDate))
        }.sortedByDescending { it.sale_datetime }.map {
            ReceiptSummary(
                it.sale_id, it.receipt_no, it.total_amount, it.payment_amount, it.change_amount, it.sale_datetime,
                it.cashier_name, it.sale_status, pendingRequestFor(it.sale_id) != null
            )
        }
        return ok(data = found)
    }

    private fun reprint(p: Map<String, String>): Map<String, Any?> {
        val user = actor(p, "user_id")
        val sale = findSale(p.int("sale_id"))
        log(user, "REPRINT", "Reprinted ${sale.receipt_no}")
        return ok("Reprint logged for ${sale.receipt_no}.")
    }

    /** Voids or deletes an active sale and puts its stock back. */
    private fun changeStatus(admin: User, sale: SaleReceipt, status: String, reason: String) {
        if (!sale.sale_status.equals("active", true)) throw Refusal(409, "Only active purchases can be changed.")
        sale.items.forEach { line ->
            val item = items.firstOrNull { it.id == line.item_id } ?: return@forEach
            items[items.indexOf(item)] = item.copy(quantity = item.quantity + line.quantity, updated_at = now())
        }
        sales[sales.indexOf(sale)] = sale.copy(sale_status = status, status_reason = reason)
        log(admin, if (status == "voided") "VOID_SALE" else "DELETE_SALE", "${sale.receipt_no} $status: $reason")
    }

    private fun closeSale(p: Map<String, String>, status: String): Map<String, Any?> {
        val admin = admin(p)
        changeStatus(admin, findSale(p.int("sale_id")), status, p.text("reason"))
        return ok(if (status == "voided") "Receipt voided." else "Receipt deleted.")
    }

    private fun requestVoid(p: Map<String, String>): Map<String, Any?> {
        val user = editor(p)
        val sale = findSale(p.int("sale_id"))
        val reason = p.required("reason", "Reason")
        if (!sale.sale_status.equals("active", true)) throw Refusal(409, "Only active receipts can be requested for void.")
        if (pendingRequestFor(sale.sale_id) != null) throw Refusal(409, "A pending void request already exists for this receipt.")
        voidRequests += VoidRequest(next("request"), sale.sale_id, sale.receipt_no, user.full_name, reason, "pending", null, now(), sale.total_amount)
        log(user, "VOID_REQUEST", "Requested void for ${sale.receipt_no}")
        return ok("Void request sent to admin.")
    }

    private fun processVoidRequest(p: Map<String, String>): Map<String, Any?> {
        val admin = admin(p)
        val request = voidRequests.firstOrNull { it.request_id == p.int("request_id") } ?: throw Refusal(404, "Void request not found.")
        if (request.request_status != "pending") throw Refusal(409, "Void request was already processed.")
        val note = p.text("admin_note").ifBlank { null }
        val approved = when (p.text("action")) {
            "approve" -> true
            "reject" -> false
            else -> throw Refusal(400, "Action must be approve or reject.")
        }
        if (approved) changeStatus(admin, findSale(request.sale_id), "voided", note ?: request.request_reason)
        voidRequests[voidRequests.indexOf(request)] = request.copy(request_status = if (approved) "approved" else "rejected", admin_note = note)
        log(admin, if (approved) "APPROVE_VOID_REQUEST" else "REJECT_VOID_REQUEST", "${request.receipt_no}${note?.let { ": $it" } ?: ""}")
        return ok(if (approved) "Void request approved. Sale voided." else "Void request rejected.")
    }

    private fun updateCurrency(p: Map<String, String>): Map<String, Any?> {
        val admin = admin(p)
        currency = CurrencySettings(
            p.required("currency_symbol", "Currency symbol"),
            p.required("currency_code", "Currency code").uppercase(),
            p.required("currency_name", "Currency name"),
            now()
        )
        log(admin, "UPDATE_CURRENCY", "Changed currency to ${currency.currency_code}")
        return ok("Currency updated.")
    }

    // The same figures, by the same rules, as the app's OfflineStore computes from its cache.
    private fun summary(): DashboardSummary {
        val active = sales.filter { it.sale_status.equals("active", true) }
        val today = now().take(10)
        return DashboardSummary(
            items.size,
            items.filter { it.isSaleItem() }.sumOf { it.price * it.quantity },
            items.count { it.isSaleItem() && it.quantity <= 5 },
            active.filter { it.sale_datetime.startsWith(today) }.sumOf { it.total_amount },
            active.count { it.sale_datetime.startsWith(today) },
            active.filter { it.sale_datetime.startsWith(today.take(7)) }.sumOf { it.total_amount },
            now(),
            voidRequests.count { it.request_status == "pending" }
        )
    }

    private fun customReport(p: Map<String, String>): CustomReportData {
        val startDate = p.required("start_date", "Start date")
        val endDate = p.required("end_date", "End date")
        val search = p.text("item_name")
        val rows = sales.filter {
            it.sale_status.equals("active", true) && it.sale_datetime.take(10) >= startDate && it.sale_datetime.take(10) <= endDate
        }.flatMap { sale ->
            sale.items.filter { search.isBlank() || it.name.contains(search, true) || it.sku.orEmpty().contains(search, true) }.map {
                CustomReportRow(
                    sale.sale_id, sale.receipt_no, sale.sale_datetime, it.name, it.sku.orEmpty(), it.quantity, it.price,
                    it.line_total, sale.cashier_name, sale.total_amount
                )
            }
        }.sortedByDescending { it.sale_datetime }
        val summary = CustomReportSummary(
            rows.sumOf { it.line_total }, rows.map { it.sale_id }.distinct().size, rows.size, rows.sumOf { it.quantity },
            startDate, endDate, search.ifBlank { null }, now()
        )
        return CustomReportData(summary, rows)
    }
}

/** Runs the server on its own: `[seed file] [port]`, port 8080 by default. */
fun main(args: Array<String>) {
    val server = ApiServer(File(args.getOrElse(0) { "stubs/server/seed.json" }))
    val baseUrl = server.start(args.getOrNull(1)?.toIntOrNull() ?: 8080)
    println("API server at $baseUrl (Ctrl+C stops it)")
    Thread.currentThread().join()
}

/*
 * Declares the server's HTTP endpoints as a Retrofit interface that ApiClient turns into its
 * shared service, with every path resolved against ApiClient's base URL. Each method only builds a
 * Call, so nothing is sent until the caller runs execute or enqueue on it, and a Call can run
 * once. Writes are form-encoded POSTs whose arguments become body fields, while reads are GETs
 * whose arguments become query parameters. The acting user travels as an integer, admin_user_id
 * for administrator actions and user_id otherwise, and a null argument drops its field or
 * parameter from the request.
 */
package com.fenrotor.inventory.network

import com.fenrotor.inventory.network.models.BasicResponse
import com.fenrotor.inventory.network.models.CheckoutResponse
import com.fenrotor.inventory.network.models.CurrencySettingsResponse
import com.fenrotor.inventory.network.models.CustomReportResponse
import com.fenrotor.inventory.network.models.DailySalesResponse
import com.fenrotor.inventory.network.models.DashboardSummaryResponse
import com.fenrotor.inventory.network.models.ItemsResponse
import com.fenrotor.inventory.network.models.LoginResponse
import com.fenrotor.inventory.network.models.LogsResponse
import com.fenrotor.inventory.network.models.ReceiptDetailResponse
import com.fenrotor.inventory.network.models.ReceiptSearchResponse
import com.fenrotor.inventory.network.models.UpdateInfoResponse
import com.fenrotor.inventory.network.models.UsersResponse
import com.fenrotor.inventory.network.models.VoidRequestsResponse

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    /**
     * Username and password go in the form body, which the BASIC logging level set in ApiClient
     * keeps out of the log; the reply is decoded into a LoginResponse.
     */
    @FormUrlEncoded
    @POST("login.php")
    fun login(
        @Field("username") username: String,
        @Field("password") password: String
    ): Call<LoginResponse>

    @GET("items/list.php")
    fun getItems(): Call<ItemsResponse>

    @GET("users/list.php")
    fun getUsers(@Query("user_id") userId: Int): Call<UsersResponse>

    @FormUrlEncoded
    @POST("users/create.php")
    fun createUser(
        @Field("admin_user_id") adminUserId: Int,
        @Field("full_name") fullName: String,
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("role") role: String
    ): Call<BasicResponse>

    /**
     * Every profile field, password included, is non-null, so each update call sends a value for
     * all of them.
     */
    @FormUrlEncoded
    @POST("users/update.php")
    fun updateUser(
        @Field("admin_user_id") adminUserId: Int,
        @Field("user_id") userId: Int,
        @Field("full_name") fullName: String,
        @Field("username") username: String,
        @Field("password") password: String,
        @Field("role") role: String
    ): Call<BasicResponse>

    @FormUrlEncoded
    @POST("users/delete.php")
    fun deleteUser(
        @Field("admin_user_id") adminUserId: Int,
        @Field("user_id") userId: Int
    ): Call<BasicResponse>

    /**
     * Price is sent in its Double text form, so 12.5 becomes "12.5" while 10000000.0 becomes
     * "1.0E7"; quality is a free string, not a number.
     */
    @FormUrlEncoded
    @POST("items/create.php")
    fun createItem(
        @Field("user_id") userId: Int,
        @Field("item_type") itemType: String,
        @Field("sku") sku: String,
        @Field("barcode") barcode: String,
        @Field("name") name: String,
        @Field("description") description: String,
        @Field("quality") quality: String,
        @Field("price") price: Double,
        @Field("quantity") quantity: Int
    ): Call<BasicResponse>

    @FormUrlEncoded
    @POST("items/update.php")
    fun updateItem(
        @Field("user_id") userId: Int,
        @Field("item_id") itemId: Int,
        @Field("item_type") itemType: String,
        @Field("sku") sku: String,
        @Field("barcode") barcode: String,
        @Field("name") name: String,
        @Field("description") description: String,
        @Field("quality") quality: String,
        @Field("price") price: Double,
        @Field("quantity") quantity: Int
    ): Call<BasicResponse>

    /**
     * The quantity change is relative: a delta of -3 is sent as "-3" and names a decrease of
     * three, and a null reason leaves that field out.
     */
    @FormUrlEncoded
    @POST("items/adjust_quantity.php")
    fun adjustQuantity(
        @Field("user_id") userId: Int,
        @Field("item_id") itemId: Int,
        @Field("delta_quantity") deltaQuantity: Int,
        @Field("reason") reason: String?
    ): Call<BasicResponse>

    @FormUrlEncoded
    @POST("items/delete.php")
    fun deleteItem(
        @Field("user_id") userId: Int,
        @Field("item_id") itemId: Int
    ): Call<BasicResponse>

    /**
     * The cart goes as one ready-made JSON string in cart_json, so the caller serializes it; the
     * Gson converter here only decodes the reply, whose sale may be null.
     */
    @FormUrlEncoded
    @POST("pos/checkout.php")
    fun checkoutSale(
        @Field("user_id") userId: Int,
        @Field("cart_json") cartJson: String,
        @Field("payment_amount") paymentAmount: Double,
        @Field("notes") notes: String?
    ): Call<CheckoutResponse>

    /**
     * Either filter may be null: with both null only user_id is sent, and with only sale_date
     * given the receipt_no parameter is left out.
     */
    @GET("receipts/search.php")
    fun searchReceipts(
        @Query("user_id") userId: Int,
        @Query("receipt_no") receiptNo: String?,
        @Query("sale_date") saleDate: String?
    ): Call<ReceiptSearchResponse>

    @GET("receipts/detail.php")
    fun getReceiptDetail(
        @Query("user_id") userId: Int,
        @Query("sale_id") saleId: Int
    ): Call<ReceiptDetailResponse>

    @FormUrlEncoded
    @POST("receipts/reprint.php")
    fun logReceiptReprint(
        @Field("user_id") userId: Int,
        @Field("sale_id") saleId: Int
    ): Call<BasicResponse>

    /**
     * Voiding and deleting a sale both take admin_user_id, a sale id and an optional reason; in
     * this interface the two differ only by path.
     */
    @FormUrlEncoded
    @POST("receipts/void.php")
    fun voidSale(
        @Field("admin_user_id") adminUserId: Int,
        @Field("sale_id") saleId: Int,
        @Field("reason") reason: String?
    ): Call<BasicResponse>

    @FormUrlEncoded
    @POST("receipts/delete.php")
    fun deleteSale(
        @Field("admin_user_id") adminUserId: Int,
        @Field("sale_id") saleId: Int,
        @Field("reason") reason: String?
    ): Call<BasicResponse>

    @FormUrlEncoded
    @POST("receipts/request_void.php")
    fun requestVoidSale(
        @Field("user_id") userId: Int,
        @Field("sale_id") saleId: Int,
        @Field("reason") reason: String?
    ): Call<BasicResponse>

    /**
     * Calling with only userId sends status=pending through the Kotlin default argument; pass
     * another status string to list other requests.
     */
    @GET("receipts/void_requests.php")
    fun getVoidRequests(
        @Query("user_id") userId: Int,
        @Query("status") status: String = "pending"
    ): Call<VoidRequestsResponse>

    @FormUrlEncoded
    @POST("receipts/process_void_request.php")
    fun processVoidRequest(
        @Field("admin_user_id") adminUserId: Int,
        @Field("request_id") requestId: Int,
        @Field("action") action: String,
        @Field("admin_note") adminNote: String?
    ): Call<BasicResponse>

    @GET("logs/list.php")
    fun getLogs(@Query("user_id") userId: Int): Call<LogsResponse>

    @GET("settings/currency.php")
    fun getCurrencySettings(): Call<CurrencySettingsResponse>

    @FormUrlEncoded
    @POST("settings/update_currency.php")
    fun updateCurrencySettings(
        @Field("admin_user_id") adminUserId: Int,
        @Field("currency_symbol") currencySymbol: String,
        @Field("currency_code") currencyCode: String,
        @Field("currency_name") currencyName: String
    ): Call<BasicResponse>

    @GET("dashboard/summary.php")
    fun getDashboardSummary(@Query("user_id") userId: Int): Call<DashboardSummaryResponse>

    @GET("dashboard/daily_sales.php")
    fun getDailySales(@Query("user_id") userId: Int): Call<DailySalesResponse>

    /**
     * Both dates are required query values, while a null itemName drops item_name from the query.
     */
    @GET("dashboard/custom_report.php")
    fun getCustomReport(
        @Query("user_id") userId: Int,
        @Query("start_date") startDate: String,
        @Query("end_date") endDate: String,
        @Query("item_name") itemName: String?
    ): Call<CustomReportResponse>

    /**
     * current_version_code carries the caller's version code as an integer; no other parameter is
     * sent.
     */
    @GET("updates/latest.php")
    fun getLatestUpdate(@Query("current_version_code") currentVersionCode: Int): Call<UpdateInfoResponse>
}

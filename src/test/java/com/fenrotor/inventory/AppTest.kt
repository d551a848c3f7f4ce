package com.fenrotor.inventory

import android.app.Activity
import android.app.Application
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.time.Duration
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import apiserver.ApiServer
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.SaleReceipt
import com.fenrotor.inventory.ui.MainActivity
import com.google.gson.Gson
import com.fenrotor.inventory.util.SessionManager
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Base of the app's tests: one API server replacement for the whole run, the app pointed at it
 * before ApiClient is first used, and its data back at the seed before each test. The device
 * starts offline, as Robolectric's does.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    protected val context: Application get() = RuntimeEnvironment.getApplication()
    protected val server: ApiServer get() = sharedServer

    @Before
    fun resetServer() {
        server.reset()
        // FileProvider keeps each authority's folders for the process; every test has new ones.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    }

    @After
    fun finishRequests() {
        // Answers still under way would otherwise reach the next test's main looper.
        val client = ApiClient::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient
        do {
            idleUntil { client.dispatcher.runningCallsCount() + client.dispatcher.queuedCallsCount() == 0 }
            idle()
        } while (client.dispatcher.runningCallsCount() + client.dispatcher.queuedCallsCount() > 0)
    }

    protected fun signIn(id: Int, fullName: String, username: String, role: String) =
        SessionManager(context).saveUser(id, fullName, username, role)

    protected fun signInAdmin() = signIn(1, "Ada Admin", "admin", "admin")
    protected fun signInCashier() = signIn(2, "Carl Cashier", "cashier", "cashier")
    protected fun signInViewer() = signIn(3, "Vera Viewer", "viewer", "viewer")

    /** Starts MainActivity; its start's answers (the update dialog among them) come before the test's. */
    protected fun openMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { finishRequests() }

    /** Opens MainActivity on one of its tabs, as a tap on the bottom bar does. */
    protected fun openTab(tabId: Int): MainActivity {
        val activity = openMain()
        activity.findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = tabId
        idle()
        return activity
    }

    /** A list's row, scrolled to and laid out with its newest data after a frame. */
    protected fun row(activity: Activity, recyclerId: Int, position: Int): View {
        activity.findViewById<RecyclerView>(recyclerId).scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        return activity.findViewById<RecyclerView>(recyclerId).findViewHolderForAdapterPosition(position)!!.itemView
    }

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Picks an entry of a row's popup menu (edit or delete). */
    protected fun rowAction(activity: Activity, recyclerId: Int, position: Int, actionId: Int) {
        row(activity, recyclerId, position).findViewById<View>(R.id.btnMore).performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(actionId))
        idle()
    }

    /** Presses a button of the newest AlertDialog and lets its click arrive. */
    protected fun press(button: Int = DialogInterface.BUTTON_POSITIVE) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
    }

    /** A cashier's sale on the server, at the seed's prices: item id to quantity. */
    protected fun sell(vararg lines: Pair<Int, Int>): SaleReceipt {
        val prices = mapOf(1 to 15.0, 2 to 18.5, 3 to 9.75)
        val cart = Gson().toJson(lines.map { (id, quantity) -> mapOf("item_id" to id, "quantity" to quantity, "price" to prices[id]) })
        return ApiClient.service.checkoutSale(2, cart, 1000.0, "").execute().body()!!.sale!!
    }

    /** The host's part: the active network offers internet access, or not. */
    protected fun setOnline(online: Boolean) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, as answers from the server arrive on it. */
    protected fun idleUntil(timeoutMs: Long = 30_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // The clock moves on too, so frames are drawn and snackbars take their turns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            if (done()) {
                // The message on screen times out too: one queued behind it is held only weakly
                // and could be collected before it shows.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
                return
            }
            if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting")
            Thread.sleep(5)
        }
    }

    /** Every text the window shows, snackbars included; an empty field shows its [hint]. */
    protected fun screenTexts(activity: Activity): List<String> = screenTexts(activity.window.decorView)

    protected fun screenTexts(root: View): List<String> {
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotEmpty()) texts += view.text.toString()
            else if (view is TextView && !view.hint.isNullOrEmpty()) texts += "[${view.hint}]"
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(root)
        return texts
    }

    companion object {
        private val sharedServer: ApiServer by lazy {
            // Retrofit tells Android by the VM's name and then answers on the main thread, as on a
            // device; under Robolectric the VM is the JVM, so it is told while Retrofit starts.
            val vmName = System.getProperty("java.vm.name")
            System.setProperty("java.vm.name", "Dalvik")
            Class.forName("retrofit2.Platform")
            System.setProperty("java.vm.name", vmName)
            ApiServer().also { System.setProperty("api.base.url", it.start()) }
        }
    }
}

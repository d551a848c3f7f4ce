/*
 * Hosts the signed-in main screen. It builds the toolbar and bottom bar from the session's role,
 * swaps one tab fragment at a time into a single container, keeps the currency settings matched to
 * the server, and starts an offline sync when a network appears. onCreate sets up the managers and
 * menus, opens the first tab, then loads the currency, checks for updates, registers the network
 * callback and tries a sync, in that order. currentTabId is shared by openTab,
 * onRestoreInstanceState and the sync result. Any currency change calls recreate(), so onCreate
 * runs again and every screen is rebuilt.
 */
package com.fenrotor.inventory.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.fenrotor.inventory.BuildConfig
import com.fenrotor.inventory.R
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.BasicResponse
import com.fenrotor.inventory.network.models.CurrencySettingsResponse
import com.fenrotor.inventory.ui.fragments.DashboardFragment
import com.fenrotor.inventory.ui.fragments.ItemsFragment
import com.fenrotor.inventory.ui.fragments.LogsFragment
import com.fenrotor.inventory.ui.fragments.PosFragment
import com.fenrotor.inventory.ui.fragments.UsersFragment
import com.fenrotor.inventory.util.NetworkUtils
import com.fenrotor.inventory.util.OfflineStore
import com.fenrotor.inventory.util.OfflineSyncManager
import com.fenrotor.inventory.util.PendingAction
import com.fenrotor.inventory.util.PendingCurrencyPayload
import com.fenrotor.inventory.util.SessionManager
import com.fenrotor.inventory.util.UpdateManager
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    
    private lateinit var sessionManager: SessionManager
    private lateinit var updateManager: UpdateManager
    private lateinit var offlineStore: OfflineStore
    private lateinit var offlineSyncManager: OfflineSyncManager

    /**
     * -1 means no tab has been opened yet. The sync result then falls back to the dashboard.
     */
    private var currentTabId: Int = -1
    /**
     * Set in triggerSyncIfNeeded and cleared only inside the sync callback, so a second trigger is
     * ignored until that callback runs.
     */
    private var syncInProgress = false
    /**
     * Kept so onDestroy can unregister the same callback instance that was registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sessionManager = SessionManager(this)
        updateManager = UpdateManager(this)
        offlineStore = OfflineStore(this)
        offlineSyncManager = OfflineSyncManager(this)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val bottomNav = findViewById<BottomNavigationView>(R.id.bottomNav)

        val rawRole = sessionManager.getRole()
        // Example: "CASHIER" becomes "Cashier" for the subtitle.
        val prettyRole = rawRole.lowercase().replaceFirstChar { it.uppercase() }
        // Clearing first means inflateMenu starts from an empty menu and does not add items next
        // to ones already present.
        toolbar.menu.clear()
        toolbar.inflateMenu(R.menu.menu_main)
        toolbar.subtitle = "${sessionManager.getFullName()} • $prettyRole"

        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.action_about -> { showAboutDialog(); true }
                R.id.action_currency_settings -> { showCurrencyDialog(); true }
                R.id.action_logout -> {
                    // The session is cleared before LoginActivity starts, and finish() takes this
                    // screen off the back stack so Back cannot return to it.
                    sessionManager.clear()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finish(); true
                }
                else -> false
            }
        }

        // Items are removed from menus that are already built, so restricted roles never see the
        // Users, Logs or currency entries.
        if (!sessionManager.canViewAllTabs()) {
            bottomNav.menu.removeItem(R.id.nav_users)
            bottomNav.menu.removeItem(R.id.nav_logs)
        }
        if (!sessionManager.isAdmin()) {
            toolbar.menu.removeItem(R.id.action_currency_settings)
        }

        bottomNav.setOnItemSelectedListener { item -> openTab(item.itemId) }
        // With a reselect listener set, tapping the current item does not reach the selection
        // listener, so reselecting is a no-op.
        bottomNav.setOnItemReselectedListener { }

        // On a fresh start the dashboard is committed explicitly. After recreation the fragment
        // manager restores the previous fragment, and onRestoreInstanceState records its tab id.
        if (savedInstanceState == null) {
            // The selection listener is already attached, so setting the selected item also goes
            // through openTab.
            bottomNav.selectedItemId = R.id.nav_dashboard
            openTab(R.id.nav_dashboard, forceRefresh = true)
        }

        // Runs on every onCreate, including the one that follows recreate().
        loadCurrencySettings()
        updateManager.autoOpenDownloadedApkIfReady()
        updateManager.checkForUpdates(true, true)
        registerNetworkCallback()
        // Covers actions queued before this launch; later connections are covered by the callback
        // registered just above.
        triggerSyncIfNeeded()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The bottom bar gets its selected tab back only here, after onCreate.
        currentTabId = findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId
    }

    /**
     * Returns true so the bottom bar marks the item as selected. An unknown id shows the dashboard
     * but is still stored as currentTabId.
     */
    private fun openTab(itemId: Int, forceRefresh: Boolean = false): Boolean {
        // The same tab is skipped only when its fragment is visible; forceRefresh always builds a
        // new fragment, which reloads its data.
        if (!forceRefresh && itemId == currentTabId) {
            val current = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            if (current != null && current.isVisible) return true
        }

        val fragment: Fragment = when (itemId) {
            R.id.nav_dashboard -> DashboardFragment()
            R.id.nav_items -> ItemsFragment()
            R.id.nav_pos -> PosFragment()
            R.id.nav_logs -> LogsFragment()
            R.id.nav_users -> UsersFragment()
            else -> DashboardFragment()
        }

        currentTabId = itemId
        // A sync can end while the activity is stopped or after it is destroyed: the rebuild still
        // runs once the state is saved, and is dropped once the activity is destroyed.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .commitAllowingStateLoss()
        return true
    }

    private fun loadCurrencySettings() {
        // These values are read before the request so the response can be compared with what the
        // screens were drawn with.
        val previousSymbol = sessionManager.getCurrencySymbol()
        val previousCode = sessionManager.getCurrencyCode()
        val previousName = sessionManager.getCurrencyName()
        // Offline, the cached settings stay in use and nothing is recreated.
        if (!NetworkUtils.isOnline(this)) return

        ApiClient.service.getCurrencySettings().enqueue(object : Callback<CurrencySettingsResponse> {
            override fun onResponse(
                call: Call<CurrencySettingsResponse>,
                response: Response<CurrencySettingsResponse>
            ) {
                // A missing body or missing data leaves the cached settings unchanged.
                val data = response.body()?.data ?: return
                sessionManager.saveCurrencySettings(
                    data.currency_symbol,
                    data.currency_code,
                    data.currency_name
                )
                val changed = previousSymbol != data.currency_symbol ||
                        previousCode != data.currency_code ||
                        previousName != data.currency_name
                // recreate() calls this method again. The saved values now match the server, so
                // `changed` is false and there is no second recreate. Example: a cached "$" and a
                // server "€" recreate once, then stop.
                if (changed && !isFinishing && !isDestroyed) {
                    recreate()
                }
            }

            // Failures are ignored, and the cached settings remain in use.
            override fun onFailure(call: Call<CurrencySettingsResponse>, t: Throwable) { }
        })
    }

    private fun showCurrencyDialog() {
        // The menu entry is already removed for non-admins; this check also stops any other
        // caller.
        if (!sessionManager.isAdmin()) return
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_currency_settings, null)
        val symbolInput = view.findViewById<EditText>(R.id.etCurrencySymbol)
        val codeInput = view.findViewById<EditText>(R.id.etCurrencyCode)
        val nameInput = view.findViewById<EditText>(R.id.etCurrencyName)

        symbolInput.setText(sessionManager.getCurrencySymbol())
        codeInput.setText(sessionManager.getCurrencyCode())
        nameInput.setText(sessionManager.getCurrencyName())

        AlertDialog.Builder(this)
            .setTitle("Currency Settings")
            .setView(view)
            .setPositiveButton("Save") { _, _ ->
                val symbol = symbolInput.text.toString().trim()
                // Example: " usd " becomes "USD".
                val code = codeInput.text.toString().trim().uppercase()
                val name = nameInput.text.toString().trim()

                // The check runs on the trimmed values, so input made only of spaces counts as
                // blank.
                if (symbol.isBlank() || code.isBlank() || name.isBlank()) {
                    Snackbar.make(findViewById(android.R.id.content), "Currency symbol, code, and name are required.", Snackbar.LENGTH_LONG).show()
                    return@setPositiveButton
                }

                // Offline, the change is applied locally, queued as an UPDATE_CURRENCY action with
                // a JSON payload for OfflineSyncManager, and written to the local log, just as on
                // a network failure below.
                if (!NetworkUtils.isOnline(this)) {
                    sessionManager.saveCurrencySettings(symbol, code, name)
                    offlineStore.enqueue(PendingAction(type = "UPDATE_CURRENCY", payload = Gson().toJson(PendingCurrencyPayload(symbol, code, name))))
                    offlineStore.addLocalLog(sessionManager, "OFFLINE_UPDATE_CURRENCY", "Changed currency to $code")
                    Snackbar.make(findViewById(android.R.id.content), "Saved offline. It will sync automatically.", Snackbar.LENGTH_LONG).show()
                    recreate()
                    return@setPositiveButton
                }

                ApiClient.service.updateCurrencySettings(sessionManager.getUserId(), symbol, code, name)
                    .enqueue(object : Callback<BasicResponse> {
                        override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                            // A failed HTTP status or a body whose success is not true saves
                            // nothing locally and only shows the server message or a fallback.
                            if (!response.isSuccessful || response.body()?.success != true) {
                                Snackbar.make(findViewById(android.R.id.content), response.body()?.message ?: "Unable to update currency", Snackbar.LENGTH_LONG).show()
                                return
                            }
                            // Saved only after the server accepts the change, then recreate()
                            // redraws the screens with the new currency.
                            sessionManager.saveCurrencySettings(symbol, code, name)
                            Snackbar.make(findViewById(android.R.id.content), response.body()?.message ?: "Currency updated", Snackbar.LENGTH_LONG).show()
                            recreate()
                        }

                        // Network failure: keep the change locally and queue it for later sync
                        override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                            sessionManager.saveCurrencySettings(symbol, code, name)
                            offlineStore.enqueue(PendingAction(type = "UPDATE_CURRENCY", payload = Gson().toJson(PendingCurrencyPayload(symbol, code, name))))
                            offlineStore.addLocalLog(sessionManager, "OFFLINE_UPDATE_CURRENCY", "Changed currency to $code")
                            Snackbar.make(findViewById(android.R.id.content), "Saved offline. It will sync automatically.", Snackbar.LENGTH_LONG).show()
                            recreate()
                        }
                    })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showAboutDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_about, null)
        view.findViewById<TextView>(R.id.tvAppName).text = getString(R.string.app_name)
        view.findViewById<TextView>(R.id.tvVersion).text = "Version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})"
        view.findViewById<TextView>(R.id.tvDeveloper).text = "Developed by Sample Studio"

        AlertDialog.Builder(this)
            .setTitle("About")
            .setView(view)
            .setPositiveButton("OK", null)
            .show()
    }


    private fun registerNetworkCallback() {
        // If the connectivity service is missing, no callback is registered and sync runs only
        // from onCreate.
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        // A default request with no extra requirements, so onAvailable fires as networks come up.
        val request = NetworkRequest.Builder().build()
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks arrive off the main thread. runOnUiThread keeps syncInProgress
                // and the Snackbar and fragment work on the UI thread.
                runOnUiThread { triggerSyncIfNeeded() }
            }
        }
        networkCallback = callback
        // A registration error is swallowed, and the activity goes on without automatic sync on
        // reconnect.
        try { connectivityManager.registerNetworkCallback(request, callback) } catch (_: Exception) { }
    }

    private fun triggerSyncIfNeeded() {
        // A sync starts only when none is running, the device is online and OfflineStore holds
        // queued actions.
        if (syncInProgress || !NetworkUtils.isOnline(this) || !offlineStore.hasPendingActions()) return
        syncInProgress = true
        offlineSyncManager.syncPendingActions { syncedCount, message ->
            syncInProgress = false
            // When at least one action synced, the current tab (or the dashboard if none was
            // opened) is rebuilt with forceRefresh so it shows the server's data. With nothing
            // synced, only a non-blank message is shown.
            if (syncedCount > 0) {
                Snackbar.make(findViewById(android.R.id.content), "Successfully sync.", Snackbar.LENGTH_LONG).show()
                openTab(if (currentTabId == -1) R.id.nav_dashboard else currentTabId, forceRefresh = true)
            } else if (!message.isNullOrBlank()) {
                Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Unregisters the exact callback stored earlier, ignoring errors, and then lets UpdateManager
     * release its own resources.
     */
    override fun onDestroy() {
        super.onDestroy()
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val callback = networkCallback
        if (connectivityManager != null && callback != null) {
            try { connectivityManager.unregisterNetworkCallback(callback) } catch (_: Exception) { }
        }
        updateManager.cleanup()
    }
}

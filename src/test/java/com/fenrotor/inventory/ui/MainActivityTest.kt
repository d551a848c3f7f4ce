/*
 * Covers MainActivity's role-dependent toolbar and tabs, its menu actions, and the currency
 * settings flow. The menu() extension runs a toolbar item by id. saveCurrency() uses it to open
 * the currency dialog, fill the three fields and press the positive button. Online, a saved
 * currency must reach the server and the session. Offline, it must land in the session and be
 * queued in OfflineStore while the server keeps its value. A blank field must be refused, with
 * nothing stored or queued.
 */
package com.fenrotor.inventory.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.fenrotor.inventory.AppTest
import com.fenrotor.inventory.R
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.ui.fragments.DashboardFragment
import com.fenrotor.inventory.util.OfflineStore
import com.fenrotor.inventory.util.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class MainActivityTest : AppTest() {
    /**
     * performIdentifierAction runs the item's action as if it had been chosen, without opening the
     * overflow menu.
     */
    private fun MainActivity.menu(itemId: Int) =
        findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(itemId, 0)

    /**
     * Reads the server's currency synchronously; the !! chain fails the test if the body or its
     * data is null.
     */
    private fun serverCurrencyCode() = ApiClient.service.getCurrencySettings().execute().body()!!.data!!.currency_code

    @Test
    fun theMainScreenFollowsTheRole() {
        signInAdmin()
        val admin = openMain()
        // The subtitle is the full name, a bullet, then the role with a capital letter.
        assertEquals("Ada Admin • Admin", admin.findViewById<MaterialToolbar>(R.id.toolbar).subtitle)
        // An admin gets all five tabs and the currency settings item.
        assertEquals(5, admin.findViewById<BottomNavigationView>(R.id.bottomNav).menu.size())
        assertNotNull(admin.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_currency_settings))

        signInCashier()
        val cashier = openMain()
        val tabs = cashier.findViewById<BottomNavigationView>(R.id.bottomNav).menu
        assertEquals("Carl Cashier • Cashier", cashier.findViewById<MaterialToolbar>(R.id.toolbar).subtitle)
        // A cashier keeps only the first three tabs, in this order; logs and users are gone.
        assertEquals(listOf(R.id.nav_dashboard, R.id.nav_items, R.id.nav_pos), (0 until tabs.size()).map { tabs.getItem(it).itemId })
        assertNull(cashier.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_currency_settings))

        signInViewer()
        val viewer = openMain()
        // A viewer sees all five tabs but, like the cashier, has no currency settings item.
        assertEquals(5, viewer.findViewById<BottomNavigationView>(R.id.bottomNav).menu.size())
        assertNull(viewer.findViewById<MaterialToolbar>(R.id.toolbar).menu.findItem(R.id.action_currency_settings))
    }

    @Test
    fun aRecreatedScreenStillSwitchesTabs() {
        signInCashier()
        // The controller is kept so the same activity can be recreated and then read again through
        // get().
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_items
        idle()
        // Recreated on the Items tab, as a rotation or a currency change does.
        controller.recreate()
        // After recreate(), get() returns the new instance; switching tabs on it must still
        // replace the fragment in the container.
        controller.get().findViewById<BottomNavigationView>(R.id.bottomNav).selectedItemId = R.id.nav_dashboard
        idle()
        assertTrue(controller.get().supportFragmentManager.findFragmentById(R.id.fragmentContainer) is DashboardFragment)
    }

    @Test
    fun logOutReturnsToTheLoginScreen() {
        signInCashier()
        val activity = openMain()
        activity.menu(R.id.action_logout)
        assertFalse(SessionManager(context).isLoggedIn())
        // nextStartedActivity returns the intent the activity most recently started, here the way
        // back to login.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aboutShowsTheAppAndItsVersion() {
        signInCashier()
        openMain().menu(R.id.action_about)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("FenroTor Inventory", dialog.findViewById<TextView>(R.id.tvAppName).text)
        // This version string is fixed in the test, so it must be updated whenever the app's
        // version changes.
        assertEquals("Version: 2.2 (14)", dialog.findViewById<TextView>(R.id.tvVersion).text)
    }

    @Test
    fun theServersCurrencyIsLoadedAtStart() {
        // The server's currency is changed before sign-in, so seeing USD reach the session shows
        // that MainActivity fetched it at start.
        ApiClient.service.updateCurrencySettings(1, "$", "USD", "US Dollar").execute()
        signInCashier()
        setOnline(true)
        openMain()
        idleUntil { SessionManager(context).getCurrencyCode() == "USD" }
        assertEquals("$", SessionManager(context).getCurrencySymbol())
    }

    private fun saveCurrency(activity: MainActivity, symbol: String, code: String, name: String) {
        activity.menu(R.id.action_currency_settings)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.etCurrencySymbol).setText(symbol)
        dialog.findViewById<EditText>(R.id.etCurrencyCode).setText(code)
        dialog.findViewById<EditText>(R.id.etCurrencyName).setText(name)
        // The press goes through getButton, so the dialog's own click handling runs, including its
        // checks on the fields.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun anAdminEditsTheCurrencyOnTheServer() {
        signInAdmin()
        setOnline(true)
        val activity = openMain()
        // The code is given padded and in lower case; waiting for "EUR" on the server shows it is
        // trimmed and upper-cased before it is sent.
        saveCurrency(activity, "€", " eur ", "Euro")
        idleUntil { serverCurrencyCode() == "EUR" }
        idleUntil { SessionManager(context).getCurrencyName() == "Euro" }
    }

    @Test
    fun offlineTheCurrencyIsSavedAndQueued() {
        signInAdmin()
        // No setOnline(true) comes first here, and the test expects the offline path: the session
        // changes at once and no idling is needed.
        saveCurrency(openMain(), "€", "EUR", "Euro")
        assertEquals("EUR", SessionManager(context).getCurrencyCode())
        assertEquals(listOf(OfflineStore.ACTION_UPDATE_CURRENCY), OfflineStore(context).getPendingActions().map { it.type })
        // "PHP" is the server's untouched code, because the queued action has not been sent.
        assertEquals("PHP", serverCurrencyCode())
    }

    @Test
    fun aBlankCurrencyFieldIsRefused() {
        signInAdmin()
        val activity = openMain()
        // A name of a single space counts as blank.
        saveCurrency(activity, "€", "EUR", " ")
        idleUntil { "Currency symbol, code, and name are required." in screenTexts(activity) }
        // The session keeps its earlier "PHP", and the queue stays empty.
        assertEquals("PHP", SessionManager(context).getCurrencyCode())
        assertFalse(OfflineStore(context).hasPendingActions())
    }
}

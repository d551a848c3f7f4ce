/*
 * Checks the users tab and the logs tab through Robolectric. Online it checks against the server
 * read through ApiClient, and offline against OfflineStore and its pending queue. openUsers signs
 * in as admin, sets connectivity, seeds the cached users when offline and waits for rows. fillForm
 * fills the newest user dialog and press confirms it. Positions passed to rowAction follow the
 * name order noted in the file, so each add, rename or delete shifts the indexes a test uses next.
 */
package com.fenrotor.inventory.ui.fragments

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.fenrotor.inventory.AppTest
import com.fenrotor.inventory.R
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.util.OfflineStore
import com.fenrotor.inventory.util.PendingUserPayload
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowAlertDialog

class UsersAndLogsTest : AppTest() {
    private val store get() = OfflineStore(context)

    private fun serverUsers() = ApiClient.service.getUsers(1).execute().body()!!.data

    /**
     * Throws if the list has no adapter yet.
     */
    private fun Activity.rows(recyclerId: Int) = findViewById<RecyclerView>(recyclerId).adapter!!.itemCount

    private fun openUsers(online: Boolean): Activity {
        signInAdmin()
        setOnline(online)
        // Offline, the server's users are copied into the store before the tab opens, so the list
        // has rows to wait for.
        if (!online) store.saveUsers(serverUsers())
        val activity = openTab(R.id.nav_users)
        idleUntil { activity.rows(R.id.recyclerUsers) > 0 }
        return activity
    }

    /** Fills the user form of the newest dialog; null leaves a field as it is. */
    private fun fillForm(fullName: String?, username: String? = null, password: String? = null, roleId: Int? = null) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        fullName?.let { dialog.findViewById<EditText>(R.id.etFullName).setText(it) }
        username?.let { dialog.findViewById<EditText>(R.id.etUsername).setText(it) }
        password?.let { dialog.findViewById<EditText>(R.id.etPassword).setText(it) }
        // roleId is the view id of a role radio button, not a role number.
        roleId?.let { dialog.findViewById<RadioButton>(it).isChecked = true }
    }

    // Users by full name: 0 Ada Admin, 1 Carl Cashier, 2 Vera Viewer.

    @Test
    fun anAdminAddsEditsAndDeletesUsersOnTheServer() {
        val activity = openUsers(online = true)
        assertEquals(3, activity.rows(R.id.recyclerUsers))
        activity.findViewById<View>(R.id.fabAddUser).performClick()
        // Nina is created with the viewer radio, and the server must store her role as viewer.
        fillForm("Nina New", "nina", "nina123", R.id.radioViewer)
        press()
        idleUntil { activity.rows(R.id.recyclerUsers) == 4 }
        assertEquals("viewer", serverUsers().single { it.username == "nina" }.role)

        // A blank password keeps the old one.
        rowAction(activity, R.id.recyclerUsers, 1, R.id.action_edit)
        // Only the full name is set; the login with the old password below shows the blank
        // password left it unchanged.
        fillForm("Carl Counter")
        press()
        idleUntil { serverUsers().any { it.full_name == "Carl Counter" } }
        assertTrue(ApiClient.service.login("cashier", "cashier123").execute().body()!!.success)

        // The rename must reach the cache before a row is picked by position. The order Ada Admin,
        // Carl Counter, Nina New, Vera Viewer then puts the viewer user at row 3.
        idleUntil { store.getUsers().any { it.full_name == "Carl Counter" } }
        rowAction(activity, R.id.recyclerUsers, 3, R.id.action_delete)
        press()
        idleUntil { serverUsers().none { it.username == "viewer" } }
    }

    @Test
    fun aTakenUsernameIsRefused() {
        val activity = openUsers(online = true)
        activity.findViewById<View>(R.id.fabAddUser).performClick()
        // ADMIN differs from the existing admin username only in case, and is still refused,
        // leaving 3 users on the server.
        fillForm("Second Admin", "ADMIN", "x", R.id.radioAdmin)
        press()
        idleUntil { "Username already exists." in screenTexts(activity) }
        assertEquals(3, serverUsers().size)
    }

    @Test
    fun offlineUserChangesAreStoredAndQueued() {
        val activity = openUsers(online = false)
        activity.findViewById<View>(R.id.fabAddUser).performClick()
        fillForm("Nina New", "nina", "nina123", R.id.radioCashier)
        press()
        // The user made offline gets the local id -1.
        assertEquals(-1, store.getUsers().single { it.username == "nina" }.id)

        // Nina (-1) sorts third: her queued create is rewritten, then dropped.
        rowAction(activity, R.id.recyclerUsers, 2, R.id.action_edit)
        fillForm("Nina Newton")
        press()
        val create = store.getPendingActions().single()
        assertEquals("CREATE_USER", create.type)
        assertEquals("Nina Newton", Gson().fromJson(create.payload, PendingUserPayload::class.java).fullName)
        // Deleting a user whose create was never sent removes that create, so nothing is left
        // queued.
        rowAction(activity, R.id.recyclerUsers, 2, R.id.action_delete)
        press()
        assertFalse(store.hasPendingActions())

        // Carl is renamed, then the list reads Ada Admin, Carl Counter, Vera Viewer, so row 2 is
        // Vera. Both changes are queued in that order, and the server still has its 3 users.
        rowAction(activity, R.id.recyclerUsers, 1, R.id.action_edit)
        fillForm("Carl Counter")
        press()
        rowAction(activity, R.id.recyclerUsers, 2, R.id.action_delete)
        press()
        assertEquals(listOf("UPDATE_USER", "DELETE_USER"), store.getPendingActions().map { it.type })
        assertEquals(listOf("Ada Admin", "Carl Counter"), store.getUsers().map { it.full_name })
        assertEquals(3, serverUsers().size)
    }

    @Test
    fun aViewerSeesTheListButCannotChangeIt() {
        signInViewer()
        setOnline(true)
        val activity = openTab(R.id.nav_users)
        idleUntil { activity.rows(R.id.recyclerUsers) == 3 }
        // For a viewer, the add button and each row's more button are gone.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.fabAddUser).visibility)
        val row = activity.findViewById<RecyclerView>(R.id.recyclerUsers).findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals(View.GONE, row.findViewById<View>(R.id.btnMore).visibility)
    }

    @Test
    fun theLogsPageFiveAtATimeAndShowEveryWrite() {
        // Six sales plus one user create make 7 logs in pages of 5: "1-5 of 7" on page 1 / 2, then
        // "6-7" with next disabled; CREATE_USER must appear on the first page.
        repeat(6) { sell(1 to 1) }
        val users = openUsers(online = true)
        users.findViewById<View>(R.id.fabAddUser).performClick()
        fillForm("Nina New", "nina", "nina123", R.id.radioCashier)
        press()
        idleUntil { users.rows(R.id.recyclerUsers) == 4 }

        val logs = openTab(R.id.nav_logs)
        idleUntil { logs.text(R.id.tvLogsCount) == "Showing 1-5 of 7 logs" }
        assertTrue("CREATE_USER" in screenTexts(logs))
        assertEquals("Page 1 / 2", logs.text(R.id.tvLogsPage))
        logs.findViewById<View>(R.id.btnLogsNext).performClick()
        // The page changes as soon as next is clicked, with no wait.
        assertEquals("Showing 6-7 of 7 logs", logs.text(R.id.tvLogsCount))
        assertFalse(logs.findViewById<View>(R.id.btnLogsNext).isEnabled)
    }

    @Test
    fun offlineTheLocalLogIsShown() {
        val users = openUsers(online = false)
        users.findViewById<View>(R.id.fabAddUser).performClick()
        fillForm("Nina New", "nina", "nina123", R.id.radioCashier)
        press()
        // Offline, the logs tab shows the local log, which holds just the one offline create.
        val logs = openTab(R.id.nav_logs)
        assertEquals("Showing 1-1 of 1 logs", logs.text(R.id.tvLogsCount))
        assertTrue("OFFLINE_CREATE_USER" in screenTexts(logs) && "Created nina" in screenTexts(logs))
    }
}

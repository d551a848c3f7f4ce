/*
 * Checks the app's two entry points under Robolectric. The package's launcher intent must resolve
 * to LoginActivity, and the screen it builds must have the username field, the password field and
 * the login button. A signed-in admin must reach every bottom-navigation tab. The launcher test
 * builds the activity from the intent's own class name, so it checks the manifest's launcher entry
 * as well as the layout. The tab test selects each tab in turn and runs the main looper. It then
 * reads the fragment that sits in the shared container.
 */
package com.fenrotor.inventory.ui

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.fenrotor.inventory.AppTest
import com.fenrotor.inventory.R
import com.fenrotor.inventory.ui.fragments.DashboardFragment
import com.fenrotor.inventory.ui.fragments.ItemsFragment
import com.fenrotor.inventory.ui.fragments.LogsFragment
import com.fenrotor.inventory.ui.fragments.PosFragment
import com.fenrotor.inventory.ui.fragments.UsersFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper

class AppStartTest : AppTest() {

    @Test
    fun launcherIntentOpensTheLoginScreen() {
        // getLaunchIntentForPackage reads the launcher entry from the manifest; the !! fails the
        // test at once if the package declares none.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(LoginActivity::class.java.name, launch.component!!.className)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        assertNotNull(activity.findViewById<EditText>(R.id.etUsername))
        assertNotNull(activity.findViewById<EditText>(R.id.etPassword))
        assertNotNull(activity.findViewById<MaterialButton>(R.id.btnLogin))
    }

    @Test
    fun signedInAdminOpensEveryTab() {
        signInAdmin()
        val activity = openMain()
        val bottomNav = activity.findViewById<BottomNavigationView>(R.id.bottomNav)
        val tabs = mapOf<Int, Class<out Fragment>>(
            R.id.nav_dashboard to DashboardFragment::class.java,
            R.id.nav_items to ItemsFragment::class.java,
            R.id.nav_pos to PosFragment::class.java,
            R.id.nav_logs to LogsFragment::class.java,
            R.id.nav_users to UsersFragment::class.java
        )
        tabs.forEach { (tabId, fragmentClass) ->
            bottomNav.selectedItemId = tabId
            // Selecting a tab starts a fragment transaction that has not run yet; without draining
            // the main looper, findFragmentById could still return the previous tab's fragment.
            shadowOf(Looper.getMainLooper()).idle()
            val shown = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)!!
            assertEquals(fragmentClass, shown.javaClass)
            // isVisible requires the fragment to be added and shown, not merely found in the
            // manager.
            assertTrue(shown.isVisible)
        }
    }
}

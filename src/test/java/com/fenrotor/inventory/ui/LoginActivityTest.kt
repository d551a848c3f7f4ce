/*
 * Drives LoginActivity through its form. login() turns the network online, builds the activity,
 * types both credentials and clicks the button; each test then waits on the outcome. A good login
 * must finish the screen, start MainActivity and leave the user's id, full name and role in
 * SessionManager. Blank or wrong input must leave an error on screen, start nothing and store no
 * session. An existing session must send the user straight on.
 */
package com.fenrotor.inventory.ui

import android.widget.EditText
import com.fenrotor.inventory.AppTest
import com.fenrotor.inventory.R
import com.fenrotor.inventory.util.SessionManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class LoginActivityTest : AppTest() {
    private fun login(username: String, password: String): LoginActivity {
        setOnline(true)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.etUsername).setText(username)
        activity.findViewById<EditText>(R.id.etPassword).setText(password)
        activity.findViewById<android.view.View>(R.id.btnLogin).performClick()
        return activity
    }

    @Test
    fun signsInAndOpensTheMainScreen() {
        val activity = login("cashier", "cashier123")
        // The result arrives after the click returns, so the test idles until the activity
        // finishes before reading what it started and what the session holds.
        idleUntil { activity.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        val session = SessionManager(context)
        // Id 2, "Carl Cashier" and "cashier" are the expected values of the cashier account these
        // tests sign in with.
        assertEquals(2, session.getUserId())
        assertEquals("Carl Cashier", session.getFullName())
        assertEquals("cashier", session.getRole())
    }

    @Test
    fun blankFieldsAndAWrongPasswordAreRefused() {
        // Each login() call builds a fresh activity, so the blank and wrong-password checks share
        // no screen state.
        val blank = login("admin", "")
        idleUntil { "Username and password are required." in screenTexts(blank) }

        val wrong = login("admin", "wrong")
        idleUntil { "Invalid username or password." in screenTexts(wrong) }
        assertFalse(wrong.isFinishing)
        // A refused login starts no activity, so the queue of started intents stays empty.
        assertNull(shadowOf(wrong).nextStartedActivity)
        assertFalse(SessionManager(context).isLoggedIn())
    }

    @Test
    fun aStoredSessionSkipsTheLoginForm() {
        signInViewer()
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // No click or idle is needed here: the stored session already makes setup() start
        // MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}

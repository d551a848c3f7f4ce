/*
 * Keeps the signed-in user and currency settings in the private "yk_pos_session" SharedPreferences
 * and derives permission checks from the stored role. Writes use apply, so they show in reads at
 * once while the disk write happens later. clear wipes the user and the currency settings.
 */
package com.fenrotor.inventory.util

import android.content.Context
import android.content.SharedPreferences

class SessionManager(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("yk_pos_session", Context.MODE_PRIVATE)

    fun saveUser(id: Int, fullName: String, username: String, role: String) {
        prefs.edit()
            .putInt("user_id", id)
            .putString("full_name", fullName)
            .putString("username", username)
            .putString("role", role)
            .apply()
    }

    fun saveCurrencySettings(symbol: String, code: String, name: String) {
        prefs.edit()
            .putString("currency_symbol", symbol.ifBlank { "₱" })
            .putString("currency_code", code.ifBlank { "PHP" })
            .putString("currency_name", name.ifBlank { "Philippine Peso" })
            .apply()
    }

    fun clear() = prefs.edit().clear().apply()
    /**
     * Login state depends only on whether the user_id key exists, not on its value.
     */
    fun isLoggedIn(): Boolean = prefs.contains("user_id")
    fun getUserId(): Int = prefs.getInt("user_id", 0)
    fun getFullName(): String = prefs.getString("full_name", "") ?: ""
    fun getUsername(): String = prefs.getString("username", "") ?: ""
    /**
     * A missing role reads as "cashier", so a session saved without a role passes canCheckout.
     */
    fun getRole(): String = prefs.getString("role", "cashier") ?: ""

    private fun normalizedRole(): String {
        // Trimming and lowercasing make " Admin " match "admin".
        return getRole().trim().lowercase()
    }

    fun isAdmin(): Boolean {
        return normalizedRole() in setOf("admin", "superadmin", "super_admin", "system admin", "system_admin")
    }

    fun isViewer(): Boolean {
        return normalizedRole() == "viewer"
    }

    fun isCashier(): Boolean {
        return normalizedRole() == "cashier"
    }

    fun canViewAllTabs(): Boolean {
        return isAdmin() || isViewer()
    }

    fun canEditData(): Boolean {
        return !isViewer()
    }

    fun canCheckout(): Boolean {
        return !isViewer()
    }

    fun canRequestVoid(): Boolean {
        // Results: "cashier" gives true, "admin" false, "viewer" false. Any role that is not admin
        // or viewer, such as "manager", acts like cashier in every check here.
        return canCheckout() && !isAdmin()
    }

    fun canManageUsers(): Boolean {
        return isAdmin()
    }

    fun getCurrencySymbol(): String = prefs.getString("currency_symbol", "₱").orEmpty().ifBlank { "₱" }
    fun getCurrencyCode(): String = prefs.getString("currency_code", "PHP").orEmpty().ifBlank { "PHP" }
    fun getCurrencyName(): String = prefs.getString("currency_name", "Philippine Peso").orEmpty().ifBlank { "Philippine Peso" }
}

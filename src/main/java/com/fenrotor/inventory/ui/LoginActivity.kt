package com.fenrotor.inventory.ui

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.fenrotor.inventory.R
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.LoginResponse
import com.fenrotor.inventory.util.NetworkUtils
import com.fenrotor.inventory.util.SessionManager
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The launcher screen. A stored session goes straight to MainActivity; otherwise the user signs in
 * against the server and the returned user becomes the session.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var sessionManager: SessionManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sessionManager = SessionManager(this)
        if (sessionManager.isLoggedIn()) {
            openMain()
            return
        }
        setContentView(R.layout.activity_login)

        val etUsername = findViewById<EditText>(R.id.etUsername)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin = findViewById<MaterialButton>(R.id.btnLogin)

        btnLogin.setOnClickListener {
            val username = etUsername.text.toString().trim()
            val password = etPassword.text.toString().trim()
            if (username.isBlank() || password.isBlank()) {
                showMessage("Username and password are required.")
                return@setOnClickListener
            }
            if (!NetworkUtils.isOnline(this)) {
                showMessage("Connect to the internet to sign in.")
                return@setOnClickListener
            }
            btnLogin.isEnabled = false
            ApiClient.service.login(username, password).enqueue(object : Callback<LoginResponse> {
                override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                    btnLogin.isEnabled = true
                    val body = response.body()
                    val user = body?.user
                    if (response.isSuccessful && body?.success == true && user != null) {
                        sessionManager.saveUser(user.id, user.full_name, user.username, user.role)
                        openMain()
                    } else {
                        showMessage(body?.message ?: parseErrorMessage(response, "Login failed."))
                    }
                }

                override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                    btnLogin.isEnabled = true
                    showMessage(t.message ?: "Unable to reach the server.")
                }
            })
        }
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    private fun parseErrorMessage(response: Response<*>, fallback: String): String {
        return try {
            val raw = response.errorBody()?.string().orEmpty()
            if (raw.isBlank()) fallback else JSONObject(raw).optString("message", fallback)
        } catch (_: Exception) {
            fallback
        }
    }

    private fun showMessage(message: String) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show()
    }
}

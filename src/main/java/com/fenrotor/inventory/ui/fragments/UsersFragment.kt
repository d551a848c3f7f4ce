/*
 * Shows the user list and lets users with manage rights add, edit and delete users, falling back
 * to a local cache and a queue of pending actions when the device is offline or a request cannot
 * reach the server. onViewCreated builds the session, store and adapter, then loadUsers fetches
 * from the server, caches a successful result and otherwise shows the cached list. Every server
 * write uses a callback from commonWriteCallback, which reloads the list on success and runs a
 * caller-supplied offline fallback when the request fails in transit. Users with negative ids
 * exist only locally, so editing or deleting them changes the pending create instead of calling
 * the server.
 */
package com.fenrotor.inventory.ui.fragments

import android.app.AlertDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.RadioButton
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.fenrotor.inventory.R
import com.fenrotor.inventory.databinding.FragmentUsersBinding
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.BasicResponse
import com.fenrotor.inventory.network.models.User
import com.fenrotor.inventory.network.models.UsersResponse
import com.fenrotor.inventory.ui.adapters.UsersAdapter
import com.fenrotor.inventory.util.NetworkUtils
import com.fenrotor.inventory.util.OfflineStore
import com.fenrotor.inventory.util.PendingAction
import com.fenrotor.inventory.util.PendingUserPayload
import com.fenrotor.inventory.util.SessionManager
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UsersFragment : Fragment() {
    private var _binding: FragmentUsersBinding? = null
    /**
     * Throws if read before onCreateView or after onDestroyView, so asynchronous callbacks read
     * _binding and return early instead.
     */
    private val binding get() = _binding!!

    private lateinit var sessionManager: SessionManager
    private lateinit var offlineStore: OfflineStore
    private lateinit var adapter: UsersAdapter
    private val gson = Gson()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentUsersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        sessionManager = SessionManager(requireContext())
        offlineStore = OfflineStore(requireContext())

        // The permission is read once here, so the adapter keeps this value until the view is
        // recreated; the edit and delete handlers still check the permission again themselves.
        adapter = UsersAdapter(
            mutableListOf(),
            sessionManager.canManageUsers(),
            onEdit = { showEditDialog(it) },
            onDelete = { deleteUser(it) }
        )

        binding.recyclerUsers.adapter = adapter
        binding.swipeRefresh.setOnRefreshListener { loadUsers() }

        binding.fabAddUser.visibility = if (sessionManager.canManageUsers()) View.VISIBLE else View.GONE
        binding.fabAddUser.setOnClickListener { showAddDialog() }

        loadUsers()
    }

    private fun loadUsers() {
        // loadUsers can run from a write callback after the view is gone; in that case it does
        // nothing rather than crash.
        val currentBinding = _binding ?: return
        currentBinding.swipeRefresh.isRefreshing = true

        // Checking connectivity first avoids a network call that would fail anyway; the cached
        // list is shown and the spinner is cleared right away.
        if (!NetworkUtils.isOnline(requireContext())) {
            currentBinding.swipeRefresh.isRefreshing = false
            adapter.updateData(offlineStore.getUsers())
            showMessage("Offline mode: showing cached users")
            return
        }

        ApiClient.service.getUsers(sessionManager.getUserId()).enqueue(object : Callback<UsersResponse> {
            override fun onResponse(call: Call<UsersResponse>, response: Response<UsersResponse>) {
                // The response can arrive after onDestroyView, so the binding is checked again
                // here rather than captured from loadUsers.
                val safeBinding = _binding ?: return
                safeBinding.swipeRefresh.isRefreshing = false
                val body = response.body()

                // Both the HTTP status and the body's success flag must pass; only then is the
                // cache replaced, so an error response never overwrites the cached list.
                if (response.isSuccessful && body?.success == true) {
                    offlineStore.saveUsers(body.data)
                    adapter.updateData(body.data)
                } else {
                    adapter.updateData(offlineStore.getUsers())
                    // Prefers the server's message; if the body is null, as it is for non-2xx
                    // responses, the generic text is shown.
                    showMessage(body?.message ?: "Showing offline users")
                }
            }

            override fun onFailure(call: Call<UsersResponse>, t: Throwable) {
                val safeBinding = _binding ?: return
                safeBinding.swipeRefresh.isRefreshing = false
                adapter.updateData(offlineStore.getUsers())
                showMessage("Offline mode: ${t.message ?: "showing cached users"}")
            }
        })
    }

    private fun showAddDialog() {
        if (!sessionManager.canManageUsers()) {
            showMessage("Admin access required.")
            return
        }

        // Inflated with a null parent because the AlertDialog supplies the container for the form.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_user_form, null)
        val etFullName = dialogView.findViewById<EditText>(R.id.etFullName)
        val etUsername = dialogView.findViewById<EditText>(R.id.etUsername)
        val etPassword = dialogView.findViewById<EditText>(R.id.etPassword)
        val radioAdmin = dialogView.findViewById<RadioButton>(R.id.radioAdmin)
        val radioCashier = dialogView.findViewById<RadioButton>(R.id.radioCashier)
        val radioViewer = dialogView.findViewById<RadioButton>(R.id.radioViewer)
        // A new user defaults to the cashier role unless another radio button is chosen.
        radioCashier.isChecked = true

        // Fields are read and trimmed only when Save is pressed. The online create sends no id, so
        // the local id from nextLocalUserId matters only when the user is stored offline.
        AlertDialog.Builder(requireContext())
            .setTitle("Add User")
            .setView(dialogView)
            .setPositiveButton("Save") { _, _ ->
                val payload = PendingUserPayload(
                    offlineStore.nextLocalUserId(),
                    etFullName.text.toString().trim(),
                    etUsername.text.toString().trim(),
                    etPassword.text.toString().trim(),
                    selectedRole(radioAdmin, radioCashier, radioViewer)
                )
                createUser(payload)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showEditDialog(user: User) {
        if (!sessionManager.canManageUsers()) {
            showMessage("Admin access required.")
            return
        }

        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_user_form, null)
        val etFullName = dialogView.findViewById<EditText>(R.id.etFullName)
        val etUsername = dialogView.findViewById<EditText>(R.id.etUsername)
        val etPassword = dialogView.findViewById<EditText>(R.id.etPassword)
        val radioAdmin = dialogView.findViewById<RadioButton>(R.id.radioAdmin)
        val radioCashier = dialogView.findViewById<RadioButton>(R.id.radioCashier)
        val radioViewer = dialogView.findViewById<RadioButton>(R.id.radioViewer)

        etFullName.setText(user.full_name)
        etUsername.setText(user.username)
        // Roles compare case-insensitively, so "Admin" checks radioAdmin; a role matching none
        // leaves all three unchecked, and selectedRole then returns "cashier".
        radioAdmin.isChecked = user.role.equals("admin", true)
        radioCashier.isChecked = user.role.equals("cashier", true)
        radioViewer.isChecked = user.role.equals("viewer", true)

        // Update takes one of three paths: a local-only user is changed in the store, an offline
        // device queues an update, and otherwise the server is called with an offline fallback.
        AlertDialog.Builder(requireContext())
            .setTitle("Edit User")
            .setView(dialogView)
            .setPositiveButton("Update") { _, _ ->
                val payload = PendingUserPayload(
                    user.id,
                    etFullName.text.toString().trim(),
                    etUsername.text.toString().trim(),
                    etPassword.text.toString().trim(),
                    selectedRole(radioAdmin, radioCashier, radioViewer)
                )

                // Negative ids belong to users created offline and not yet synced
                if (user.id < 0) {
                    // The pending create is rewritten in place, so no UPDATE_USER is queued for an
                    // id the server has never seen.
                    offlineStore.upsertUser(toUser(payload))
                    offlineStore.updatePendingCreatedUser(user.id, payload)
                    offlineStore.addLocalLog(sessionManager, "OFFLINE_UPDATE_USER", "Updated ${payload.username}")
                    adapter.updateData(offlineStore.getUsers())
                    showMessage("Saved offline. It will sync automatically.")
                    return@setPositiveButton
                }

                if (!NetworkUtils.isOnline(requireContext())) {
                    updateUserOffline(payload)
                    return@setPositiveButton
                }

                // An empty password field is sent as an empty string. Only a transport failure
                // queues the update offline; a server rejection just shows its message.
                ApiClient.service.updateUser(
                    sessionManager.getUserId(),
                    user.id,
                    payload.fullName,
                    payload.username,
                    payload.password,
                    payload.role
                ).enqueue(commonWriteCallback("User updated") { updateUserOffline(payload) })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Creates a user either offline (cache plus queued CREATE_USER) or online, where a transport
     * failure runs the same offline steps.
     */
    private fun createUser(payload: PendingUserPayload) {
        if (!NetworkUtils.isOnline(requireContext())) {
            offlineStore.upsertUser(toUser(payload))
            // Gson serialises the whole payload, including the local id and the password, into the
            // queued action.
            offlineStore.enqueue(PendingAction(type = "CREATE_USER", payload = gson.toJson(payload)))
            offlineStore.addLocalLog(sessionManager, "OFFLINE_CREATE_USER", "Created ${payload.username}")
            adapter.updateData(offlineStore.getUsers())
            showMessage("Saved offline. It will sync automatically.")
            return
        }

        ApiClient.service.createUser(
            sessionManager.getUserId(),
            payload.fullName,
            payload.username,
            payload.password,
            payload.role
        ).enqueue(commonWriteCallback("User saved") {
            offlineStore.upsertUser(toUser(payload))
            offlineStore.enqueue(PendingAction(type = "CREATE_USER", payload = gson.toJson(payload)))
            offlineStore.addLocalLog(sessionManager, "OFFLINE_CREATE_USER", "Created ${payload.username}")
            adapter.updateData(offlineStore.getUsers())
            showMessage("Saved offline. It will sync automatically.")
        })
    }

    /**
     * Shared by the offline branch and the failure fallback of an update, so both leave the cache,
     * queue and log in the same state.
     */
    private fun updateUserOffline(payload: PendingUserPayload) {
        offlineStore.upsertUser(toUser(payload))
        offlineStore.enqueue(PendingAction(type = "UPDATE_USER", payload = gson.toJson(payload)))
        offlineStore.addLocalLog(sessionManager, "OFFLINE_UPDATE_USER", "Updated ${payload.username}")
        adapter.updateData(offlineStore.getUsers())
        showMessage("Saved offline. It will sync automatically.")
    }

    private fun deleteUser(user: User) {
        if (!sessionManager.canManageUsers()) {
            showMessage("Admin access required.")
            return
        }

        // Deletion waits for confirmation and then follows the same three paths as an update.
        AlertDialog.Builder(requireContext())
            .setTitle("Delete User")
            .setMessage("Delete ${user.full_name}?")
            .setPositiveButton("Delete") { _, _ ->
                // Negative ids belong to users created offline and not yet synced
                if (user.id < 0) {
                    // Dropping both the cached entry and its pending create means the server never
                    // hears of this user.
                    offlineStore.removeUser(user.id)
                    offlineStore.removePendingCreatedUser(user.id)
                    offlineStore.addLocalLog(sessionManager, "OFFLINE_DELETE_USER", "Deleted pending ${user.username}")
                    adapter.updateData(offlineStore.getUsers())
                    showMessage("Pending user removed.")
                    return@setPositiveButton
                }

                if (!NetworkUtils.isOnline(requireContext())) {
                    offlineStore.removeUser(user.id)
                    // toPayload sets an empty password; a queued delete carries the user's id,
                    // name, username and role.
                    offlineStore.enqueue(PendingAction(type = "DELETE_USER", payload = gson.toJson(user.toPayload())))
                    offlineStore.addLocalLog(sessionManager, "OFFLINE_DELETE_USER", "Deleted ${user.username}")
                    adapter.updateData(offlineStore.getUsers())
                    showMessage("Deleted offline. It will sync automatically.")
                    return@setPositiveButton
                }

                ApiClient.service.deleteUser(sessionManager.getUserId(), user.id)
                    .enqueue(commonWriteCallback("User deleted") {
                        offlineStore.removeUser(user.id)
                        offlineStore.enqueue(PendingAction(type = "DELETE_USER", payload = gson.toJson(user.toPayload())))
                        offlineStore.addLocalLog(sessionManager, "OFFLINE_DELETE_USER", "Deleted ${user.username}")
                        adapter.updateData(offlineStore.getUsers())
                        showMessage("Deleted offline. It will sync automatically.")
                    })
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Retrofit calls onResponse for any HTTP reply, errors included, and onFailure only when no
     * reply arrives. So the fallback runs only on transport failure, and a write the server
     * rejects is never queued.
     */
    private fun commonWriteCallback(
        defaultMessage: String,
        onOfflineFallback: (() -> Unit)? = null
    ): Callback<BasicResponse> {
        return object : Callback<BasicResponse> {
            override fun onResponse(call: Call<BasicResponse>, response: Response<BasicResponse>) {
                val body = response.body()
                if (response.isSuccessful && body?.success == true) {
                    // A blank server message is replaced by the caller's default text.
                    showMessage(body.message.ifBlank { defaultMessage })
                    loadUsers()
                } else {
                    // For error statuses the body is null, so the message is taken from the raw
                    // error body instead.
                    showMessage(body?.message ?: parseErrorMessage(response, defaultMessage))
                }
            }

            override fun onFailure(call: Call<BasicResponse>, t: Throwable) {
                // invoke() returns Unit, which is never null, so showMessage runs only when no
                // fallback was given.
                onOfflineFallback?.invoke() ?: showMessage(t.message ?: "Request failed")
            }
        }
    }

    /**
     * Reads the error body as JSON, for example {"message":"Username taken"} returns that text. A
     * blank body, a missing key, or a body that is not JSON, which throws, all return the
     * fallback.
     */
    private fun parseErrorMessage(response: Response<*>, fallback: String): String {
        return try {
            val raw = response.errorBody()?.string().orEmpty()
            if (raw.isBlank()) fallback else JSONObject(raw).optString("message", fallback)
        } catch (_: Exception) {
            fallback
        }
    }

    /**
     * Admin is checked first, then viewer; any other state, including nothing checked, gives
     * "cashier".
     */
    private fun selectedRole(radioAdmin: RadioButton, radioCashier: RadioButton, radioViewer: RadioButton): String {
        return when {
            radioAdmin.isChecked -> "admin"
            radioViewer.isChecked -> "viewer"
            else -> "cashier"
        }
    }

    /**
     * User has no password field, so a cached user built from a payload never holds the password.
     */
    private fun toUser(payload: PendingUserPayload): User {
        return User(
            id = payload.userId,
            full_name = payload.fullName,
            username = payload.username,
            role = payload.role
        )
    }

    /**
     * Builds the payload queued for an offline delete, with an empty password.
     */
    private fun User.toPayload(): PendingUserPayload {
        return PendingUserPayload(
            userId = id,
            fullName = full_name,
            username = username,
            password = "",
            role = role
        )
    }

    /**
     * After onDestroyView this does nothing, so late callbacks can call it without a crash.
     */
    private fun showMessage(message: String) {
        _binding?.let { Snackbar.make(it.root, message, Snackbar.LENGTH_LONG).show() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Releases the view hierarchy; callbacks that arrive later see null and return early.
        _binding = null
    }
}

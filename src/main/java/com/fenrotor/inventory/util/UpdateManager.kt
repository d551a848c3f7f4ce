/*
 * Checks a server for a newer build, offers it in a dialog, downloads the APK through
 * DownloadManager, checks that its signature matches the installed app and hands it to the system
 * installer. Control runs from checkForUpdates through showUpdateDialog and downloadApk, then
 * either through the completion receiver or through autoOpenDownloadedApkIfReady into
 * handleDownloadCompletion and installDownloadedApk. The download id and a pending-install flag
 * live in SharedPreferences and are mirrored in downloadId, so an unfinished update can be picked
 * up after the process restarts. The receiver is registered on the application context and stays
 * registered until cleanup is called.
 */
package com.fenrotor.inventory.util

import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import com.fenrotor.inventory.BuildConfig
import com.fenrotor.inventory.network.ApiClient
import com.fenrotor.inventory.network.models.UpdateInfoResponse

import java.io.File

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class UpdateManager(private val context: Context) {

    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences("yk_pos_updater", Context.MODE_PRIVATE)
    /**
     * Restored from preferences so a download started in an earlier process is still recognised;
     * -1 means no download is being tracked.
     */
    private var downloadId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
    /**
     * Keeps registerReceiverIfNeeded from registering twice and lets cleanup skip unregistering
     * when nothing was registered.
     */
    private var receiverRegistered = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            if (intent == null || intent.action != DownloadManager.ACTION_DOWNLOAD_COMPLETE) return
            val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
            // Completions for any other download id are ignored, so only the update this class
            // enqueued can open the installer.
            if (completedId == downloadId) {
                handleDownloadCompletion(completedId, openInstaller = true)
            }
        }
    }

    /**
     * Runs asynchronously through Retrofit; silentWhenCurrent hides the toasts for the "current"
     * and failure cases, and requireUpdate makes any offered update mandatory.
     */
    fun checkForUpdates(
        silentWhenCurrent: Boolean = true,
        requireUpdate: Boolean = false
    ) {
        ApiClient.service.getLatestUpdate(BuildConfig.VERSION_CODE).enqueue(object : Callback<UpdateInfoResponse> {
            override fun onResponse(
                call: Call<UpdateInfoResponse>,
                response: Response<UpdateInfoResponse>
            ) {
                val info = response.body()?.data
                // An HTTP error or a body without data is reported the same way as being up to
                // date.
                if (!response.isSuccessful || info == null) {
                    if (!silentWhenCurrent) {
                        Toast.makeText(context, "App is already up to date.", Toast.LENGTH_LONG).show()
                    }
                    return
                }

                // For example, with an installed versionCode of 41, a server value of 42 shows the
                // dialog, while 41 or lower only shows the toast when not silent.
                if (info.version_code > BuildConfig.VERSION_CODE) {
                    showUpdateDialog(info.version_name, info.notes, info.apk_url, requireUpdate || info.force_update)
                } else if (!silentWhenCurrent) {
                    Toast.makeText(context, "App is already up to date.", Toast.LENGTH_LONG).show()
                }
            }

            // Covers network errors and responses that could not be parsed; the exception message
            // is shown only when not silent.
            override fun onFailure(call: Call<UpdateInfoResponse>, t: Throwable) {
                if (!silentWhenCurrent) {
                    Toast.makeText(context, "Unable to check updates: ${t.message}", Toast.LENGTH_LONG).show()
                }
            }
        })
    }

    /**
     * Resumes an update after a restart, first through the stored download id and otherwise
     * through the pending-install flag.
     */
    fun autoOpenDownloadedApkIfReady() {
        val pendingId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        if (pendingId > 0L) {
            downloadId = pendingId
            val opened = handleDownloadCompletion(pendingId, openInstaller = true, showFailureToast = false)
            // A download still running or paused returns false without clearing the id, so the
            // receiver is registered to open the installer when it completes.
            if (!opened) registerReceiverIfNeeded()
            return
        }
        val apk = apkFile()
        // Only reached when no download id is stored.
        if (prefs.getBoolean(KEY_PENDING_INSTALL, false) && apk.exists()) {
            installDownloadedApk()
        }
    }

    private fun showUpdateDialog(versionName: String, notes: String, apkUrl: String, forced: Boolean) {
        val message = buildString {
            append("A new app version is available.")
            append("\n\nVersion: ")
            append(versionName)
            if (notes.isNotBlank()) {
                append("\n\nWhat's new:\n")
                append(notes)
            }
            // A forced update makes the dialog non-cancelable and leaves out the Later button, so
            // Download & Install is the only button.
            if (forced) {
                append("\n\nThis update is required to continue using the app.")
            }
        }

        val builder = AlertDialog.Builder(context)
            .setTitle("Update Available")
            .setMessage(message)
            .setCancelable(!forced)
            .setPositiveButton("Download & Install") { _, _ ->
                downloadApk(apkUrl)
            }

        if (!forced) {
            builder.setNegativeButton("Later", null)
        }

        builder.show()
    }

    private fun downloadApk(apkUrl: String) {
        val cleanUrl = apkUrl.trim()
        if (cleanUrl.isBlank()) {
            Toast.makeText(context, "APK URL is missing.", Toast.LENGTH_LONG).show()
            return
        }
        val uri = runCatching { Uri.parse(cleanUrl) }.getOrNull()
        if (uri == null || uri.scheme.isNullOrBlank() || (!uri.scheme.equals("http", true) && !uri.scheme.equals("https", true))) {
            Toast.makeText(context, "Invalid APK URL: $cleanUrl", Toast.LENGTH_LONG).show()
            return
        }

        // Checked before downloading because the settings screen opens without waiting for the
        // user's choice; the download starts only on a later call.
        if (!ensureUnknownSourcesAllowed()) {
            Toast.makeText(context, "Allow installs from this app, then reopen the app to continue the update.", Toast.LENGTH_LONG).show()
            return
        }

        val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The destination file name is fixed, so the earlier queue entry and file are removed
        // first; apkFile() later reads exactly that path.
        cleanupPreviousDownload(dm)

        val request = DownloadManager.Request(uri)
            .setTitle("YK POS Inventory Update")
            .setDescription("Downloading update")
            .setMimeType(APK_MIME)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(appContext, Environment.DIRECTORY_DOWNLOADS, APK_FILE_NAME)
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        // Registered before enqueueing so a completion broadcast that arrives quickly is not
        // missed.
        registerReceiverIfNeeded()
        downloadId = dm.enqueue(request)
        // The id is persisted so autoOpenDownloadedApkIfReady can find it after process death; the
        // pending flag starts false until the download succeeds.
        prefs.edit()
            .putLong(KEY_DOWNLOAD_ID, downloadId)
            .putBoolean(KEY_PENDING_INSTALL, false)
            .apply()
        Toast.makeText(context, "Downloading update...", Toast.LENGTH_LONG).show()
    }

    private fun registerReceiverIfNeeded() {
        if (receiverRegistered) return
        val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; older versions use
        // the two-argument overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            appContext.registerReceiver(receiver, filter)
        }
        receiverRegistered = true
    }

    /**
     * Returns true only when the installer was launched, or when the download succeeded and
     * openInstaller is false.
     */
    private fun handleDownloadCompletion(completedId: Long, openInstaller: Boolean, showFailureToast: Boolean = true): Boolean {
        val dm = appContext.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val query = DownloadManager.Query().setFilterById(completedId)
        dm.query(query).use { c ->
            if (!c.moveToFirst()) {
                if (showFailureToast) Toast.makeText(context, "Update download not found.", Toast.LENGTH_LONG).show()
                clearPendingDownload()
                return false
            }

            // Pending and running statuses fall to the else branch and return false while keeping
            // the stored id.
            when (c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // Set before installing so a later call can retry if the install step stops
                    // early.
                    prefs.edit().putBoolean(KEY_PENDING_INSTALL, true).apply()
                    return if (openInstaller) installDownloadedApk() else true
                }
                DownloadManager.STATUS_FAILED -> {
                    val reason = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    if (showFailureToast) Toast.makeText(context, "Update download failed: ${humanReason(reason)}", Toast.LENGTH_LONG).show()
                    clearPendingDownload()
                    return false
                }
                // A paused download keeps its id so the receiver or a later launch can still
                // finish it.
                DownloadManager.STATUS_PAUSED -> {
                    if (showFailureToast) {
                        val reason = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        Toast.makeText(context, "Update download paused: ${humanReason(reason)}", Toast.LENGTH_LONG).show()
                    }
                    return false
                }
                else -> return false
            }
        }
    }

    /**
     * Checks run in order: file present, signature match, install permission, then launching the
     * installer.
     */
    private fun installDownloadedApk(): Boolean {
        val apk = apkFile()
        if (!apk.exists()) {
            Toast.makeText(context, "Downloaded APK not found.", Toast.LENGTH_LONG).show()
            clearPendingDownload()
            return false
        }

        // A file that fails verification is deleted and the pending state cleared, so it is never
        // offered again.
        if (!isSignedLikeInstalledApp(apk)) {
            Toast.makeText(context, "Downloaded update could not be verified.", Toast.LENGTH_LONG).show()
            runCatching { apk.delete() }
            clearPendingDownload()
            return false
        }

        if (!ensureUnknownSourcesAllowed()) {
            // Keeps the pending state so a later autoOpenDownloadedApkIfReady call retries the
            // install.
            prefs.edit().putBoolean(KEY_PENDING_INSTALL, true).apply()
            Toast.makeText(context, "Allow installs from this app, then reopen the app to continue the update.", Toast.LENGTH_LONG).show()
            return false
        }

        // The authority must match a FileProvider declared for this package whose paths cover the
        // external files Downloads directory.
        val apkUri = FileProvider.getUriForFile(appContext, "${appContext.packageName}.provider", apk)
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(apkUri, APK_MIME)
            // Needed because the activity is started from the application context, not an
            // activity.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        return try {
            appContext.startActivity(intent)
            // The download and its flag are forgotten only once the installer has launched, so a
            // later launch does not open it again. On ActivityNotFoundException they stay as they
            // were.
            clearPendingDownload()
            true
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, "No installer found: ${e.message}", Toast.LENGTH_LONG).show()
            false
        }
    }

    @Suppress("DEPRECATION")
    private fun isSignedLikeInstalledApp(apk: File): Boolean = runCatching {
        val pm = appContext.packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
            // The archive must be for this same package before signers are compared.
            if (archive == null || archive.packageName != appContext.packageName) return@runCatching false
            val archiveInfo = archive.signingInfo ?: return@runCatching false
            val installedInfo = pm.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
                ?: return@runCatching false
            // With one signer the full certificate history is used, so a key rotation still
            // matches: installed signer A and a history of A then B contains A.
            val archiveSigners = if (archiveInfo.hasMultipleSigners()) archiveInfo.apkContentsSigners else archiveInfo.signingCertificateHistory
            val installedSigners = installedInfo.apkContentsSigners
            // Every signer of the installed app must appear among the archive's signers; an empty
            // list on either side fails.
            !archiveSigners.isNullOrEmpty() && !installedSigners.isNullOrEmpty() &&
                archiveSigners.toSet().containsAll(installedSigners.toList())
        } else {
            val archive = pm.getPackageArchiveInfo(apk.absolutePath, PackageManager.GET_SIGNATURES)
            if (archive == null || archive.packageName != appContext.packageName) return@runCatching false
            val archiveSigners = archive.signatures
            val installedSigners = pm.getPackageInfo(appContext.packageName, PackageManager.GET_SIGNATURES).signatures
            !archiveSigners.isNullOrEmpty() && !installedSigners.isNullOrEmpty() &&
                archiveSigners.toSet() == installedSigners.toSet()
        }
    }.getOrDefault(false)

    private fun ensureUnknownSourcesAllowed(): Boolean {
        // Below API 26 there is no per-app install permission to check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        if (appContext.packageManager.canRequestPackageInstalls()) return true

        val intent = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${appContext.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // Opens the permission screen and returns false at once; the caller has to retry after the
        // user returns.
        appContext.startActivity(intent)
        return false
    }

    private fun cleanupPreviousDownload(dm: DownloadManager) {
        val oldId = prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        // Removing the old entry is wrapped so an id DownloadManager no longer knows does not
        // throw.
        if (oldId > 0L) {
            runCatching { dm.remove(oldId) }
        }
        val oldFile = apkFile()
        if (oldFile.exists()) runCatching { oldFile.delete() }
        clearPendingDownload()
    }

    private fun apkFile(): File = File(
        appContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
        APK_FILE_NAME
    )

    /**
     * Resets both the in-memory id and the stored keys so the receiver and
     * autoOpenDownloadedApkIfReady stop acting on the old download.
     */
    private fun clearPendingDownload() {
        downloadId = -1L
        prefs.edit()
            .remove(KEY_DOWNLOAD_ID)
            .remove(KEY_PENDING_INSTALL)
            .apply()
    }

    fun cleanup() {
        if (!receiverRegistered) return
        // Wrapped so an unregister that throws still leaves the flag reset.
        runCatching { appContext.unregisterReceiver(receiver) }
        receiverRegistered = false
    }

    /**
     * Maps COLUMN_REASON values for both failed and paused downloads; any other value is shown as
     * its number, for example "code 404".
     */
    private fun humanReason(reason: Int): String = when (reason) {
        DownloadManager.ERROR_CANNOT_RESUME -> "download cannot resume"
        DownloadManager.ERROR_DEVICE_NOT_FOUND -> "storage device not found"
        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "file already exists"
        DownloadManager.ERROR_HTTP_DATA_ERROR -> "network or HTTP data error"
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "insufficient storage space"
        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "too many redirects"
        DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "server returned an unexpected HTTP code"
        DownloadManager.PAUSED_QUEUED_FOR_WIFI -> "queued for Wi‑Fi"
        DownloadManager.PAUSED_WAITING_FOR_NETWORK -> "waiting for network"
        DownloadManager.PAUSED_WAITING_TO_RETRY -> "waiting to retry"
        DownloadManager.ERROR_UNKNOWN -> "unknown error"
        else -> "code $reason"
    }

    companion object {
        /**
         * Shared by the download destination and apkFile(), so both always point at the same file.
         */
        private const val APK_FILE_NAME = "yk_pos_inventory_update.apk"
        private const val APK_MIME = "application/vnd.android.package-archive"
        /**
         * These two keys are always removed together by clearPendingDownload.
         */
        private const val KEY_DOWNLOAD_ID = "download_id"
        private const val KEY_PENDING_INSTALL = "pending_install"
    }
}

package com.fenrotor.inventory.util

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Environment
import androidx.appcompat.app.AlertDialog
import com.fenrotor.inventory.AppTest
import com.fenrotor.inventory.ui.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowToast

class UpdateManagerTest : AppTest() {
    private val apk get() = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "yk_pos_inventory_update.apk")

    /** Starts the app, takes the offered update and lets its download complete with [apkText] as the APK. */
    private fun downloadUpdate(apkText: String) {
        val requestsBefore = shadowOf(context.getSystemService(DownloadManager::class.java)).requestCount
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        assertEquals(requestsBefore + 1, downloads.requestCount)
        val downloadId = context.getSharedPreferences("yk_pos_updater", 0).getLong("download_id", -1)
        val request = downloads.getRequest(downloadId)
        val shadowRequest = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        assertEquals("https://pos-api.example/downloads/inventory-2.3.apk", shadowRequest.uri.toString())

        shadowRequest.status = DownloadManager.STATUS_SUCCESSFUL
        apk.writeText(apkText)
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId))
        idle()
    }

    @Test
    fun aNewerVersionIsDownloadedAndItsSignerCheckedBeforeAnyInstaller() {
        signInCashier()
        setOnline(true)
        // The user allows installs from this app when asked.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // The download completes with a file that is not this app signed by its key.
        downloadUpdate("not an apk")

        assertEquals("Downloaded update could not be verified.", ShadowToast.getTextOfLatestToast())
        assertFalse(apk.exists())
        assertNull(shadowOf(context).nextStartedActivity)
    }

    @Test
    fun aVerifiedUpdateOpensTheInstallerOnce() {
        signInCashier()
        setOnline(true)
        val packages = shadowOf(context.packageManager)
        packages.setCanRequestPackageInstalls(true)
        // The downloaded file is this app, signed by the installed app's key.
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c"))) }
        packages.getInternalMutablePackageInfo(context.packageName).signingInfo = signer
        packages.setPackageArchiveInfo(apk.absolutePath, PackageInfo().apply { packageName = context.packageName; signingInfo = signer })
        // Another download came first, so this one's id is above 0, as on a device.
        context.getSystemService(DownloadManager::class.java).enqueue(DownloadManager.Request(Uri.parse("https://pos-api.example/other.pdf")))
        downloadUpdate("signed apk")

        assertEquals("application/vnd.android.package-archive", shadowOf(context).nextStartedActivity.type)
        // The next launch, once the update is in, does not open the installer again.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(shadowOf(context).nextStartedActivity)
    }
}

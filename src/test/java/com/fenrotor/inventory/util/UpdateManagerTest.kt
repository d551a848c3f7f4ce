package com.fenrotor.inventory.util

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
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
    @Test
    fun aNewerVersionIsDownloadedAndItsSignerCheckedBeforeAnyInstaller() {
        signInCashier()
        setOnline(true)
        // The user allows installs from this app when asked.
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idleUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        val downloads = shadowOf(context.getSystemService(DownloadManager::class.java))
        assertEquals(1, downloads.requestCount)
        val downloadId = context.getSharedPreferences("yk_pos_updater", 0).getLong("download_id", -1)
        val request = downloads.getRequest(downloadId)
        val shadowRequest = Shadow.extract<ShadowDownloadManager.ShadowRequest>(request)
        assertEquals("https://pos-api.example/downloads/inventory-2.3.apk", shadowRequest.uri.toString())

        // The download completes with a file that is not this app signed by its key.
        shadowRequest.status = DownloadManager.STATUS_SUCCESSFUL
        val apk = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "yk_pos_inventory_update.apk")
        apk.writeText("not an apk")
        context.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadId))
        idle()

        assertEquals("Downloaded update could not be verified.", ShadowToast.getTextOfLatestToast())
        assertFalse(apk.exists())
        assertNull(shadowOf(context).nextStartedActivity)
    }
}

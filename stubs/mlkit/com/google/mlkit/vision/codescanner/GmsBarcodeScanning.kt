// Stand-in for ML Kit's code scanner, which drives the device camera: here the "camera" reads
// the code held in the JVM system property "scanner.code" and cancels the scan when none is set.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode

class GmsBarcodeScanner internal constructor(private val options: GmsBarcodeScannerOptions) {
    fun startScan(): Task<Barcode> {
        val code = System.getProperty("scanner.code") ?: return Tasks.forCanceled()
        return Tasks.forResult(Barcode(code))
    }
}

object GmsBarcodeScanning {
    @JvmStatic
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner(options)
}

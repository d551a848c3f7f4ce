/*
 * Wraps the Google Play services ML Kit code scanner for a FragmentActivity. It accepts only QR,
 * Code 128, EAN-13, EAN-8, UPC-A and UPC-E codes, with auto zoom. Each scan gets a fresh client
 * and reports the outcome as a string to onResult or onError.
 */
package com.fenrotor.inventory.util

import androidx.fragment.app.FragmentActivity
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

class ScannerHelper(private val activity: FragmentActivity) {
    private val options = GmsBarcodeScannerOptions.Builder()
        .setBarcodeFormats(
            Barcode.FORMAT_QR_CODE,
            Barcode.FORMAT_CODE_128,
            Barcode.FORMAT_EAN_13,
            Barcode.FORMAT_EAN_8,
            Barcode.FORMAT_UPC_A,
            Barcode.FORMAT_UPC_E
        )
        .enableAutoZoom()
        .build()

    fun scan(onResult: (String) -> Unit, onError: (String) -> Unit) {
        val scanner = GmsBarcodeScanning.getClient(activity, options)
        scanner.startScan()
            .addOnSuccessListener { barcode: Barcode ->
                val code = barcode.rawValue.orEmpty()
                // A null or blank raw value is sent to onError, so onResult never gets an empty
                // code; a failure with no message falls back to a generic text.
                if (code.isBlank()) onError("Scanned code is empty.") else onResult(code)
            }
            .addOnCanceledListener { onError("Scan cancelled.") }
            .addOnFailureListener { error -> onError(error.message ?: "Unable to scan code.") }
    }
}

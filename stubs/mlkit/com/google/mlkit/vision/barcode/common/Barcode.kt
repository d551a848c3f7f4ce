// Stand-in for ML Kit's Barcode (the scanner is a camera device, not to be had here):
// only what ScannerHelper reads.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_CODE_128 = 1
        const val FORMAT_EAN_13 = 2
        const val FORMAT_EAN_8 = 4
        const val FORMAT_QR_CODE = 8
        const val FORMAT_UPC_A = 16
        const val FORMAT_UPC_E = 32
    }
}

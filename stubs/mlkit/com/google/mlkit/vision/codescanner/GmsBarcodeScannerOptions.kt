// Stand-in for ML Kit's code-scanner options: only what ScannerHelper calls.
package com.google.mlkit.vision.codescanner

/**
 * Nothing reads these stored settings, unlike ML Kit, whose scanner applies them.
 */
class GmsBarcodeScannerOptions private constructor(private val formats: Int, private val autoZoom: Boolean) {
    class Builder {
        private var formats = 0
        private var autoZoom = false

        fun setBarcodeFormats(format: Int, vararg moreFormats: Int): Builder {
            formats = moreFormats.fold(format) { all, next -> all or next }
            return this
        }

        fun enableAutoZoom(): Builder {
            autoZoom = true
            return this
        }

        fun build() = GmsBarcodeScannerOptions(formats, autoZoom)
    }
}

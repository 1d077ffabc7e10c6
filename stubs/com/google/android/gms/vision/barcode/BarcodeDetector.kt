// Stand-in for Google Play services' vision BarcodeDetector (not served here): reads the codes
// in a frame's luminance plane with zxing, every format that zxing knows.
package com.google.android.gms.vision.barcode

import android.content.Context
import android.util.SparseArray

import com.google.android.gms.vision.Detector
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader

class BarcodeDetector private constructor() : Detector<Barcode>() {

    class Builder(context: Context) {
        /**
         * The formats are ignored here; the real builder limits detection to them.
         */
        fun setBarcodeFormats(formats: Int) = this

        fun build() = BarcodeDetector()
    }

    override fun detect(frame: ByteArray, width: Int, height: Int): SparseArray<Barcode> {
        val found = SparseArray<Barcode>()
        val source = PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
        try {
            GenericMultipleBarcodeReader(MultiFormatReader())
                .decodeMultiple(BinaryBitmap(HybridBinarizer(source)))
                .forEachIndexed { i, result -> found.put(i, Barcode(result.text)) }
        } catch (e: NotFoundException) {
            // no code in this frame
        }
        return found
    }
}

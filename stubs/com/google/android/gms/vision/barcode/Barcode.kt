// Stand-in for Google Play services' vision Barcode (not served here): the text of one code found.
package com.google.android.gms.vision.barcode

class Barcode(val rawValue: String) {
    companion object {
        const val ALL_FORMATS = 0
    }
}

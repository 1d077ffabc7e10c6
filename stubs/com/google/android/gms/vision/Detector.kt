// Stand-in for Google Play services' vision Detector (not served here): detects items in a
// camera frame and hands them to its processor.
package com.google.android.gms.vision

import android.util.SparseArray

abstract class Detector<T> {
    private var processor: Processor<T>? = null

    fun setProcessor(processor: Processor<T>) {
        this.processor = processor
    }

    // finds the items in a frame whose first width * height bytes are its luminance plane
    abstract fun detect(frame: ByteArray, width: Int, height: Int): SparseArray<T>

    fun receiveFrame(frame: ByteArray, width: Int, height: Int) {
        // With no processor the frame is dropped; the real Detector throws IllegalStateException.
        processor?.receiveDetections(Detections(detect(frame, width, height)))
    }

    interface Processor<T> {
        fun release()
        fun receiveDetections(detections: Detections<T>)
    }

    class Detections<T>(val detectedItems: SparseArray<T>)
}

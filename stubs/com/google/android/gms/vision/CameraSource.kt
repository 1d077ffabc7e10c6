// Stand-in for Google Play services' vision CameraSource (not served here): shows the preview of
// the android.hardware.Camera facing the asked way and hands each preview frame to a detector.
package com.google.android.gms.vision

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import java.io.IOException
import kotlin.math.abs

class CameraSource private constructor(
    private val detector: Detector<*>?,
    private val width: Int,
    private val height: Int,
    private val autoFocus: Boolean,
    private val facing: Int
) {
    companion object {
        const val CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK
        const val CAMERA_FACING_FRONT = Camera.CameraInfo.CAMERA_FACING_FRONT
    }

    private var camera: Camera? = null

    class Builder(context: Context, private val detector: Detector<*>?) {
        private var width = 1024
        private var height = 768
        private var autoFocus = false
        private var facing = CAMERA_FACING_BACK

        fun setRequestedPreviewSize(width: Int, height: Int) = apply { this.width = width; this.height = height }
        fun setAutoFocusEnabled(enabled: Boolean) = apply { autoFocus = enabled }
        fun setFacing(facing: Int) = apply { this.facing = facing }
        fun build() = CameraSource(detector, width, height, autoFocus, facing)
    }

    fun getCameraFacing() = facing

    fun start(holder: SurfaceHolder): CameraSource {
        val info = Camera.CameraInfo()
        val id = (0 until Camera.getNumberOfCameras())
            .firstOrNull { Camera.getCameraInfo(it, info); info.facing == facing }
            ?: throw IOException("No camera facing $facing")
        val opened = Camera.open(id)
        val parameters = opened.parameters
        val size = parameters.supportedPreviewSizes
            .minBy { abs(it.width - width) + abs(it.height - height) }
        parameters.setPreviewSize(size.width, size.height)
        val focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
        if (autoFocus && parameters.supportedFocusModes?.contains(focusMode) == true) {
            parameters.focusMode = focusMode
        }
        opened.parameters = parameters
        opened.setPreviewDisplay(holder)
        // Frames reach the detector on the camera callback, not on the real CameraSource's
        // processing thread.
        opened.setPreviewCallback { data, _ -> detector?.receiveFrame(data, size.width, size.height) }
        opened.startPreview()
        camera = opened
        return this
    }

    fun stop() {
        camera?.apply {
            setPreviewCallback(null)
            stopPreview()
            release()
        }
        camera = null
    }

    /**
     * Only stops the camera; the real release also releases the detector.
     */
    fun release() = stop()
}

/*
 * Launcher that only starts ScannedBarcodeActivity and keeps the camera facing that screen scans
 * with.
 */
package com.dormezo.ada.panel.booking

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.vision.CameraSource

// The launcher: opens the booking server setup screen
class MainActivity : AppCompatActivity() {

    /**
     * Lives in the companion object, so a switch outlives the setup screen being recreated.
     */
    companion object {
        // camera the setup screen scans with; "Switch Camera" toggles it
        var cameraFacing: Int = CameraSource.CAMERA_FACING_FRONT
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(Intent(this, ScannedBarcodeActivity::class.java))
    }
}

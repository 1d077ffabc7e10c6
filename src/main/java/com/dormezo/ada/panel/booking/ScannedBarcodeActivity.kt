/*
 * Gets a booking server address, either by scanning a barcode in the camera preview or by typing
 * it in a dialog, and saves it as "startURL" in the "Booking" shared preferences before closing
 * the screen. onCreate checks whether the device has any camera. With one, it inflates the preview
 * layout and looks for a back camera; without one, it goes straight to the manual-entry dialog.
 * Each onResume builds a new detector and camera source facing MainActivity.cameraFacing, and each
 * onPause releases the source, so the camera is held only while the screen is in front. The menu
 * either flips that shared facing value and recreates the activity, or opens the manual dialog.
 */
package com.dormezo.ada.panel.booking

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.os.Bundle
import android.os.StrictMode
import android.text.InputType
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import android.webkit.URLUtil

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat

import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONException
import org.json.JSONObject

class ScannedBarcodeActivity : AppCompatActivity() {

    /**
     * Rebuilt on every onResume by initialiseDetectorsAndSources. It stays null when the device
     * reports no camera.
     */
    private var barcodeDetector: BarcodeDetector? = null
    private var cameraSource: CameraSource? = null
    var surfaceView: SurfaceView? = null
    var txtBarcodeValue: TextView? = null
    private  var btnAction: Button? = null
    /**
     * Index, in the legacy Camera API, of the first back-facing camera. It stays -1 when there is
     * none, and then the switch-camera menu item refuses to act.
     */
    var  backCameraId: Int = -1
    /**
     * Set only when CameraManager lists at least one camera. It guards onResume and onPause, so
     * camera objects are never built without the preview layout and surface.
     */
    var hasCamera = false
    /**
     * Holds the callback that last received surfaceCreated. The next initialiseDetectorsAndSources
     * removes it before adding a new one, so an old callback cannot start a stale camera source.
     */
    var surfaceCallback:SurfaceHolder.Callback? = null
    companion object {
        const val REQUEST_CAMERA_PERMISSION = 201
        val TAG : String = "ScanBarcodeActivities"
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // landscape layout
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.GINGERBREAD) {
            val policy = StrictMode.ThreadPolicy.Builder()
                .permitAll().build()
            StrictMode.setThreadPolicy(policy)
        }

        // check if user's device do have camera
        try {
            // Presence is probed through camera2, although the preview uses the vision
            // CameraSource. A RuntimeException from the service ends in the catch and falls back
            // to manual entry, the same as an empty id list.
            val manager = applicationContext.getSystemService(
                    Context.CAMERA_SERVICE
            ) as CameraManager
            val cameraIds = manager.cameraIdList
            if (cameraIds.isNotEmpty()) {
                hasCamera = true
                setContentView(R.layout.activity_scanned_barcode)
                initViews()
            } else {
                showServerSetupDialog()
            }
        } catch (e: RuntimeException) {
            Log.e(TAG, "fail to connect Camera", e)
            showServerSetupDialog()
        }

    }

    // Asks the user for the booking server address and stores it once the server answers
    fun showServerSetupDialog(){
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Please input Booking Server address\nExample https://booking.example")
        val input = EditText(this)
        input.inputType = InputType.TYPE_TEXT_VARIATION_URI
        builder.setView(input)
        builder.setPositiveButton("OK",object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                var urlString =  input.text.toString()
                if (!urlString.startsWith("http")){
                    urlString = "http://$urlString"
                }else if (!urlString.startsWith("http://") && !urlString.startsWith("https")){
                    urlString = "https://$urlString"
                }
                if (URLUtil.isValidUrl(urlString)){
                    // complete the address to the reservation path
                    if(!urlString.endsWith("/")){
                        urlString = "$urlString/"
                    }
                    if (!urlString.contains("ada-saas/")){
                        urlString = "${urlString}ada-saas/"
                    }
                    if (!urlString.endsWith("reserve/")){
                        urlString = "${urlString}reserve/"
                    }
                    Log.i("urlString",urlString)

                    // Verify url off the main thread, then act on the answer on it
                    Thread {
                        // exists blocks this worker thread for up to about one second to connect
                        // plus one second to read.
                        val existed = exists(urlString)
                        runOnUiThread(object : Runnable{
                            override fun run() {
                                // On success the address is committed synchronously before the
                                // screen finishes. On failure the dialog reopens so the user can
                                // retry, but only while the activity still exists.
                                if (existed){
                                    val sharedPreference = getSharedPreferences("Booking", Context.MODE_PRIVATE)
                                    val editor = sharedPreference.edit()
                                    editor.putString("startURL",urlString)
                                    editor.commit()
                                    dialog?.dismiss()
                                    finish()
                                }else if (!isDestroyed){
                                    Toast.makeText(applicationContext, "No Server Endpoint.", Toast.LENGTH_SHORT).show()
                                    dialog?.dismiss()
                                    showServerSetupDialog()
                                }

                          }
                        })
                    }.start()

                }else{
                    Toast.makeText(applicationContext, "Invalid URL", Toast.LENGTH_SHORT).show()
                    dialog?.dismiss()
                    showServerSetupDialog()
                }

            }
        })
        // Closes the dialog and the whole screen without writing anything, so any stored startURL
        // is left as it was.
        builder.setNegativeButton("Cancel",object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                dialog?.cancel()
                finish()
            }
        })
        builder.show()
    }

    /**
     * Checks if a URL answers a GET request with HTTP 200.
     * Returns false if not or if an exception is thrown.
     */
    fun exists(URLName: String?): Boolean {
        var result = false
        try {
            // This setting is static on HttpURLConnection and applies to every connection opened
            // afterwards in the process. Here it means a 3xx answer counts as not existing,
            // because only 200 is accepted.
            HttpURLConnection.setFollowRedirects(false)
            val con =
                URL(URLName).openConnection() as HttpURLConnection
            con.connectTimeout = 1000
            con.readTimeout = 1000
            con.requestMethod = "GET"
            // Reading responseCode sends the request. Any exception, such as a malformed URL, a
            // timeout or a refused connection, leaves result false.
            result = con.responseCode == HttpURLConnection.HTTP_OK
            con.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Item ids 0 and 1 are the ones matched in onOptionsItemSelected.
        menu?.add(0, 0, 0, "Switch Camera");
        menu?.add(0, 1, 0, "Enter host name manually");
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        Log.i("onOptionsItemSelected",item.toString())
         when (item.itemId) {
            android.R.id.home -> {
                finish()
            }
            0 -> {
                // Only the presence of a back camera is checked. Switching is then allowed in
                // either direction.
                if (backCameraId == -1) {
                    runOnUiThread(object:Runnable{
                        override fun run() {
                            Toast.makeText(applicationContext,"Your device don't have back camera",Toast.LENGTH_SHORT).show()
                        }

                    })
                    return false
                } else {
                    // just Toggle
                    cameraSource?.stop()
                    // Toggle: front becomes back, and any other facing becomes front. The value
                    // lives in MainActivity's shared field, so recreate goes through onPause and
                    // onResume and rebuilds the source with the new facing. The choice also
                    // carries over to later openings of this screen.
                    if (cameraSource?.getCameraFacing() == CameraSource.CAMERA_FACING_FRONT){
                        MainActivity.cameraFacing = CameraSource.CAMERA_FACING_BACK
                    }else{
                        MainActivity.cameraFacing = CameraSource.CAMERA_FACING_FRONT
                    }
                    recreate()
                }
            }
            1 -> {
                // just call the server URL setup dialog
                showServerSetupDialog()
            }
        }
        return super.onOptionsItemSelected(item)
    }


    private fun initViews() {
        surfaceView = findViewById<SurfaceView>(R.id.surfaceView)
        // Walks the legacy camera list and stops at the first back-facing entry.
        val cameraCount: Int = Camera.getNumberOfCameras()
        for (camIdx in 0 until cameraCount) {
            val cameraInfo: Camera.CameraInfo = Camera.CameraInfo()
            Camera.getCameraInfo(camIdx, cameraInfo)
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = camIdx
                break
            }
        }
        Log.d("camera","back camera exists ? " + (backCameraId > -1))
        Log.d("camera","back camera id  :" + backCameraId)
    }

    /**
     * Called from every onResume. It pairs a detector for all barcode formats with a camera source
     * that requests a 1920x1080 preview with autofocus, then wires the source to the preview
     * surface.
     */
    private fun initialiseDetectorsAndSources(cameraFacing:Int) {
        barcodeDetector = BarcodeDetector.Builder(this)
            .setBarcodeFormats(Barcode.ALL_FORMATS)
            .build()

        cameraSource = CameraSource.Builder(this, barcodeDetector)
            .setRequestedPreviewSize(1920, 1080)
            .setAutoFocusEnabled(true)
            .setFacing(cameraFacing)
            .build()

        // Without this removal, callbacks from earlier resumes would pile up on the same holder.
        if (surfaceCallback != null){
            Log.i("surfaceCallback", surfaceCallback.toString())
            surfaceView!!.holder.removeCallback(surfaceCallback)

        }
        surfaceView!!.holder.addCallback(object : SurfaceHolder.Callback {
            @SuppressLint("MissingPermission")
            override fun surfaceCreated(holder: SurfaceHolder) {
                surfaceCallback = this
                try {
                    // Without the permission, the screen asks for it and closes right away.
                    // Scanning can then happen when the screen is opened again after the
                    // permission is granted.
                    if (ActivityCompat.checkSelfPermission(
                            this@ScannedBarcodeActivity,
                            Manifest.permission.CAMERA
                        ) ==
                        PackageManager.PERMISSION_GRANTED
                    ) {
                        // start can throw IOException; it is only logged, so the preview stays
                        // blank.
                        cameraSource?.start(surfaceView!!.holder)
                    } else {
                        ActivityCompat.requestPermissions(
                            this@ScannedBarcodeActivity,
                            arrayOf(Manifest.permission.CAMERA),
                            REQUEST_CAMERA_PERMISSION
                        )
                        finish()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            override fun surfaceChanged(
                holder: SurfaceHolder,
                format: Int,
                width: Int,
                height: Int
            ) {
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Stops frame delivery when the surface goes away. The camera itself is released
                // in onPause.
                cameraSource?.stop()
            }
        })

        barcodeDetector?.setProcessor(object : Detector.Processor<Barcode> {
            override fun release() {
            }

            // The detector calls this from its processing thread, not the UI thread, which is why
            // finish is posted through runOnUiThread.
            override fun receiveDetections(detections: Detector.Detections<Barcode>) {
                val barcodes = detections.detectedItems
                if (barcodes.size() != 0) {
                    // the QR code carries a JSON object with the server url
                    val rawValue = barcodes.valueAt(0)?.rawValue
                    val scannedUrl = try {
                        val json  = JSONObject(rawValue)
                        json.getString("url")
                    } catch (e: JSONException) {
                        Log.w(TAG, "Ignoring scanned code without a server address", e)
                        return
                    }
                    // isNetworkUrl accepts only http or https. Unlike manual entry, a scanned
                    // address is stored exactly as scanned, with no path completion and no server
                    // check.
                    if (!URLUtil.isNetworkUrl(scannedUrl) || !URLUtil.isValidUrl(scannedUrl)) {
                        Log.w(TAG, "Ignoring scanned server address without http(s) scheme")
                        return
                    }
                    val sharedPreference = getSharedPreferences("Booking", Context.MODE_PRIVATE)
                    val editor = sharedPreference.edit()
                    editor.putString("startURL",scannedUrl)
                    editor.commit()
                    runOnUiThread(object : Runnable{
                        override fun run() {
                            Log.i("Scan Result", barcodes.valueAt(0)?.rawValue)
                            finish()
                        }

                    });
                }
            }
        })
    }



    override fun onPause() {
        super.onPause()
        if (hasCamera) {
            // Frees the camera while the screen is paused; onResume builds a new detector and
            // source.
            cameraSource?.release()
        }
    }

    override fun onResume() {
        super.onResume()
        if (hasCamera) {
            initialiseDetectorsAndSources(MainActivity.cameraFacing)
        }
    }
}

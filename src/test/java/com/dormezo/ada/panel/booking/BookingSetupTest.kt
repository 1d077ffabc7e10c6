/*
 * Robolectric tests drive the booking setup screen as the launcher does: MainActivity is built,
 * and its started intent builds ScannedBarcodeActivity, while shadow cameras registered per test
 * decide which camera opens. Robolectric never creates a preview surface, so tests fire
 * surfaceCreated themselves, then push NV21 frames holding zxing-drawn QR codes through the open
 * camera's preview callback. Typed addresses are checked against a loopback HttpServer whose reply
 * a latch holds back, so a test can look at the screen before and after the answer. Outcomes are
 * read from the "Booking" preferences key "startURL", toasts, dialogs and isFinishing.
 */
package com.dormezo.ada.panel.booking

import android.Manifest
import android.app.ActionBar
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.hardware.Camera
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.widget.EditText
import com.google.android.gms.vision.CameraSource
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BookingSetupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val back = CameraSource.CAMERA_FACING_BACK
    private val front = CameraSource.CAMERA_FACING_FRONT

    /**
     * cameraFacing is static, so a switch made in one test would otherwise carry into the next.
     */
    @Before
    fun resetFacing() {
        MainActivity.cameraFacing = front
    }

    /**
     * Registers the id with both camera APIs so either sees the same camera; the CameraSource stub
     * searches the legacy Camera infos by facing.
     */
    private fun addCamera(id: Int, facing: Int) {
        shadowOf(app.getSystemService(CameraManager::class.java))
            .addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics())
        ShadowCamera.addCameraInfo(id, Camera.CameraInfo().also { it.facing = facing })
    }

    // starts the app from its launcher, as Android does
    private fun launch(cameraGranted: Boolean = true): ActivityController<ScannedBarcodeActivity> {
        // Set before the activity is built, so every permission check during setup and surface
        // creation sees it.
        if (cameraGranted) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric records the intent instead of launching it, so the test builds the screen
        // from that very intent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ScannedBarcodeActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(ScannedBarcodeActivity::class.java, intent).setup()
    }

    private fun createSurface(activity: ScannedBarcodeActivity) {
        val holder = shadowOf(activity.surfaceView).fakeSurfaceHolder
        // Copied first, so a callback that changes the callback list cannot disturb the loop.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }

    /**
     * Reads a private field by reflection; the !! throws when it is null, e.g. the stub's camera
     * before start().
     */
    private fun Any.field(name: String): Any =
        javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)!!

    /**
     * Only valid after createSurface, since the stub's camera stays null until start().
     */
    private fun openedCamera(activity: ScannedBarcodeActivity) =
        activity.field("cameraSource").field("camera") as Camera

    private fun storedUrl() =
        app.getSharedPreferences("Booking", Context.MODE_PRIVATE).getString("startURL", null)

    @Test
    fun startShowsTheCameraOrAsksForItsPermission() {
        // Back at id 0 and front at id 1: opening id 1 proves the front default was honoured, and
        // backCameraId must find 0.
        addCamera(0, back)
        addCamera(1, front)
        val activity = launch().get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        assertTrue(activity.actionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
        assertTrue(activity.surfaceView!!.isShown)
        assertEquals(0, activity.backCameraId)
        createSurface(activity)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        assertTrue(shadowOf(openedCamera(activity)).isPreviewing)

        // A second screen in the same test, now without the camera permission: creating its
        // surface must request it with REQUEST_CAMERA_PERMISSION and finish.
        val denied = launch(cameraGranted = false).get()
        createSurface(denied)
        val request = shadowOf(denied).lastRequestedPermission
        assertEquals(ScannedBarcodeActivity.REQUEST_CAMERA_PERMISSION, request.requestCode)
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions.single())
        assertTrue(denied.isFinishing)
    }

    @Test
    fun optionsMenuSwitchesCameraOrAsksForTheServer() {
        // Only a front camera exists, so the switch item must toast and leave cameraFacing at
        // front.
        addCamera(0, front)
        val frontOnly = launch().get()
        shadowOf(frontOnly).clickMenuItem(0)
        assertEquals("Your device don't have back camera", ShadowToast.getTextOfLatestToast())
        assertEquals(front, MainActivity.cameraFacing)

        // Camera 0 stays registered as front, so back is id 1 and the later expected id 1 proves
        // the switch took effect.
        addCamera(1, back)
        val screen = launch()
        val activity = screen.get()
        val menu = shadowOf(activity).optionsMenu
        assertEquals("Switch Camera", menu.findItem(0).title)
        assertEquals("Enter host name manually", menu.findItem(1).title)
        createSurface(activity)
        val frontCamera = openedCamera(activity)
        shadowOf(activity).clickMenuItem(0)
        assertEquals(back, MainActivity.cameraFacing)
        // Idling runs the work posted by the switch, after which the front camera must have been
        // released.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(frontCamera).isReleased)
        val recreated = screen.get()
        createSurface(recreated)
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())

        // Item 1 opens the host-name dialog; home must finish the screen.
        shadowOf(recreated).clickMenuItem(1)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        shadowOf(recreated).clickMenuItem(android.R.id.home)
        assertTrue(recreated.isFinishing)
    }

    // one NV21 frame at the preview size of the camera that is open, showing a QR code of text
    private fun scan(activity: ScannedBarcodeActivity, text: String) {
        val camera = openedCamera(activity)
        // The size the stub chose as nearest to the requested preview size, so the frame matches
        // what the detector is told.
        val size = camera.parameters.previewSize
        val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height)
        // NV21 is a width*height luminance plane plus half that again of chroma; e.g. 640x480
        // gives 460800 bytes. Chroma is left at 128, which carries no colour.
        val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
        for (y in 0 until size.height) for (x in 0 until size.width) {
            // Only the luminance plane is written: dark modules 0, light ones 255.
            frame[y * size.width + x] = if (code[x, y]) 0 else 255.toByte()
        }
        shadowOf(camera).invokePreviewCallback(frame)
        // Idling lets the result the detector handed on be acted on by the main thread.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scannedServerAddressIsStoredWhenItIsHttp() {
        addCamera(0, front)
        val activity = launch().get()
        createSurface(activity)
        // Plain text, then a JSON url with the ftp scheme: neither may be stored nor end the
        // screen; only the https one is.
        scan(activity, "booking.example")
        scan(activity, """{"url":"ftp://booking.example/ada-saas/reserve/"}""")
        assertNull(storedUrl())
        assertFalse(activity.isFinishing)
        scan(activity, """{"url":"https://booking.example/ada-saas/reserve/"}""")
        assertEquals("https://booking.example/ada-saas/reserve/", storedUrl())
        assertTrue(activity.isFinishing)
    }

    // the server answers once the test lets it
    private val answering = CountDownLatch(1)

    private fun <T> withServer(block: (port: Int) -> T): T {
        // Port 0 lets the system pick a free loopback port; backlog 0 takes the system default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Matches paths starting with /ada-saas/reserve/; other paths get the server's own 404
        // reply.
        server.createContext("/ada-saas/reserve/") {
            // Blocks the reply until countDown, or for at most 5 seconds when the test never
            // releases it.
            answering.await(5, TimeUnit.SECONDS)
            // Length -1 means a 200 with no body.
            it.sendResponseHeaders(200, -1)
            it.close()
        }
        server.start()
        try {
            return block(server.address.port)
        } finally {
            // In finally, so the port is freed even when an assertion in block fails.
            server.stop(0)
        }
    }

    /**
     * Types into the latest dialog's EditText, presses OK and runs the main looper; the dialog is
     * returned so callers can tell whether a new one replaced it.
     */
    private fun answer(text: String): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    // runs the main looper until the server's answer has been taken
    private fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * Waits until a new dialog has replaced previous, then checks the toast and that the new
     * dialog is showing.
     */
    private fun assertAskedAgain(previous: AlertDialog, toast: String) {
        settle { ShadowAlertDialog.getLatestAlertDialog() !== previous }
        assertEquals(toast, ShadowToast.getTextOfLatestToast())
        assertNotSame(previous, ShadowAlertDialog.getLatestAlertDialog())
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun typedServerAddressIsCompletedCheckedAndStored() = withServer { port ->
        val activity = launch().get()
        answer("http://localhost:$port")
        assertNull(storedUrl()) // the screen is not held while the server is asked
        answering.countDown()
        // Expected with /ada-saas/reserve/ appended to the typed host and port.
        settle { storedUrl() != null }
        assertEquals("http://localhost:$port/ada-saas/reserve/", storedUrl())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun typedServerAddressIsAskedAgainUntilTheServerAnswers() = withServer { port ->
        val activity = launch().get()
        // The /nothing path gets a 404 and "No Server Endpoint."; "https:/booking.example", with
        // one slash, gets "Invalid URL".
        assertAskedAgain(answer("localhost:$port/nothing"), "No Server Endpoint.")
        assertAskedAgain(answer("https:/booking.example"), "Invalid URL")
        assertNull(storedUrl())
        assertFalse(activity.isFinishing)
        // Cancel ends the screen with nothing stored.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}

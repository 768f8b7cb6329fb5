/*
 * End-to-end tests of translating a picture. Each test runs a TranslationServer and saves Spanish
 * as the target, then captures, picks or shares an image and waits for the overlay. They cover the
 * blocks of a result, server errors, rotation of gallery images, failing gallery and image loads,
 * and translating again on a new pair. They also cover hiding the overlay by touch, leaving the
 * result state, and the contrast screen.
 */
package app.camera

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import config.CameraFacing
import config.ImageFormat
import image.ImageMetadata
import java.io.File
import com.photo.translation.R
import com.talpa.translate.activity.CameraActivity
import com.talpa.translate.ocr.datasource.CompleteResult
import com.talpa.translate.ocr.result.CompleteTransfer
import com.talpa.translate.ocr.result.ContrastActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import util.LanguagePrefs
import viewmodel.TranslationServer

class TranslateTest : ScreenTest() {
    /**
     * Started before and stopped after each test, so every test gets a fresh server.
     */
    private var server: TranslationServer? = null

    @Before
    fun startServer() {
        server = TranslationServer()
        // Saved before any screen starts, so the first translation goes to Spanish.
        LanguagePrefs.save(app, "key_target_lang", "es")
    }

    @After
    fun stopServer() {
        server?.stop()
    }

    private fun CameraActivity.overlayShown() = findViewById<View>(R.id.overlay).visibility == View.VISIBLE

    /** Taps the contrast button and returns the result it hands on. */
    private fun CameraActivity.contrast(): CompleteResult {
        // In the result state this view starts ContrastActivity, with the result in a
        // CompleteTransfer binder under complete_result.
        tap(R.id.torch_selector)
        val intent = shadowOf(this).nextStartedActivity
        return (intent.extras!!.getBinder("complete_result") as CompleteTransfer).result!!
    }

    private fun CameraActivity.visibility(id: Int) = findViewById<View>(id).visibility

    /**
     * A PNG of the same text, deleted when the JVM exits.
     */
    private fun pictureFile(): Uri = Uri.fromFile(File.createTempFile("picture", ".png").apply {
        deleteOnExit()
        writeBytes(picture("The red house", "png"))
    })

    /**
     * Returns a screen in the result state: one capture, waited on until the overlay shows.
     */
    private fun translated() = start().apply {
        tap(R.id.btn_control)
        until { overlayShown() }
    }

    @Test
    fun captureIsReadTranslatedAndShown() {
        val activity = start()
        activity.tap(R.id.btn_control)
        val preview = activity.findViewById<ImageView>(R.id.iv_preview)
        until { preview.drawable != null }
        // The preview keeps the 4:1 shape of the 640×160 picture.
        assertEquals(4 * preview.drawable.intrinsicHeight, preview.drawable.intrinsicWidth)
        // The fragment keeps the capture's metadata in a private field, read here by reflection.
        val metadata = CameraFragment::class.java.getDeclaredField("metadata").apply { isAccessible = true }
        assertEquals(ImageMetadata(1280, 960, 0, CameraFacing.BACK, ImageFormat.JPEG), metadata.get(activity.fragment()))
        until { activity.overlayShown() }
        // The picture gives exactly one block, and the server translates it to Spanish.
        val block = activity.contrast().blocks.single()
        assertEquals("The red house", block.text)
        assertEquals("La casa roja", block.translation)
    }

    @Test
    fun errorAnswerAndUnreachableServerFailWithTheirMessage() {
        // With ja as the target, the test expects the server to answer HTTP 502, and that code
        // appears in the toast.
        LanguagePrefs.save(app, "key_target_lang", "ja")
        val noPair = start()
        noPair.tap(R.id.btn_control)
        until { noPair.visibility(R.id.fail_toast) == View.VISIBLE }
        assertTrue(noPair.text(R.id.fail_toast_text).contains("HTTP 502"))
        // Once the server is stopped the request cannot connect, and the toast must still carry a
        // message.
        server?.stop()
        val activity = start()
        activity.tap(R.id.btn_control)
        until { activity.visibility(R.id.fail_toast) == View.VISIBLE }
        assertTrue(activity.text(R.id.fail_toast_text).isNotEmpty())
        // After a failure the torch toggle is hidden.
        assertEquals(View.INVISIBLE, activity.visibility(R.id.torch_selector))
    }

    @Test
    fun pickedImageIsReadUprightAfterARotatedCapture() {
        // The 90-degree rotation applies to captures only, so the picked image must still be read
        // upright.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { orientation = 90 })
        val activity = translated()
        // This second tap leaves the result state before the gallery is opened.
        activity.tap(R.id.btn_control)
        activity.tap(R.id.iv_select_image)
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // Delivers the temporary file as the gallery's answer.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(pictureFile()))
        until { activity.overlayShown() }
        assertEquals("La casa roja", activity.contrast().blocks.single().translation)
    }

    @Test
    fun missingGalleryAndUnreadableImageShowTheirToasts() {
        val activity = start()
        // With checkActivities on, starting an activity that nothing resolves throws, and the
        // screen shows gallery_not_found.
        shadowOf(app).checkActivities(true)
        activity.tap(R.id.iv_select_image)
        assertEquals(app.getString(R.string.gallery_not_found), activity.text(R.id.fail_toast_text))
        // A file that does not exist gives load_image_fail, and the gallery button stays visible.
        activity.fragment().onGalleryUriPicked(Uri.fromFile(File("/nonexistent.png")))
        until { activity.text(R.id.fail_toast_text) == app.getString(R.string.load_image_fail) }
        assertEquals(View.VISIBLE, activity.visibility(R.id.iv_select_image))
    }

    @Test
    fun sharedImageIsTranslatedAtStart() {
        // An ACTION_SEND intent with a stream is translated without any tap.
        val activity = start(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, pictureFile()))
        until { activity.overlayShown() }
    }

    @Test
    fun newPairTranslatesTheShownPictureAgainOnlyOnline() {
        val activity = translated()
        activity.tap(R.id.tv_source_language)
        var sheet = ShadowDialog.getLatestDialog()
        // One step on the source wheel. The old overlay hides until the new result arrives.
        scroll(sheet.findViewById(R.id.np_source_picker))
        sheet.findViewById<View>(R.id.submit_language).performClick()
        assertEquals(View.INVISIBLE, activity.visibility(R.id.overlay))
        until { activity.overlayShown() }
        // Source and target are now both Spanish, so the server returns the text unchanged.
        assertEquals("The red house", activity.contrast().blocks.single().translation)

        // Offline, submitting only shows the snackbar and keeps the result already shown.
        goOffline()
        activity.tap(R.id.tv_target_language)
        sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.submit_language).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.network_unavailable), activity.text(com.google.android.material.R.id.snackbar_text))
        assertTrue(activity.overlayShown())
    }

    @Test
    fun holdingThePreviewHidesTheTranslation() {
        val activity = translated()
        val preview = activity.findViewById<View>(R.id.iv_preview)
        // Pressing the preview hides the overlay and lifting shows it again, so the picture can be
        // seen without it.
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        assertEquals(View.GONE, activity.visibility(R.id.overlay))
        preview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
        assertTrue(activity.overlayShown())
    }

    @Test
    fun captureButtonFinishAndBackResetAResult() {
        // Capture, finish and back each leave the result state for the camera instead of closing
        // the screen.
        for (reset in listOf<(CameraActivity) -> Unit>({ it.tap(R.id.btn_control) }, { it.tap(R.id.iv_finish) },
                { it.onBackPressedDispatcher.onBackPressed() })) {
            val activity = translated()
            reset(activity)
            assertEquals(View.GONE, activity.visibility(R.id.overlay))
            assertEquals(View.VISIBLE, activity.visibility(R.id.iv_select_image))
            assertFalse(activity.isFinishing)
        }
    }

    @Test
    fun contrastShowsEachTextWithItsTranslation() {
        val activity = translated()
        activity.tap(R.id.torch_selector)
        // Starts the contrast screen from the intent that the tap produced.
        val contrast = Robolectric.buildActivity(ContrastActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val list = contrast.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // Lays out the list's rows so that getChildAt can return the first one.
        shadowOf(list).populateItems()
        val row = list.getChildAt(0)
        assertEquals("The red house", row.findViewById<TextView>(android.R.id.text1).text)
        assertEquals("La casa roja", row.findViewById<TextView>(android.R.id.text2).text)
    }
}

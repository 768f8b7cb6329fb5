/*
 * Screen tests for the camera state: style colours, closing, the torch, and a camera that cannot
 * open. No translation server runs in this class, so a capture ends in the failure toast.
 */
package app.camera

import android.content.DialogInterface
import android.content.Intent
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import camerasource.ShadowCameraDevice
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import com.photo.translation.R
import com.talpa.translate.activity.CameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class CameraActivityTest : ScreenTest() {

    @Test
    fun startsTheScreenInTheStyleOfTheExtra() {
        // With no extra the V3 colour is expected, and with a V4 style extra the V4 colour.
        for ((intent, colour) in listOf(Intent() to R.color.camera_tool_bg,
                Intent().putExtra("camera_style", CameraActivity.Style.V4) to R.color.camera_tool_bg_v4)) {
            val activity = start(intent)
            val bottom = activity.findViewById<View>(R.id.bottom_control).background as ColorDrawable
            assertEquals(ContextCompat.getColor(activity, colour), bottom.color)
        }
    }

    @Test
    fun finishAndBackInInitCloseTheScreen() {
        val activity = start()
        // Before any capture, both finish and back close the activity.
        activity.tap(R.id.iv_finish)
        assertTrue(activity.isFinishing)
        val other = start()
        other.onBackPressedDispatcher.onBackPressed()
        assertTrue(other.isFinishing)
    }

    @Test
    fun torchFollowsTheToggleAndTheCameraReportsAndGoesOffOnPause() {
        val controller = launch()
        val activity = controller.get()
        val toggle = activity.findViewById<CheckBox>(R.id.torch_selector)
        activity.tap(R.id.torch_selector)
        // The toggle turns the torch on. A capture turns it off and clears the toggle, and the
        // capture fails without a server. Tapping the button again returns to the camera with the
        // torch on and the toggle checked again.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ShadowCameraDevice.opened.parameters.flashMode)
        activity.tap(R.id.btn_control)
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, ShadowCameraDevice.opened.parameters.flashMode)
        assertFalse(toggle.isChecked)
        until { activity.findViewById<View>(R.id.fail_toast).visibility == View.VISIBLE }
        activity.tap(R.id.btn_control)
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, ShadowCameraDevice.opened.parameters.flashMode)
        assertTrue(toggle.isChecked)
        // Pausing turns the torch off and unchecks the toggle.
        controller.pause()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, ShadowCameraDevice.opened.parameters.flashMode)
        assertFalse(toggle.isChecked)
    }

    @Test
    fun aCameraThatCannotOpenShowsAFixedDialogWhoseOkCloses() {
        // Set before start, so the very first open fails.
        ShadowCameraDevice.failOpen = true
        val activity = start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(app.getString(R.string.camera_unavailable), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted before checking that the activity finishes.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }
}

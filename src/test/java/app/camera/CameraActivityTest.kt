package app.camera

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import androidx.core.content.ContextCompat
import com.photo.translation.R
import com.talpa.translate.activity.CameraActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CameraActivityTest : ScreenTest() {

    @Test
    fun startsTheScreenInTheStyleOfTheExtra() {
        for ((intent, colour) in listOf(Intent() to R.color.camera_tool_bg,
                Intent().putExtra("camera_style", CameraActivity.Style.V4) to R.color.camera_tool_bg_v4)) {
            val activity = start(intent)
            val bottom = activity.findViewById<android.view.View>(R.id.bottom_control).background as ColorDrawable
            assertEquals(ContextCompat.getColor(activity, colour), bottom.color)
        }
    }

    @Test
    fun finishAndBackInInitCloseTheScreen() {
        val activity = start()
        activity.tap(R.id.iv_finish)
        assertTrue(activity.isFinishing)
        val other = start()
        other.onBackPressedDispatcher.onBackPressed()
        assertTrue(other.isFinishing)
    }
}

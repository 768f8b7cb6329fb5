/*
 * Base for the Robolectric screen tests. Before each test the camera permission is granted and
 * camera 0 is registered. ShadowCameraDevice is also set to open and to return a 640×160 picture
 * of English text. The helpers drive the main looper by hand: tap waits out the throttle, scroll
 * animates a wheel, and until polls while background threads work.
 */
package app.camera

import android.Manifest
import android.content.Context
import android.content.Intent
import android.hardware.Camera
import android.net.ConnectivityManager
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import camerasource.ShadowCameraDevice
import com.talpa.translate.activity.CameraActivity
import com.talpa.translate.base.view.wheel.WheelView
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCamera
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO

/** Starts the screen as the program does, before a camera that shows a picture of English text. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCameraDevice::class])
abstract class ScreenTest {
    protected val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUpDevice() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Registers camera 0, the only id CameraSourceImpl opens.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        ShadowCameraDevice.failOpen = false
        ShadowCameraDevice.picture = picture("The red house")
    }

    /**
     * The same file that LanguagePrefs.save writes.
     */
    protected val prefs get() = app.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)

    protected fun launch(intent: Intent = Intent()) = Robolectric.buildActivity(CameraActivity::class.java, intent).setup()

    protected fun start(intent: Intent = Intent()): CameraActivity = launch(intent).get()

    protected fun goOffline() = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)

    /**
     * single() fails unless exactly one CameraFragment is attached.
     */
    protected fun CameraActivity.fragment() = supportFragmentManager.fragments.filterIsInstance<CameraFragment>().single()

    protected fun CameraActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Turns a wheel one item on, as the down key does. */
    protected fun scroll(wheel: WheelView) {
        wheel.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        // Twenty 50 ms steps give the wheel's scroller a full second of clock to settle on the
        // next item.
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            wheel.computeScroll()
        }
    }

    /** Taps after the throttle window has passed. */
    protected fun CameraActivity.tap(id: Int) {
        // One second is longer than the 500 ms throttle, so the click is never refused. The idle
        // after it runs whatever the click posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    protected fun until(condition: () -> Boolean) {
        // Up to 3000 rounds. The real sleep lets the IO threads doing recognition and translation
        // run between passes of the main looper.
        repeat(3000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(5)
        }
        fail("timed out")
    }

    /**
     * Black 48-point sans-serif text on white, written as JPEG by default or in any other format
     * ImageIO knows.
     */
    protected fun picture(text: String, format: String = "jpg"): ByteArray {
        val image = BufferedImage(640, 160, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply {
            color = Color.WHITE
            fillRect(0, 0, 640, 160)
            color = Color.BLACK
            font = Font(Font.SANS_SERIF, Font.PLAIN, 48)
            drawString(text, 40, 100)
        }
        return ByteArrayOutputStream().also { ImageIO.write(image, format, it) }.toByteArray()
    }
}

/*
 * Drives the legacy android.hardware.Camera behind CameraSource. init adds a SurfaceView and opens
 * camera 0 at once. The surface callbacks then start the preview on it and release the device when
 * the surface goes away. After that, the next surfaceCreated or capture reopens it through open().
 * The camera and its CameraInfo are shared by every method, and whichever listener was set last
 * receives all results and errors.
 */
package camerasource

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.ViewGroup
import config.CameraFacing
import config.ImageFormat
import image.ImageMetadata

@Suppress("DEPRECATION")
class CameraSourceImpl : CameraSource, SurfaceHolder.Callback {

    private var camera: Camera? = null
    private var listener: CameraSource.CameraSourceListener? = null
    private val info = Camera.CameraInfo()

    override fun init(context: Context, container: ViewGroup, listener: CameraSource.CameraSourceListener) {
        this.listener = listener
        container.addView(SurfaceView(context).also { it.holder.addCallback(this) })
        open()
    }

    override fun setListener(listener: CameraSource.CameraSourceListener) {
        this.listener = listener
    }

    /**
     * Returns the camera already open, or opens it and fills info from the same id. An open that
     * throws is reported to the listener and gives null, so callers stop there.
     */
    private fun open(): Camera? = camera ?: try {
        Camera.open(CAMERA_ID).also {
            Camera.getCameraInfo(CAMERA_ID, info)
            camera = it
        }
    } catch (e: RuntimeException) {
        listener?.onCameraError(e)
        null
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        open()?.apply {
            setDisplayOrientation(info.orientation)
            setPreviewDisplay(holder)
            startPreview()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        camera?.release()
        camera = null
    }

    override fun capture() {
        val camera = open() ?: return
        val size = camera.parameters.pictureSize
        val facing = if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) CameraFacing.FRONT else CameraFacing.BACK
        val metadata = ImageMetadata(size.width, size.height, info.orientation, facing, ImageFormat.JPEG)
        try {
            // The lambda is the JPEG callback. Taking a picture stops the preview, so the preview
            // is restarted before the listener gets the bytes and the metadata read before the
            // shot.
            camera.takePicture(null, null) { data, _ ->
                camera.startPreview()
                listener?.onImageCaptured(data, metadata)
            }
        } catch (e: RuntimeException) {
            listener?.onCameraError(e)
        }
    }

    override fun setTorch(on: Boolean) {
        // Without an open camera nothing changes and the listener is not told.
        val camera = camera ?: return
        val state = try {
            camera.parameters = camera.parameters.apply {
                flashMode = if (on) Camera.Parameters.FLASH_MODE_TORCH else Camera.Parameters.FLASH_MODE_OFF
            }
            // Reads the mode back rather than trusting the request, so a camera that ignores the
            // torch reports 1 (off).
            if (camera.parameters.flashMode == Camera.Parameters.FLASH_MODE_TORCH) 0 else 1
        } catch (e: RuntimeException) {
            1
        }
        listener?.onTorchStateChanged(state)
    }

    private companion object {
        const val CAMERA_ID = 0
    }
}

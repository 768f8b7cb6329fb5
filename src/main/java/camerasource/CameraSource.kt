/*
 * Contract for a camera. init attaches a preview to a container and opens the device, and capture
 * later delivers image bytes with their metadata. Failures and torch changes go to the listener
 * given at init, or to the one set later with setListener.
 */
package camerasource

import android.content.Context
import android.view.ViewGroup
import image.ImageMetadata

interface CameraSource {

    interface CameraSourceListener {
        fun onImageCaptured(data: ByteArray, metadata: ImageMetadata)
        fun onCameraError(exception: Exception)
        /** 0: the torch is on, 1: it is off. */
        fun onTorchStateChanged(state: Int)
    }

    fun init(context: Context, container: ViewGroup, listener: CameraSourceListener)
    fun setListener(listener: CameraSourceListener)
    fun capture()
    fun setTorch(on: Boolean)
}

// Stand-in for the camera device in tests: a Robolectric shadow of android.hardware.Camera whose
// takePicture hands the jpeg callback the picture a test put before the camera, and whose open
// fails, as on a device with no camera, while a test says so.
package camerasource;

import android.hardware.Camera;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowCameraDevice extends ShadowCamera {
    public static byte[] picture = new byte[0];
    public static boolean failOpen;
    public static Camera opened;

    @RealObject private Camera camera;

    @Implementation
    protected static Camera open(int cameraId) {
        if (failOpen) throw new RuntimeException("Fail to connect to camera service");
        return opened = ShadowCamera.open(cameraId);
    }

    /**
     * The callbacks run at once on the calling thread and the raw callback is never called,
     * whereas android.hardware.Camera delivers them later, after the capture.
     */
    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        if (shutter != null) shutter.onShutter();
        if (jpeg != null) jpeg.onPictureTaken(picture, camera);
    }
}

/*
 * Typed access to the camera screen's views. Each view is found once by id when bind runs on the
 * inflated layout, so the binding must be made after inflation. The private constructor leaves
 * bind as the only way to create one.
 */
package databinding

import android.view.View
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.photo.translation.R
import com.talpa.translate.base.view.CaptureButton

/** The views of layout/fragment_camera.xml. */
class FragmentCameraBinding private constructor(view: View) {
    val previewContainer: FrameLayout = view.findViewById(R.id.preview_container)
    val ivPreview: ImageView = view.findViewById(R.id.iv_preview)
    val overlay: ImageView = view.findViewById(R.id.overlay)
    val ivFinish: ImageView = view.findViewById(R.id.iv_finish)
    val progress: View = view.findViewById(R.id.progress)
    val failToast: View = view.findViewById(R.id.fail_toast)
    val failToastText: TextView = view.findViewById(R.id.fail_toast_text)
    val bottomControl: View = view.findViewById(R.id.bottom_control)
    val languageSelector: View = view.findViewById(R.id.language_selector)
    val tvSourceLanguage: TextView = view.findViewById(R.id.tv_source_language)
    val ivExchange: ImageView = view.findViewById(R.id.iv_exchange)
    val tvTargetLanguage: TextView = view.findViewById(R.id.tv_target_language)
    val ivSelectImage: ImageView = view.findViewById(R.id.iv_select_image)
    /**
     * Typed as CaptureButton, so the layout must use that class for this id.
     */
    val btnControl: CaptureButton = view.findViewById(R.id.btn_control)
    /**
     * The tests tap this view both to toggle the torch and, in the result state, to open the
     * contrast screen.
     */
    val torchSelector: CheckBox = view.findViewById(R.id.torch_selector)

    companion object {
        fun bind(view: View) = FragmentCameraBinding(view)
    }
}

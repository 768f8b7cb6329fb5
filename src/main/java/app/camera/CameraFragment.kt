/*
 * Runs a photo-translation camera screen. An image comes from a camera capture, a gallery pick or
 * a shared stream. Glide loads it into ivPreview, and the view model then recognizes and
 * translates it with the chosen source and target language tags. On success the rendered result is
 * drawn in the overlay; on failure a short error toast is shown. The integer captureState moves
 * from INIT to a processing state, then to a success or fail state, and resetCamera brings it back
 * to INIT. The language pair lives in two LiveData fields, which are persisted in preferences and
 * drive the labels and the swap button.
 */
package app.camera

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.View.OnClickListener
import android.widget.Checkable
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RestrictTo
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.mlkit.common.MlKitException
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.photo.translation.R
import com.talpa.translate.activity.CameraActivity.Style
import com.talpa.translate.base.view.wheel.WheelView
import com.talpa.translate.ocr.datasource.CompleteResult
import com.talpa.translate.ocr.result.CompleteTransfer
import com.talpa.translate.ocr.result.ContrastActivity
import util.LanguageItem
import util.LanguagePrefs
import util.LanguageConfig
import util.LanguageCodes
import util.isThrottled
import util.track
import databinding.FragmentCameraBinding
import image.ImageMetadata
import camerasource.CameraSource
import camerasource.CameraSourceImpl
import viewmodel.BuildFlags
import viewmodel.TranslateViewModel
import config.CameraFacing
import config.ImageFormat
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref

/**
 * The fragment is its own click listener for every control and its own camera-source listener.
 * onViewCreated passes it to the camera source twice, once through init and once through
 * setListener.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
class CameraFragment : Fragment(R.layout.fragment_camera), OnClickListener, CameraSource.CameraSourceListener {

    /**
     * Assigned in onViewCreated. Because it is lateinit, resetCamera, onPause or any click that
     * reaches it before onViewCreated has run would throw.
     */
    private lateinit var mCameraSource: CameraSource

    /**
     * Moves from INIT to PROCESSING_CAMERA on a capture click, or to PROCESSING_GALLERY on a
     * gallery or shared image. handleRecognitionResult then moves it to SUCCESS_* through
     * showResultImage or to FAIL_* through onRecognizeError. resetCamera sets it back to INIT.
     * Resubmitting languages from the picker turns SUCCESS_* back into PROCESSING_*, but leaves
     * FAIL_* unchanged.
     */
    private var captureState: Int = INIT

    private lateinit var binding: FragmentCameraBinding

    /**
     * Every asLiveData call returns a fresh LiveData that is observed with viewLifecycleOwner.
     * Each recognition run therefore adds its own observer, all of which feed
     * handleRecognitionResult.
     */
    private val viewModel by viewModels<TranslateViewModel> { TranslateViewModelFactory(this) }

    /**
     * Read from the "camera_style" intent extra. It chooses icons and colors, and in V4 the finish
     * button always closes the activity.
     */
    private lateinit var mStyle: Style

    /**
     * Set by a camera capture. It is cleared for gallery images, so loadImage builds one from the
     * decoded bitmap instead.
     */
    private var metadata: ImageMetadata? = null

    /**
     * The torch state the user wants. onImageCaptured saves the toggle here before switching the
     * torch off, and resetCamera switches it back on from this value.
     */
    private var flashOn = false

    /**
     * Only the back callback sets this field. When it is true, the next resetCamera finishes the
     * activity instead of returning to the live preview.
     */
    private var exitOnReset: Boolean = false

    /**
     * Both start as "en" until restoreLanguageSelection sets them. The observers added in
     * setupStyle turn each value into a label.
     */
    private val sourceLanguage = MutableLiveData("en")
    private val targetLanguage = MutableLiveData("en")

    /**
     * The last successful recognition result. resetCamera clears it, and startContrast hands it to
     * the contrast screen.
     */
    private var completeResult: CompleteResult? = null

    /**
     * Order matters here. binding must exist before setupStyle and resetCamera touch views. The
     * camera source must be initialized before resetCamera calls setTorch. The observers added in
     * setupStyle must be registered before restoreLanguageSelection sets values, or the labels
     * would stay blank.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureSystemBars()

        // A missing extra, or one of another type, makes the safe cast yield null, so the screen
        // falls back to V3.
        mStyle = (activity?.intent?.getSerializableExtra("camera_style") as? Style) ?: Style.V3
        binding = FragmentCameraBinding.bind(view)

        mCameraSource = CameraSourceImpl()
        mCameraSource.init(requireContext(), binding.previewContainer, this)
        setupStyle()
        resetCamera()

        restoreLanguageSelection()
        // A shared image goes straight into processing while the view is still being created.
        handleShareIntent()

        mCameraSource.setListener(this)
        // The callback is tied to viewLifecycleOwner and is always enabled, so every system back
        // press is routed through resetCamera rather than the default back handling.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                when (captureState) {
                    // With a result on screen, back returns to the live preview. In INIT or a
                    // processing state it sets exitOnReset, so resetCamera closes the activity.
                    SUCCESS_GALLERY, FAIL_GALLERY, SUCCESS_CAMERA, FAIL_CAMERA -> {
                        exitOnReset = false
                        resetCamera()
                    }
                    else -> {
                        exitOnReset = true
                        resetCamera()
                    }
                }
            }
        })
    }

    /**
     * Hides the status and navigation bars and goes full screen. onPickerDismissed reapplies the
     * full-screen mode after the language sheet closes.
     */
    private fun configureSystemBars() {
        ImmersionBar.with(this).apply {
            hideBar(BarHide.FLAG_HIDE_BAR)
            fullScreen(true)
            init()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupStyle() {
        // If context is null, the `?: return` leaves setupStyle entirely, so none of the listeners
        // or observers below are installed.
        when (mStyle) {
            Style.V3 -> {
                binding.ivFinish.setImageResource(R.drawable.ic_back2)
                binding.ivExchange.setImageResource(R.mipmap.arrow)
                binding.bottomControl.setBackgroundColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg))
            }
            Style.V4 -> {
                binding.ivFinish.setImageResource(R.drawable.ic_cancel_v4)
                binding.ivExchange.setImageResource(R.mipmap.ic_arrow_v4)
                binding.bottomControl.setBackgroundColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg_v4))
            }
        }

        // Every control is routed through onClick by view id. The torch toggle's listener is set
        // in resetCamera instead, because finishProcessing swaps it for the contrast action.
        binding.btnControl.setOnClickListener(this)
        binding.btnControl.setStyle(mStyle)
        binding.ivSelectImage.setOnClickListener(this)
        binding.ivExchange.setOnClickListener(this)
        binding.languageSelector.setOnClickListener(this)
        binding.ivFinish.setOnClickListener(this)
        binding.tvSourceLanguage.setOnClickListener(this)
        binding.tvTargetLanguage.setOnClickListener(this)

        sourceLanguage.observe(viewLifecycleOwner, ::updateSourceLabel)
        targetLanguage.observe(viewLifecycleOwner, ::updateTargetLabel)
        // onPreviewTouch consumes every touch on the preview image.
        binding.ivPreview.setOnTouchListener { _, event ->
            onPreviewTouch(event)
        }
    }

    /**
     * The source tag comes from preferences, falling back to English, and is reset to English if
     * it is not in LanguageCodes.ALL. A "camera_source_language" extra then replaces it when found
     * in either support list. The target tag comes from preferences, falling back to the system
     * language, and a "camera_target_language" extra replaces it when found in the target
     * configuration.
     */
    private fun restoreLanguageSelection() {
        context?.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE)?.let { sp ->
            val english = Locale.ENGLISH.language
            var source = sp.getString("key_source_lang", english) ?: english
            if (source !in LanguageCodes.ALL) {
                source = english
            }
            val outerSource = activity?.intent?.getStringExtra("camera_source_language") ?: source
            Log.d("applog", "outside source:${outerSource}")
            // Regex.escape followed by containsMatchIn is a plain substring search over the text
            // of the support list. An extra that passes this check is used without the
            // LanguageCodes.ALL check. With no extra, outerSource equals source, so this step
            // changes nothing.
            if (Regex(Regex.escape(outerSource)).containsMatchIn(LanguageConfig.sourceSupport())) {
                source = outerSource
            } else if (Regex(Regex.escape(outerSource)).containsMatchIn(LanguageConfig.sourceSupportAlt())) {
                source = outerSource
            }

            val systemTag = Locale.getDefault().language
            // Java reports Filipino as "fil", and it is stored here as "tl". The stored target is
            // not checked against any list; only the intent extra is.
            val normalizedSystemTag = if (systemTag == "fil") "tl" else systemTag
            var target = sp.getString("key_target_lang", normalizedSystemTag) ?: normalizedSystemTag
            val outerTarget = activity?.intent?.getStringExtra("camera_target_language") ?: target
            Log.d("applog", "outside target:${outerTarget}")

            val targetLanguageConfig = LanguageConfig.targetLanguage.value
            if (Regex(Regex.escape(outerTarget)).containsMatchIn(targetLanguageConfig)) {
                target = outerTarget
            }

            // Setting these values triggers updateSourceLabel and updateTargetLabel.
            sourceLanguage.value = source
            targetLanguage.value = target
        }
    }

    /**
     * Only an ACTION_SEND intent carrying an EXTRA_STREAM Uri is handled. Anything else leaves the
     * screen in INIT.
     */
    private fun handleShareIntent() {
        val intent = requireActivity().intent ?: return
        if (intent.action == Intent.ACTION_SEND) {
            (intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))?.let(::onGalleryUri)
        }
    }

    override fun onClick(view: View) {
        when (view.id) {
            // The network check comes before any state change, so an offline tap leaves the screen
            // as it was. In a processing state nothing happens here, and startProcessing also
            // makes the button unclickable then.
            R.id.btn_control -> {
                if (view.isThrottled()) return
                if (!LanguagePrefs.isNetworkAvailable(view.context)) {
                    Snackbar.make(view, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                    return
                }
                when (captureState) {
                    INIT -> {
                        // The state is set before capture so that onImageCaptured and the later
                        // result handling find PROCESSING_CAMERA.
                        captureState = PROCESSING_CAMERA
                        startProcessing()
                        mCameraSource.capture()
                        context?.track("PT_camera_click")
                    }
                    SUCCESS_CAMERA, SUCCESS_GALLERY, FAIL_CAMERA, FAIL_GALLERY -> {
                        resetCamera()
                        context?.track("PT_camera_refresh")
                    }
                }
            }
            R.id.iv_select_image -> {
                if (view.isThrottled()) return
                if (!LanguagePrefs.isNetworkAvailable(view.context)) {
                    Snackbar.make(view, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                    return
                }
                try {
                    // The picked Uri arrives in onActivityResult under REQUEST_GALLERY. If no app
                    // can handle the pick, the error toast appears instead and hides after 2000
                    // ms.
                    startActivityForResult(Intent(Intent.ACTION_PICK).apply { type = "image/*" }, REQUEST_GALLERY)
                    context?.track("PT_gallery_click")
                } catch (e: ActivityNotFoundException) {
                    binding.failToast.visibility = View.VISIBLE
                    binding.failToastText.text = context?.getString(R.string.gallery_not_found)
                    binding.failToast.postDelayed({ hideErrorView() }, 2000)
                }
            }
            // This branch runs only while the toggle's listener is this fragment. After a
            // successful recognition, finishProcessing replaces the listener with the contrast
            // action until resetCamera restores it.
            R.id.torch_selector -> {
                val isChecked = (view as? Checkable)?.isChecked == true
                mCameraSource.setTorch(isChecked)
                flashOn = isChecked
                context?.track("PT_flash_click")
            }
            R.id.iv_finish -> {
                if (view.isThrottled()) return
                // In V3 the button acts as back-to-preview while a result is shown. In V4 it
                // always closes the activity.
                when (mStyle) {
                    Style.V3 -> {
                        if (captureState == SUCCESS_GALLERY ||
                            captureState == FAIL_GALLERY ||
                            captureState == SUCCESS_CAMERA ||
                            captureState == FAIL_CAMERA) {
                            resetCamera()
                        } else {
                            context?.track("PT_exit")
                            activity?.finish()
                        }
                    }
                    Style.V4 -> {
                        context?.track("PT_exit")
                        activity?.finish()
                    }
                }
            }
            R.id.tv_source_language,
            R.id.tv_target_language,
            R.id.language_selector -> {
                // The event's "type" value depends on the state: INIT sends "1", SUCCESS_GALLERY
                // "3" and SUCCESS_CAMERA "5". Other states open the picker without sending the
                // event.
                if (view.isThrottled()) return
                showLanguagePicker(view.context, view)
                val context = context ?: return
                when (captureState) {
                    INIT -> context.track("PT_lan_click", "type", "1")
                    SUCCESS_CAMERA -> context.track("PT_lan_click", "type", "5")
                    SUCCESS_GALLERY -> context.track("PT_lan_click", "type", "3")
                }
            }
            R.id.iv_exchange -> {
                if (view.isThrottled()) return
                // With source "en" and target "fr", preferences and LiveData become source "fr"
                // and target "en". updateTargetLabel then rechecks whether the new target can
                // itself be swapped back. Swapping does not rerun recognition.
                val context = view.context
                val target = targetLanguage.value
                val source = sourceLanguage.value
                if (target != null && source != null) {
                    LanguagePrefs.save(context, "key_source_lang", target)
                    LanguagePrefs.save(context, "key_target_lang", source)
                    sourceLanguage.value = target
                    targetLanguage.value = source
                }

                this.context?.track("PT_lan_click_switch")
            }
        }
    }

    /**
     * The gallery result is handed to onGalleryUri. The two language results are only written to
     * preferences and do not touch the LiveData, and the `return` inside let leaves
     * onActivityResult when context is null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_GALLERY -> {
                data?.data?.let(::onGalleryUri)
            }
            REQUEST_SOURCE -> data?.getStringExtra("languageTag")?.let {
                val context = context ?: return
                LanguagePrefs.save(context, "key_source_lang", it)
            }
            REQUEST_TARGET -> data?.getStringExtra("languageTag")?.let {
                val context = context ?: return
                LanguagePrefs.save(context, "key_target_lang", it)
            }
        }
    }

    /**
     * The guard is false when the activity is null or destroyed, and then the capture is dropped.
     * Metadata is stored before loadImage so its ready callback does not synthesize one. The
     * toggle state is saved into flashOn before the torch is switched off.
     */
    override fun onImageCaptured(data: ByteArray, metadata: ImageMetadata) {
        if (!isDetached && activity?.isDestroyed == false) {
            this.metadata = metadata
            loadImage(data)
            flashOn = binding.torchSelector.isChecked
            mCameraSource.setTorch(false)
        }
    }

    /**
     * requireActivity throws if the fragment is no longer attached when the error arrives.
     */
    override fun onCameraError(exception: Exception) {
        onCameraUnavailable(requireActivity())
    }

    override fun onTorchStateChanged(state: Int) {
        // 0 checks the torch toggle, 1 clears it
        when (state) {
            0 -> binding.torchSelector.isChecked = true
            1 -> binding.torchSelector.isChecked = false
        }
    }

    /**
     * flashOn is left unchanged, so the next resetCamera switches the torch back on if it was on.
     */
    override fun onPause() {
        super.onPause()
        mCameraSource.setTorch(false)
    }

    /**
     * The dialog cannot be cancelled, so OK is the only way out, and OK finishes the activity.
     */
    private fun onCameraUnavailable(context: Context) {
        AlertDialog.Builder(context)
                .setTitle(android.R.string.dialog_alert_title)
                .setMessage(R.string.camera_unavailable)
                .setPositiveButton(android.R.string.ok) { _, _ -> onCameraUnavailableConfirmed() }
                .setCancelable(false)
                .create()
                .show()
    }

    /**
     * Restores every control that startProcessing and finishProcessing changed, puts captureState
     * back to INIT and clears the last result. If exitOnReset is set, it closes the activity and
     * changes nothing else.
     */
    private fun resetCamera() {
        if (exitOnReset) {
            activity?.finish()
            return
        }
        completeResult = null
        captureState = INIT
        binding.btnControl.visibility = View.VISIBLE
        binding.btnControl.setState(binding.btnControl.cameraState)
        binding.btnControl.animation?.cancel()
        binding.btnControl.isClickable = true
        binding.overlay.visibility = View.GONE
        // The overlay disappears at once, but a visible preview image stays for 500 ms before it
        // turns invisible. The coroutine runs on the fragment's lifecycleScope. A preview that is
        // already GONE is left as it is.
        if (binding.ivPreview.visibility != View.GONE) {
            lifecycleScope.launch(Dispatchers.Main) {
                delay(500)
                binding.ivPreview.visibility = View.INVISIBLE
            }
        }
        // Takes the toggle back from the contrast action set in finishProcessing and restores its
        // torch drawable.
        binding.torchSelector.setOnClickListener(this)
        binding.torchSelector.visibility = View.VISIBLE
        binding.ivSelectImage.visibility = View.VISIBLE
        binding.torchSelector.setButtonDrawable(R.drawable.selector_torch)
        binding.progress.visibility = View.GONE
        binding.tvSourceLanguage.isClickable = true
        binding.tvTargetLanguage.isClickable = true
        binding.languageSelector.background?.alpha = 255
        binding.languageSelector.isClickable = true
        when (mStyle) {
            Style.V3 -> {
                // A null context returns from resetCamera here, which skips the swap-button
                // restore and the setTorch call below.
                binding.tvSourceLanguage.setTextColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg))
                binding.tvTargetLanguage.setTextColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg))
            }
            Style.V4 -> {
                binding.tvSourceLanguage.setTextColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg_v4))
                binding.tvTargetLanguage.setTextColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg_v4))
            }
        }
        // The swap button is restored only while updateTargetLabel has it enabled. Otherwise it
        // keeps its 0.5 alpha.
        if (binding.ivExchange.isEnabled) {
            binding.ivExchange.alpha = 1f
            binding.ivExchange.isClickable = true
        }
        mCameraSource.setTorch(flashOn)
    }


    /**
     * Locks and dims the language controls and the capture button, then hides the overlay, torch
     * and gallery button. It does not change captureState: onClick and onGalleryUri set the state
     * first, and the picker sets it afterwards. The progress spinner is shown by the caller or by
     * loadImage.
     */
    private fun startProcessing() {
        binding.tvSourceLanguage.isClickable = false
        binding.tvTargetLanguage.isClickable = false
        binding.btnControl.startAnimation(binding.btnControl.captureAnimation)
        binding.btnControl.isClickable = false
        // 102 of 255 dims the selector background to 40%; finishProcessing and resetCamera set it back to 255.
        binding.languageSelector.background?.alpha = 102
        binding.languageSelector.isClickable = false
        when (mStyle) {
            Style.V3 -> {
                binding.tvSourceLanguage.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_tool_bg2))
                binding.tvTargetLanguage.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_tool_bg2))
            }
            Style.V4 -> {
                binding.tvSourceLanguage.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_tool_bg2_v4))
                binding.tvTargetLanguage.setTextColor(ContextCompat.getColor(requireContext(), R.color.camera_tool_bg2_v4))
            }
        }
        binding.ivExchange.alpha = .5f
        binding.ivExchange.isClickable = false
        binding.overlay.visibility = View.INVISIBLE
        binding.torchSelector.visibility = View.INVISIBLE
        binding.ivSelectImage.visibility = View.INVISIBLE
    }

    /**
     * Called after every recognition result. The button goes to resultState, so the next click
     * resets. On success the torch toggle becomes the contrast button. On failure it stays
     * invisible from startProcessing. The gallery button stays hidden in both cases, and the swap
     * icon gets full alpha back but stays unclickable until resetCamera.
     */
    private fun finishProcessing(success: Boolean) {
        binding.progress.visibility = View.GONE
        binding.tvSourceLanguage.isClickable = true
        binding.tvTargetLanguage.isClickable = true
        binding.btnControl.animation?.cancel()
        binding.btnControl.setState(binding.btnControl.resultState)
        binding.btnControl.isClickable = true
        binding.btnControl.visibility = View.VISIBLE
        binding.languageSelector.background?.alpha = 255
        binding.languageSelector.isClickable = true
        when (mStyle) {
            Style.V3 -> {
                binding.tvSourceLanguage.setTextColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg))
                binding.tvTargetLanguage.setTextColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg))
            }
            Style.V4 -> {
                binding.tvSourceLanguage.setTextColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg_v4))
                binding.tvTargetLanguage.setTextColor(ContextCompat.getColor(context ?: return, R.color.camera_tool_bg_v4))
            }
        }
        if (binding.ivExchange.isEnabled) {
            binding.ivExchange.alpha = 1f
            binding.ivExchange.isClickable = false
        }
        if (success) {
            binding.torchSelector.visibility = View.VISIBLE
            binding.torchSelector.setButtonDrawable(R.drawable.ic_contrast)
            binding.torchSelector.setOnClickListener{
                startContrast()
            }
        }
        binding.ivSelectImage.visibility = View.INVISIBLE
    }

    /**
     * Moves PROCESSING_* or FAIL_* to the matching SUCCESS_* state, logs the success events, then
     * loads the rendered bitmap into the overlay. If either language value is null, the `?:
     * return` inside the event map leaves before the overlay is loaded.
     */
    private fun showResultImage(bitmap: Bitmap?) {
        when (captureState) {
            PROCESSING_GALLERY -> {
                captureState = SUCCESS_GALLERY
                context?.track("PT_gallery_recognize_success")
                context?.track(
                        "Trans_translate_success",
                        hashMapOf(
                                "language" to "${sourceLanguage.value?: return}-${targetLanguage.value?: return}",
                                "moduleType" to "modulePic"
                        )
                )
            }
            PROCESSING_CAMERA -> {
                captureState = SUCCESS_CAMERA
                context?.track("PT_camera_recognize_success")
                context?.track(
                        "Trans_translate_success",
                        hashMapOf(
                                "language" to "${sourceLanguage.value?: return}-${targetLanguage.value?: return}",
                                "moduleType" to "modulePic"
                        )
                )
            }
            // FAIL_* is reached here when the picker resubmits after a failure and the new run
            // succeeds.
            FAIL_GALLERY -> captureState = SUCCESS_GALLERY
            FAIL_CAMERA -> captureState = SUCCESS_CAMERA
        }
        // The overlay becomes visible only once Glide delivers the drawable, so a failed load
        // keeps it hidden. Returning false lets Glide continue its normal handling in both
        // callbacks.
        Glide.with(context ?: return)
            .load(bitmap)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    return false
                }

                override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?,
                                             dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    binding.overlay.visibility = View.VISIBLE
                    return false
                }
            })
            .into(binding.overlay)
    }

    /**
     * Shows the exception message, or an empty string, for 2000 ms. It maps the error type to an
     * event code: MlKitException sends "timeout", IOException "network_problem" and anything else
     * "recognize_fail". onRecognizeError sets the FAIL_* state first, which picks the camera or
     * gallery event name.
     */
    private fun showErrorMessage(error: Throwable?) {
        binding.failToast.visibility = View.VISIBLE
        binding.failToastText.text = error?.message ?: ""
        binding.failToast.postDelayed({ hideErrorView() }, 2000)
        when (captureState) {
            FAIL_CAMERA -> {
                when (error) {
                    is MlKitException -> {
                        context?.track("PT_camera_recognize_failure", "errorcode", "timeout")
                    }
                    is IOException -> {
                        context?.track("PT_camera_recognize_failure", "errorcode", "network_problem")
                    }
                    else -> {
                        context?.track("PT_camera_recognize_failure", "errorcode", "recognize_fail")
                    }
                }
            }
            FAIL_GALLERY -> {
                when (error) {
                    is MlKitException -> {
                        context?.track("PT_gallery_recognize_failure", "errorcode", "timeout")
                    }
                    is IOException -> {
                        context?.track("PT_gallery_recognize_failure", "errorcode", "network_problem")
                    }
                    else -> {
                        context?.track("PT_gallery_recognize_failure", "errorcode", "recognize_fail")
                    }
                }
            }
        }
        // The final failure event is skipped when either language value is null.
        context?.track("Trans_translate_failure",
                hashMapOf(
                        "language" to "${sourceLanguage.value?: return}-${targetLanguage.value?: return}",
                        "moduleType" to "modulePic",
                        "errorMessage" to (error?.message?: "unknown error")
                ))
    }

    /**
     * Hides the toast for the gallery-missing and recognition-error paths.
     */
    private fun hideErrorView() {
        binding.failToast.visibility = View.GONE
    }

    /**
     * Hides the toast for the image-load failure path in loadImage.
     */
    private fun dismissErrorView() {
        binding.failToast.visibility = View.GONE
    }

    /**
     * Shows the language name in the device locale. For example, "fr" shows "French" on an English
     * device.
     */
    private fun updateSourceLabel(sourceTag: String) {
        val locale = Locale.forLanguageTag(sourceTag)
        binding.tvSourceLanguage.text = locale.displayLanguage
    }

    /**
     * Besides the label, this enables the swap button only when the target also appears in the
     * source support list. For example, a target missing from that list disables the button and
     * sets its alpha to 0.5. It returns early while either value is null.
     */
    private fun updateTargetLabel(targetTag: String) {
        val locale = Locale.forLanguageTag(targetTag)
        binding.tvTargetLanguage.text = locale.displayLanguage
        val target = targetLanguage.value ?: return
        sourceLanguage.value ?: return
        binding.ivExchange.isEnabled = LanguageConfig.sourceSupport().contains(target)
        binding.ivExchange.alpha = if (binding.ivExchange.isEnabled) 1f else .5f
    }

    /**
     * Builds a bottom sheet with a source wheel and a target wheel, preselected from the current
     * values. Submit saves both choices, updates the LiveData and, when a result or failure is on
     * screen, reruns recognition on the preview image with the new pair.
     */
    @SuppressLint("InflateParams")
    private fun showLanguagePicker(context: Context, anchor: View) {
        val sheet = BottomSheetDialog(requireActivity())
        val view = LayoutInflater.from(context).inflate(R.layout.layout_language_picker, null)
        when (mStyle) {
            Style.V3 -> view.setBackgroundResource(R.drawable.picker_bg)
            Style.V4 -> view.setBackgroundResource(R.drawable.picker_bg_v4)
        }
        sheet.setContentView(view)
        // Makes the sheet's own container transparent, so only the inflated view's background is
        // drawn.
        sheet.window?.findViewById<View>(R.id.design_bottom_sheet)?.setBackgroundResource(
            android.R.color.transparent
        )
        val sourceWheel = view.findViewById<WheelView>(R.id.np_source_picker)
        val targetWheel = view.findViewById<WheelView>(R.id.np_target_picker)
        val submit = view.findViewById<View>(R.id.submit_language)

        // The alternate source list is added only when BuildFlags.SUPPORT_TRAD_CHINESE is set.
        val sourceLocales = if (BuildFlags.SUPPORT_TRAD_CHINESE) {
            LanguagePrefs.localesOf(LanguageConfig.sourceSupport(), LanguageConfig.sourceSupportAlt())
        } else {
            LanguagePrefs.localesOf(LanguageConfig.sourceSupport())
        }
        val sourceItems = Array(sourceLocales.size()) { index ->
            val locale = sourceLocales[index]
            LanguageItem(locale.language, locale.displayLanguage)
        }
        // If two items share the current code, the later one is selected. With no match, -1
        // becomes position 0.
        val sourceIndex = sourceLanguage.value?.let { code ->
            sourceItems.indexOfLast { it.code == code }
        }?.takeIf { it != -1 } ?: 0
        sourceWheel.setData(sourceItems.toList())
        sourceWheel.setSelectedItemPosition(sourceIndex)

        val targetLocales = LanguagePrefs.localesOf(LanguageConfig.targetLanguage.value)
        val targetItems = Array(targetLocales.size()) { index ->
            val locale = targetLocales[index]
            LanguageItem(locale.language, locale.displayLanguage)
        }
        // The range includes size(); LocaleListCompat.get returns null past the end
        val targetIndex = targetLanguage.value?.let { code ->
            (0..targetLocales.size()).firstOrNull { targetLocales[it]?.language == code }
        } ?: 0
        targetWheel.setData(targetItems.toList())
        targetWheel.setSelectedItemPosition(targetIndex)

        // The holders are mutable cells shared between the wheel listeners and the submit closure.
        // They start from each wheel's position after preselection, so submitting without
        // scrolling keeps the current pair.
        val sourceChoice = Ref.ObjectRef<LanguageItem>()
        sourceChoice.element = sourceItems[sourceWheel.selectedItemPosition]
        val sourceItemSelectedListener = SourceItemSelectedListener(sourceChoice)
        val targetChoice = Ref.ObjectRef<LanguageItem>()
        targetChoice.element = targetItems[targetWheel.selectedItemPosition]
        val targetItemSelectedListener = TargetItemSelectedListener(targetChoice)

        sourceWheel.setOnItemSelectedListener(sourceItemSelectedListener)
        targetWheel.setOnItemSelectedListener(targetItemSelectedListener)
        // Preferences and LiveData are updated, and the sheet dismissed, before the network check.
        // Going offline therefore still changes the language pair, but skips recognition and the
        // final event.
        submit.setOnClickListener {
            LanguagePrefs.save(context, "key_source_lang", sourceChoice.element.code)
            LanguagePrefs.save(context, "key_target_lang", targetChoice.element.code)
            sourceLanguage.value = sourceChoice.element.code
            targetLanguage.value = targetChoice.element.code
            if (sheet.isShowing) {
                sheet.dismiss()
            }
            when (captureState) {
                SUCCESS_CAMERA,
                SUCCESS_GALLERY,
                FAIL_CAMERA,
                FAIL_GALLERY -> {
                    if (!LanguagePrefs.isNetworkAvailable(context)) {
                        Snackbar.make(anchor, R.string.network_unavailable, Snackbar.LENGTH_SHORT).show()
                        return@setOnClickListener
                    }
                    // The image to reprocess is the preview drawable rendered to a bitmap, and it
                    // goes through the asLiveData overload that takes no metadata. Only SUCCESS_*
                    // maps back to PROCESSING_*. FAIL_* stays as it is, and showResultImage or
                    // onRecognizeError handle it.
                    val drawable = binding.ivPreview.drawable
                    if (drawable != null) {
                        val bitmap = drawable.toBitmap()
                        binding.progress.visibility = View.VISIBLE
                        startProcessing()
                        captureState = when (captureState) {
                            SUCCESS_CAMERA -> PROCESSING_CAMERA
                            SUCCESS_GALLERY -> PROCESSING_GALLERY
                            else -> captureState
                        }
                        val source = sourceLanguage.value
                        val target = targetLanguage.value
                        if (source != null && target != null) {
                            viewModel
                                    .asLiveData(bitmap, source, target)
                                    .observe(viewLifecycleOwner, Observer { handleRecognitionResult(it) })
                        }
                    }
                }
                else -> Unit
            }
            // Logs the chosen pair as "source&target", for example "en&fr", only when both values
            // are non-null.
            context.track(
                    "PT_lan_click_success",
                    "source_target_language",
                    "${sourceLanguage.value?: return@setOnClickListener}&${targetLanguage.value?: return@setOnClickListener}"
            )
        }
        sheet.setOnShowListener { onPickerShown() }
        sheet.setOnDismissListener { onPickerDismissed() }
        targetWheel.setVibratorEnable(true)
        sourceWheel.setVibratorEnable(true)
        sheet.show()
    }

    /**
     * The on-screen selector is hidden while the sheet covers it.
     */
    private fun onPickerShown() {
        binding.languageSelector.visibility = View.INVISIBLE
    }

    /**
     * The activity null check covers a dismissal that happens after the fragment has left its
     * activity.
     */
    private fun onPickerDismissed() {
        if (activity == null) return
        binding.languageSelector.visibility = View.VISIBLE
        ImmersionBar.with(this).fullScreen(true).init()
    }

    // Holding the preview hides the translated overlay; releasing shows it again
    private fun onPreviewTouch(event: MotionEvent): Boolean {
        // Only in a success state do press and release hide and show the overlay.
        when (captureState) {
            SUCCESS_CAMERA, SUCCESS_GALLERY -> when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (binding.overlay.visibility != View.GONE) {
                        binding.overlay.visibility = View.GONE
                    }
                }
                MotionEvent.ACTION_UP -> {
                    if (binding.overlay.visibility != View.VISIBLE) {
                        binding.overlay.visibility = View.VISIBLE
                    }
                }
            }
        }
        // Returning true for ACTION_DOWN is what lets the view receive the matching ACTION_UP. It
        // also consumes touches in every other state.
        return true
    }

    /**
     * The state constants are only compared for equality, so only their distinctness matters. The
     * request codes tell activity results apart in onActivityResult.
     */
    companion object {
        private const val REQUEST_GALLERY = 1000
        private const val REQUEST_SOURCE = 1100
        private const val REQUEST_TARGET = 1200
        private const val INIT = 100
        private const val PROCESSING_CAMERA = 500
        private const val SUCCESS_CAMERA = 400
        private const val FAIL_CAMERA = 402
        private const val PROCESSING_GALLERY = 501
        private const val SUCCESS_GALLERY = 401
        private const val FAIL_GALLERY = 403

        var sessionCount: Int = 0
    }

    /**
     * Called only from the OK button of the camera-unavailable dialog.
     */
    private fun onCameraUnavailableConfirmed() {
        activity?.finish()
    }

    /**
     * Only a processing state turns into its FAIL_* counterpart. A rerun that fails while already
     * in FAIL_* keeps that state.
     */
    private fun onRecognizeError(error: Throwable?) {
        captureState = when (captureState) {
            PROCESSING_CAMERA -> FAIL_CAMERA
            PROCESSING_GALLERY -> FAIL_GALLERY
            else -> captureState
        }
        showErrorMessage(error)
    }

    /**
     * Entry point for shared and picked images. Clearing metadata makes loadImage build it from
     * the decoded bitmap. The state is set before startProcessing and loadImage so the result
     * handling sees PROCESSING_GALLERY.
     */
    fun onGalleryUri(uri: Uri) {
        metadata = null
        captureState = PROCESSING_GALLERY
        startProcessing()
        loadImage(uri)
        context?.track("PT_gallery_iden_click")
    }

    /**
     * Runs the same steps as onGalleryUri.
     */
    fun onGalleryUriPicked(uri: Uri) {
        metadata = null
        captureState = PROCESSING_GALLERY
        startProcessing()
        loadImage(uri)
        context?.track("PT_gallery_iden_click")
    }

    /**
     * Accepts either captured bytes or a Uri. A load failure shows a toast and calls resetCamera,
     * which may close the activity if exitOnReset is set. On success it shows the preview and
     * spinner and fills in any missing metadata. It then starts recognition, with each language
     * falling back to "en" if null.
     */
    private fun loadImage(data: Any) {
        Glide.with(requireContext())
            .asBitmap()
            .load(data)
            .listener(object : RequestListener<Bitmap> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Bitmap>?, isFirstResource: Boolean): Boolean {
                    binding.failToast.visibility = View.VISIBLE
                    binding.failToastText.text = getString(R.string.load_image_fail)
                    binding.failToast.postDelayed({ dismissErrorView() }, 2000)
                    resetCamera()
                    return false
                }

                override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>?,
                                             dataSource: DataSource, isFirstResource: Boolean): Boolean {
                    binding.ivPreview.visibility = View.VISIBLE
                    val source = sourceLanguage.value ?: "en"
                    val target = targetLanguage.value ?: "en"
                    binding.progress.visibility = View.VISIBLE
                    if (metadata == null) {
                        // Width and height come from the decoded bitmap, which Glide may have
                        // downsampled to fit ivPreview. The remaining fields take fixed values.
                        metadata = ImageMetadata(resource.width, resource.height, 0, CameraFacing.BACK, ImageFormat.JPEG)
                    }
                    Log.d("applog","source:$source $target")
                    metadata?.let {
                        viewModel
                                .asLiveData(resource,
                                            it,
                                            source,
                                            target)
                                .observe(viewLifecycleOwner, Observer { result -> handleRecognitionResult(result) })
                    }
                    context?.track(
                            "Trans_start_translate",
                            hashMapOf(
                                    "language" to "$source-$target",
                                    "moduleType" to "modulePic"
                            )
                    )
                    // Returning false lets Glide still place the bitmap into ivPreview.
                    return false
                }
            })
            .into(binding.ivPreview)
    }

    /**
     * The success or failure state change happens first, then finishProcessing updates the
     * controls, which depends on whether the result succeeded.
     */
    private fun handleRecognitionResult(result: Result<CompleteResult>) {
        if (result.isSuccess) {
            completeResult = result.getOrNull()
            showResultImage(completeResult?.renderResult)
        } else {
            onRecognizeError(result.exceptionOrNull())
        }
        finishProcessing(result.isSuccess)
    }

    /**
     * putBinder requires an IBinder, so the result travels in the extras as a CompleteTransfer
     * object rather than as serialized data. The value is non-null when reached from the contrast
     * button, since that button is only installed after a success and resetCamera removes it.
     */
    private fun startContrast(){
        val bundle = Bundle()
        bundle.putBinder("complete_result", CompleteTransfer(completeResult))
        val context = context ?: return
        val intent = Intent(context, ContrastActivity::class.java)
        intent.putExtras(bundle)
        startActivity(intent)
        this.context?.track("PT_camera_contrast")
    }

}

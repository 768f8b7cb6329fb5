/*
 * Tests of the language pair. They cover restoring it from preferences, accepting extras, the
 * picker, the swap button, offline handling and the results of language screens. All checks go
 * through the preferences file the screen saves to.
 */
package app.camera

import android.app.Activity
import android.content.Intent
import android.view.View
import com.photo.translation.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class LanguageTest : ScreenTest() {

    /**
     * commit writes at once, so the screen reads this pair when it starts.
     */
    private fun savePair(source: String, target: String) =
        prefs.edit().putString("key_source_lang", source).putString("key_target_lang", target).commit()

    @Test
    fun restoresTheSavedPairAndTakesOnlySupportedExtras() {
        // es is a source language and replaces French, while xx is unknown, so the saved German
        // stays. In the second start, ru is not among the source languages, so French stays, and
        // ja is a target, so it is taken.
        savePair("fr", "de")
        val sourceExtra = start(Intent().putExtra("camera_source_language", "es").putExtra("camera_target_language", "xx"))
        assertEquals("Spanish", sourceExtra.text(R.id.tv_source_language))
        assertEquals("German", sourceExtra.text(R.id.tv_target_language))
        val targetExtra = start(Intent().putExtra("camera_source_language", "ru").putExtra("camera_target_language", "ja"))
        assertEquals("French", targetExtra.text(R.id.tv_source_language))
        assertEquals("Japanese", targetExtra.text(R.id.tv_target_language))
    }

    @Test
    fun pickerSavesTheChosenPairAndShowsIt() {
        // One step down each wheel from English gives Spanish on both.
        savePair("en", "en")
        val activity = start()
        activity.tap(R.id.tv_source_language)
        val sheet = ShadowDialog.getLatestDialog()
        scroll(sheet.findViewById(R.id.np_source_picker))
        scroll(sheet.findViewById(R.id.np_target_picker))
        sheet.findViewById<View>(R.id.submit_language).performClick()
        assertEquals("es", prefs.getString("key_source_lang", null))
        assertEquals("es", prefs.getString("key_target_lang", null))
        assertEquals("Spanish", activity.text(R.id.tv_source_language))
        assertEquals("Spanish", activity.text(R.id.tv_target_language))
    }

    @Test
    fun swapSavesTheSwappedPairOnceATapWhenTheTargetIsASource() {
        savePair("en", "es")
        val activity = start()
        activity.tap(R.id.iv_exchange)
        // This click comes within the throttle window of the tap, so only one swap happens: en, es
        // becomes es, en.
        activity.findViewById<View>(R.id.iv_exchange).performClick()
        assertEquals("es", prefs.getString("key_source_lang", null))
        assertEquals("en", prefs.getString("key_target_lang", null))
        assertEquals("Spanish", activity.text(R.id.tv_source_language))
        assertEquals("English", activity.text(R.id.tv_target_language))
        val japanese = start(Intent().putExtra("camera_target_language", "ja"))
        // Japanese is not a source language, so a pair with it as target cannot be swapped.
        assertFalse(japanese.findViewById<View>(R.id.iv_exchange).isEnabled)
    }

    @Test
    fun offlineCaptureAndGalleryShowTheSnackbarAndStartNothing() {
        val activity = start()
        goOffline()
        activity.tap(R.id.btn_control)
        // Offline, a capture shows the snackbar, the gallery starts no activity, and the preview
        // stays hidden.
        assertEquals(app.getString(R.string.network_unavailable), activity.text(com.google.android.material.R.id.snackbar_text))
        activity.tap(R.id.iv_select_image)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.iv_preview).visibility)
    }

    @Suppress("DEPRECATION")
    @Test
    fun languageResultsSaveTheirTag() {
        val fragment = start().fragment()
        // Request code 1100 saves the returned tag as the source and 1200 as the target.
        fragment.onActivityResult(1100, Activity.RESULT_OK, Intent().putExtra("languageTag", "de"))
        fragment.onActivityResult(1200, Activity.RESULT_OK, Intent().putExtra("languageTag", "it"))
        assertEquals("de", prefs.getString("key_source_lang", null))
        assertEquals("it", prefs.getString("key_target_lang", null))
    }
}

/*
 * Language lists, saved choices and small helpers. Language lists are comma-joined code strings,
 * and choices are saved to the prefer_camera preferences file.
 */
package util

import android.content.Context
import android.net.ConnectivityManager
import androidx.core.os.LocaleListCompat

data class LanguageItem(val code: String, val name: String) {
    /**
     * The wheel shows items by toString, so it shows the name and not the code.
     */
    override fun toString() = name
}

object LanguageCodes {
    val ALL = listOf("en", "es", "fr", "de", "it", "pt", "ru", "ja", "ko", "zh", "ar", "hi", "tl")
}

object LanguageConfig {
    /** The Latin-script languages the text recognizer reads. */
    fun sourceSupport() = "en,es,fr,de,it,pt"

    fun sourceSupportAlt() = "zh-TW"

    /**
     * A Lazy, so callers read value and the join runs only once.
     */
    val targetLanguage = lazy { LanguageCodes.ALL.joinToString(",") }
}

object LanguagePrefs {
    fun save(context: Context, key: String, value: String) {
        // apply writes to disk in the background, but the in-memory value is visible at once.
        context.getSharedPreferences("prefer_camera", Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    fun localesOf(vararg tags: String): LocaleListCompat = LocaleListCompat.forLanguageTags(tags.joinToString(","))
}

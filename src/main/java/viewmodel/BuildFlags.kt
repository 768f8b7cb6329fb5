/*
 * Compile-time switches and the translation endpoint used by TranslateViewModel.
 */
package viewmodel

object BuildFlags {
    const val SUPPORT_TRAD_CHINESE = false

    /** The translation server: POST text, query from and to, answers the translated text. */
    const val TRANSLATE_SERVER = "http://127.0.0.1:8796/translate"
}

/*
 * Holds one translation outcome: the overlay bitmap, and each recognised block with its box in the
 * pixels of the image that was read.
 */
package com.talpa.translate.ocr.datasource

import android.graphics.Bitmap
import android.graphics.Rect

/** The blocks of text read from a picture with their translations, and the translations drawn over it. */
class CompleteResult(val renderResult: Bitmap, val blocks: List<Block>) {
    data class Block(val text: String, val translation: String, val box: Rect)
}

// Stand-in for ML Kit's InputImage (see TextRecognition.kt): a bitmap and its rotation.
package com.google.mlkit.vision.common

import android.graphics.Bitmap

class InputImage private constructor(val bitmap: Bitmap, val rotationDegrees: Int) {
    companion object {
        /**
         * Any rotation is accepted here, unlike ML Kit, which throws unless it is 0, 90, 180 or
         * 270.
         */
        fun fromBitmap(bitmap: Bitmap, rotationDegrees: Int) = InputImage(bitmap, rotationDegrees)
    }
}

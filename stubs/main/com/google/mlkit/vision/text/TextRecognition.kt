// Stand-in for ML Kit's on-device text recognizer, which can't run on the JVM: the members this
// app calls, handing the picture on to Debian's tesseract (TSV output, words grouped by block).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.File
import java.io.IOException
import java.util.concurrent.Executors

object TextRecognition {
    /**
     * The options are ignored here, whereas ML Kit uses them to choose the script model.
     */
    fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

/**
 * Text here holds only its blocks, without the whole recognized string that ML Kit's Text also
 * gives.
 */
class Text(val textBlocks: List<TextBlock>) {
    /**
     * A block carries only its text and box, not the lines, corner points and language of ML Kit's
     * TextBlock.
     */
    class TextBlock(val text: String, val boundingBox: Rect?)
}

class TextRecognizer internal constructor() {

    private val executor = Executors.newSingleThreadExecutor()

    fun process(image: InputImage): Task<Text> = Tasks.call(executor) { recognize(image) }

    private fun recognize(image: InputImage): Text {
        var bitmap = image.bitmap
        if (image.rotationDegrees != 0) {
            val matrix = Matrix().apply { postRotate(image.rotationDegrees.toFloat()) }
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        val file = File.createTempFile("ocr", ".png")
        try {
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", file.path, "stdout", "tsv").redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            if (process.waitFor() != 0) throw MlKitException("Text recognition failed: $output", MlKitException.INTERNAL)
            // Word rows: level 5, columns block_num 2, par_num 3, line_num 4, left top width height 6-9, text 11
            val words = output.lineSequence().map { it.split('\t') }
                .filter { it.size == 12 && it[0] == "5" && it[11].isNotBlank() }
            return Text(words.groupBy { it[2] }.values.map { block ->
                val box = Rect()
                block.forEach {
                    val (left, top, width, height) = it.subList(6, 10).map(String::toInt)
                    box.union(Rect(left, top, left + width, top + height))
                }
                val lines = block.groupBy { it[3] to it[4] }.values
                Text.TextBlock(lines.joinToString("\n") { line -> line.joinToString(" ") { it[11] } }, box)
            })
        } catch (e: IOException) {
            throw MlKitException("Text recognition failed: ${e.message}", MlKitException.INTERNAL, e)
        } finally {
            file.delete()
        }
    }
}

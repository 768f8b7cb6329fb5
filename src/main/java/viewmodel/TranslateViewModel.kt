/*
 * Turns a bitmap into a CompleteResult off the main thread. ML Kit first reads the text blocks in
 * the image. Each block's text is then posted to the translation server, and the translations are
 * drawn on a transparent overlay the size of the bitmap. Callers get a one-shot LiveData holding a
 * Result, so failures from reading, the network or the server arrive as Result.failure instead of
 * being thrown.
 */
package viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.talpa.translate.ocr.datasource.CompleteResult
import image.ImageMetadata
import kotlinx.coroutines.Dispatchers
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.ExecutionException

class TranslateViewModel(application: Application) : AndroidViewModel(application) {

    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    /**
     * A capture is read with the rotation its camera reported.
     */
    fun asLiveData(bitmap: Bitmap, metadata: ImageMetadata, source: String, target: String) =
        asLiveData(bitmap, metadata.rotation, source, target)

    /**
     * An image with no camera metadata is read as upright, at 0 degrees.
     */
    fun asLiveData(bitmap: Bitmap, source: String, target: String) = asLiveData(bitmap, 0, source, target)

    /**
     * Each call builds a new LiveData whose block runs on the IO pool once observed. runCatching
     * turns any exception into the single emitted failure.
     */
    private fun asLiveData(bitmap: Bitmap, rotation: Int, source: String, target: String): LiveData<Result<CompleteResult>> =
        liveData(Dispatchers.IO) { emit(runCatching { translate(bitmap, rotation, source, target) }) }

    private fun translate(bitmap: Bitmap, rotation: Int, source: String, target: String): CompleteResult {
        val text = try {
            // Tasks.await blocks this IO thread until recognition ends. It may not be called on
            // the main thread.
            Tasks.await(recognizer.process(InputImage.fromBitmap(bitmap, rotation)))
        } catch (e: ExecutionException) {
            // Rethrows the recognizer's own exception, so the Result carries it rather than the
            // ExecutionException wrapper.
            throw e.cause ?: e
        }
        // Makes one blocking request per block, in order, and the first failure ends the whole
        // result. A block without a box gets an empty Rect.
        val blocks = text.textBlocks.map { block ->
            CompleteResult.Block(block.text, translateText(block.text, source, target), block.boundingBox ?: Rect())
        }
        return CompleteResult(render(bitmap.width, bitmap.height, blocks), blocks)
    }

    private fun translateText(text: String, source: String, target: String): String {
        val query = "?from=${URLEncoder.encode(source, "UTF-8")}&to=${URLEncoder.encode(target, "UTF-8")}"
        val connection = URL(BuildFlags.TRANSLATE_SERVER + query).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
            connection.outputStream.use { it.write(text.toByteArray()) }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                val reason = connection.errorStream?.use { String(it.readBytes()) } ?: ""
                // trim drops the trailing space when there is no error body, so a 502 with an
                // empty body reads "Translation failed (HTTP 502)".
                throw IOException("Translation failed (HTTP ${connection.responseCode}) $reason".trim())
            }
            return connection.inputStream.use { String(it.readBytes()) }
        } finally {
            connection.disconnect()
        }
    }

    /** Each translation on a light box over its block, on an otherwise transparent bitmap. */
    private fun render(width: Int, height: Int, blocks: List<CompleteResult.Block>): Bitmap {
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val background = Paint().apply { color = Color.argb(230, 255, 255, 255) }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK }
        for (block in blocks) {
            val box = block.box
            canvas.drawRect(box, background)
            val lines = block.translation.lines()
            // Lines share 80% of the box height, so a 50-pixel box with two lines gets 20-pixel
            // text.
            paint.textSize = box.height() * .8f / lines.size
            val widest = lines.maxOf { paint.measureText(it) }
            // Then the size shrinks to fit the width: a 200-pixel box whose widest line measures
            // 400 halves the size.
            if (widest > box.width()) paint.textSize *= box.width() / widest
            // Each baseline sits at the bottom of its line's slice, raised by the descent so the
            // letters stay inside the box.
            lines.forEachIndexed { i, line ->
                canvas.drawText(line, box.left.toFloat(), box.top + box.height() * (i + 1f) / lines.size - paint.descent(), paint)
            }
        }
        return result
    }
}

/*
 * Lists the blocks of a result in two-line rows, text above translation. The result is read from
 * the binder extra under complete_result.
 */
package com.talpa.translate.ocr.result

import android.os.Bundle
import android.widget.ListView
import android.widget.SimpleAdapter
import androidx.appcompat.app.AppCompatActivity

/** Each recognised text with its translation beneath it, in reading order. */
class ContrastActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, a wrong binder type or a null result all give an empty list.
        val blocks = (intent.extras?.getBinder("complete_result") as? CompleteTransfer)?.result?.blocks.orEmpty()
        // Sorted by top, then by left. Blocks at top 10, left 50 and at top 10, left 5 are listed
        // with the left 5 one first.
        val rows = blocks.sortedWith(compareBy({ it.box.top }, { it.box.left }))
            .map { mapOf("text" to it.text, "translation" to it.translation) }
        setContentView(ListView(this).apply {
            adapter = SimpleAdapter(this@ContrastActivity, rows, android.R.layout.simple_list_item_2,
                arrayOf("text", "translation"), intArrayOf(android.R.id.text1, android.R.id.text2))
        })
    }
}

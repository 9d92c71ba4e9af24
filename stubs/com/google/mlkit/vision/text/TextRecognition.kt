// Stand-in for ML Kit text recognition (com.google.mlkit:text-recognition, native code that cannot
// run on the JVM): only the members the app calls. Hands the image to Debian's `tesseract` and
// builds the blocks and lines of the result from its TSV output.
package com.google.mlkit.vision.text

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import java.io.IOException
import java.util.concurrent.Executors

class Text(val text: String, val textBlocks: List<TextBlock>) {
    class TextBlock(val text: String, val boundingBox: Rect?, val lines: List<Line>)

    class Line(val text: String, val boundingBox: Rect?)
}

interface TextRecognizer {
    fun process(image: InputImage): Task<Text>
}

object TextRecognition {
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "tesseract").apply { isDaemon = true } }

    @JvmStatic
    fun getClient(options: TextRecognizerOptions): TextRecognizer = object : TextRecognizer {
        override fun process(image: InputImage): Task<Text> {
            val result = TaskCompletionSource<Text>()
            worker.execute {
                try {
                    result.setResult(parse(tesseract(image.bytes, options.language)))
                } catch (e: Exception) {
                    result.setException(e)
                }
            }
            return result.task
        }
    }

    private fun tesseract(image: ByteArray, language: String): String {
        val process = ProcessBuilder("tesseract", "stdin", "stdout", "-l", language, "tsv")
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        process.outputStream.use { it.write(image) }
        val output = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw IOException("tesseract could not read the image")
        return output
    }

    /**
     * TSV columns: level, page, block, paragraph, line, word, left, top, width, height, conf, text.
     * Level 2 rows are blocks, level 4 rows lines and level 5 rows words.
     */
    private fun parse(tsv: String): Text {
        class Row(val level: Int, val block: Int, val key: String, val box: Rect, val word: String)
        val rows = tsv.lineSequence().drop(1).map { it.split('\t') }.filter { it.size >= 12 }.map { c ->
            val (left, top) = c[6].toInt() to c[7].toInt()
            Row(c[0].toInt(), c[2].toInt(), "${c[2]}.${c[3]}.${c[4]}",
                Rect(left, top, left + c[8].toInt(), top + c[9].toInt()), c[11].trim())
        }.toList()
        val blocks = rows.filter { it.level == 2 }.mapNotNull { block ->
            val lines = rows.filter { it.level == 4 && it.block == block.block }.mapNotNull { line ->
                val words = rows.filter { it.level == 5 && it.key == line.key && it.word.isNotEmpty() }
                if (words.isEmpty()) null else Text.Line(words.joinToString(" ") { it.word }, line.box)
            }
            if (lines.isEmpty()) null else Text.TextBlock(lines.joinToString("\n") { it.text }, block.box, lines)
        }
        return Text(blocks.joinToString("\n") { it.text }, blocks)
    }
}

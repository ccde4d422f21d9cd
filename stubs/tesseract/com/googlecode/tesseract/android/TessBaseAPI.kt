// Stand-in for tess-two's TessBaseAPI, whose native library is built for Android devices and can't
// load on this host. It holds only the members services/TesseractOcrService.kt calls and recognises
// text by running Debian's `tesseract` command (packages tesseract-ocr, tesseract-ocr-chi-sim,
// tesseract-ocr-eng) on the image written to a temporary PNG, with the traineddata the app copied.
package com.googlecode.tesseract.android

import android.graphics.Bitmap
import java.io.File

class TessBaseAPI {
    var pageSegMode: Int = PageSegMode.PSM_SINGLE_BLOCK
    private var tessDataDir: File? = null
    private var language = "eng"
    private val variables = linkedMapOf<String, String>()
    private var image: Bitmap? = null

    /** [datapath] is the parent of the tessdata directory; false when a language's data is missing. */
    fun init(datapath: String, language: String): Boolean {
        val dir = File(datapath, "tessdata")
        if (language.split('+').any { !File(dir, "$it.traineddata").isFile }) return false
        tessDataDir = dir
        this.language = language
        return true
    }

    fun setVariable(name: String, value: String): Boolean {
        variables[name] = value
        return true
    }

    fun setImage(bitmap: Bitmap) {
        image = bitmap
    }

    /** The text of the image last set, lines separated by '\n'. */
    @get:JvmName("getUTF8Text")
    val utF8Text: String?
        get() {
            val dataDir = checkNotNull(tessDataDir) { "init was not called" }
            val bitmap = image ?: return null
            val png = File.createTempFile("ocr", ".png")
            try {
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                val command = mutableListOf(
                    "tesseract", png.absolutePath, "stdout", "--tessdata-dir", dataDir.absolutePath,
                    "-l", language, "--psm", pageSegMode.toString(),
                )
                variables.forEach { (name, value) -> command += listOf("-c", "$name=$value") }
                val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD).start()
                val text = process.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                check(process.waitFor() == 0) { "tesseract exited with ${process.exitValue()}" }
                return text
            } finally {
                png.delete()
            }
        }

    fun clear() {
        image = null
    }

    fun recycle() {
        clear()
        tessDataDir = null
    }

    object PageSegMode {
        const val PSM_AUTO = 3
        const val PSM_SINGLE_BLOCK = 6
    }

    companion object {
        const val VAR_CHAR_BLACKLIST = "tessedit_char_blacklist"
    }
}

/*
 * Runs on-device OCR over a list of image URIs with one shared Tesseract engine set up for
 * simplified Chinese plus English. recognizeText moves to the IO dispatcher and lazily builds the
 * engine through ensureApi, which first copies the traineddata assets into app storage. It then
 * decodes each image downsampled and EXIF-rotated, recognizes it, and joins the non-blank page
 * texts under a header carrying the image's 1-based position. apiLock guards both engine creation
 * and each recognition, because the engine holds image state between setImage and clear. release
 * recycles the engine, and a later recognizeText builds a new one.
 */
package com.pelnolin.allen.study.champ.services

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.googlecode.tesseract.android.TessBaseAPI
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.locks.ReentrantLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TesseractOcrService {
    private const val TAG = "TesseractOCR"
    private const val TESSDATA_DIR_NAME = "tesseract"
    private const val TESSDATA_ASSET_DIR = "tessdata"
    private const val OCR_LANGS = "chi_sim+eng"
    /**
     * Cap on either side used by calculateInSampleSize: 5000x3000 halves to 2500x1500, then to
     * 1250x750, giving inSampleSize 4.
     */
    private const val MAX_BITMAP_DIMENSION = 2200

    /**
     * Volatile so the unlocked first read in ensureApi sees an engine published by another thread;
     * writes happen only under apiLock.
     */
    @Volatile
    private var tessBaseApi: TessBaseAPI? = null
    private val apiLock = ReentrantLock()

    suspend fun recognizeText(context: Context, uris: List<Uri>): String = withContext(Dispatchers.IO) {
        // An empty list fails with IllegalArgumentException before any engine or asset work
        // happens.
        require(uris.isNotEmpty()) { "missing image uris" }
        val api = ensureApi(context)
        val results = mutableListOf<String>()

        uris.forEachIndexed { index, uri ->
            Log.i(TAG, "开始识别图片 uri=$uri")
            // A null result, from bounds that cannot be read, skips the image, whereas open or
            // decode failures throw and abort the whole call.
            val bitmap = decodeBitmap(context.contentResolver, uri) ?: return@forEachIndexed
            // This use is the ManagedBitmap extension below, so the bitmap is recycled even if
            // recognition throws.
            bitmap.use {
                val pageText = recognizeBitmap(api, it)
                Log.i(TAG, "本地OCR结果 index=$index text=${pageText.ifBlank { "<empty>" }}")
                if (pageText.isBlank()) {
                    return@forEachIndexed
                }
                // The number comes from the position in uris, so skipped or blank images leave
                // gaps: if the second of three is blank, the headers read 1 and 3.
                results += "第${index + 1}张图片\n$pageText"
            }
        }

        // When nothing was recognized, this yields an empty string rather than throwing.
        val merged = results.joinToString(separator = "\n\n").trim()
        Log.i(TAG, "识别完成，输出长度=${merged.length}")
        merged
    }

    /**
     * Trims every output line and drops blank ones, and a null text becomes an empty string.
     */
    private fun recognizeBitmap(api: TessBaseAPI, bitmap: Bitmap): String {
        apiLock.lock()
        try {
            api.pageSegMode = TessBaseAPI.PageSegMode.PSM_AUTO
            // An empty blacklist excludes no characters, and the next variable keeps the spacing
            // between words in the output.
            api.setVariable(TessBaseAPI.VAR_CHAR_BLACKLIST, "")
            api.setVariable("preserve_interword_spaces", "1")
            api.setImage(bitmap)
            return try {
                api.utF8Text
                    ?.lineSequence()
                    ?.map { it.trim() }
                    ?.filter { it.isNotBlank() }
                    ?.joinToString("\n")
                    .orEmpty()
            } finally {
                // Clears the image and results so the next page starts fresh, even when reading
                // the text throws.
                api.clear()
            }
        } finally {
            apiLock.unlock()
        }
    }

    private fun ensureApi(context: Context): TessBaseAPI {
        // Fast path without the lock once the engine exists.
        tessBaseApi?.let { return it }
        apiLock.lock()
        try {
            // Checked again under the lock so that two threads racing past the first check create
            // only one engine.
            tessBaseApi?.let { return it }
            val tessDataDir = prepareTessData(context)
            val api = TessBaseAPI()
            val initialized = api.init(tessDataDir.absolutePath, OCR_LANGS)
            // tessBaseApi stays null on failure, so the next call tries again with a new engine;
            // this one is released first.
            if (!initialized) {
                api.recycle()
                throw IllegalStateException("Tesseract 初始化失败")
            }
            tessBaseApi = api
            return api
        } finally {
            apiLock.unlock()
        }
    }

    // Tesseract is initialised with the parent of the tessdata directory
    private fun prepareTessData(context: Context): File {
        val baseDir = File(context.filesDir, TESSDATA_DIR_NAME)
        val tessDataDir = File(baseDir, TESSDATA_ASSET_DIR)
        tessDataDir.mkdirs()

        copyAssetIfNeeded(context, "chi_sim.traineddata", tessDataDir)
        copyAssetIfNeeded(context, "eng.traineddata", tessDataDir)
        return baseDir
    }

    private fun copyAssetIfNeeded(context: Context, assetName: String, targetDir: File) {
        val outputFile = File(targetDir, assetName)
        // A non-empty file counts as already copied; a zero-length file is copied over again.
        if (outputFile.exists() && outputFile.length() > 0L) {
            return
        }
        context.assets.open("$TESSDATA_ASSET_DIR/$assetName").use { input ->
            outputFile.outputStream().use { output ->
                input.copyTo(output)
            }
        }
    }

    private fun decodeBitmap(contentResolver: ContentResolver, uri: Uri): ManagedBitmap? {
        val filePath = uri.path
        // File URIs go through decodeFile, which throws on unreadable bounds instead of returning
        // null.
        if (filePath != null && uri.scheme == "file") {
            return decodeBitmapFromFile(filePath)
        }

        // The first pass reads only the dimensions so the sample size can be picked before any
        // pixels are allocated.
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        val boundsInput = openInputStream(contentResolver, uri)
            ?: throw FileNotFoundException("Unable to open $uri")
        boundsInput.use { input ->
            BitmapFactory.decodeStream(input, null, options)
        }
        // Unreadable bounds make the caller skip this image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null
        }

        val sampleSize = calculateInSampleSize(options.outWidth, options.outHeight)
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        // The stream is reopened because the bounds pass already consumed the first one.
        val decoded = openInputStream(contentResolver, uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, decodeOptions)
        } ?: throw FileNotFoundException("Unable to decode $uri")
        // A third stream is opened to read EXIF; when rotateBitmap returns null the unrotated
        // bitmap is kept.
        return ManagedBitmap(rotateBitmap(decoded, readOrientation(contentResolver, uri)) ?: decoded)
    }

    private fun decodeBitmapFromFile(path: String): ManagedBitmap {
        val options = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(path, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw FileNotFoundException("Unable to open file://$path")
        }

        val sampleSize = calculateInSampleSize(options.outWidth, options.outHeight)
        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }

        val bitmap = BitmapFactory.decodeFile(path, decodeOptions)
            ?: throw FileNotFoundException("Unable to decode file://$path")
        val exif = ExifInterface(path)
        val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        return ManagedBitmap(rotateBitmap(bitmap, orientation) ?: bitmap)
    }

    private fun openInputStream(contentResolver: ContentResolver, uri: Uri): java.io.InputStream? {
        // File URIs are read straight from disk, and other schemes go through the ContentResolver.
        return if (uri.scheme == "file") {
            val path = uri.path ?: return null
            File(path).inputStream()
        } else {
            contentResolver.openInputStream(uri)
        }
    }

    private fun readOrientation(contentResolver: ContentResolver, uri: Uri): Int {
        if (uri.scheme == "file") {
            val path = uri.path ?: return ExifInterface.ORIENTATION_NORMAL
            val exif = ExifInterface(path)
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }

        // A provider that returns no stream is treated as normal orientation.
        val stream = contentResolver.openInputStream(uri) ?: return ExifInterface.ORIENTATION_NORMAL
        stream.use { input ->
            val exif = ExifInterface(input)
            return exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }
    }

    private fun calculateInSampleSize(width: Int, height: Int): Int {
        var inSampleSize = 1
        var currentWidth = width
        var currentHeight = height
        // Each halving checks the reduced size, so the result is always a power of two.
        while (currentWidth > MAX_BITMAP_DIMENSION || currentHeight > MAX_BITMAP_DIMENSION) {
            inSampleSize *= 2
            currentWidth /= 2
            currentHeight /= 2
        }
        return inSampleSize.coerceAtLeast(1)
    }

    /**
     * Handles only the three pure rotations; normal, mirrored and transposed values return null so
     * callers keep the original bitmap.
     */
    private fun rotateBitmap(bitmap: Bitmap, orientation: Int): Bitmap? {
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return null
        }
        val matrix = Matrix().apply { postRotate(degrees) }
        // filter = true smooths the pixels when the rotation resamples them.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Wraps a bitmap so it is recycled when closed; the isRecycled check makes a second close
     * harmless.
     */
    private class ManagedBitmap(
        private val bitmap: Bitmap,
    ) : AutoCloseable {
        fun unwrap(): Bitmap = bitmap

        override fun close() {
            if (!bitmap.isRecycled) {
                bitmap.recycle()
            }
        }
    }

    /**
     * Unlike the standard use, passes the unwrapped Bitmap to block and still closes the wrapper
     * afterwards.
     */
    private inline fun <T> ManagedBitmap.use(block: (Bitmap) -> T): T {
        try {
            return block(unwrap())
        } finally {
            close()
        }
    }

    /**
     * Holds apiLock so the engine is not recycled in the middle of a recognition or creation, and
     * clears the reference so ensureApi builds a new engine next time.
     */
    fun release() {
        apiLock.lock()
        try {
            tessBaseApi?.recycle()
            tessBaseApi = null
        } finally {
            apiLock.unlock()
        }
    }
}
